/*
 * A plain data holder with no logic: public lists, a count, a result flag and status fields that
 * other code fills and reads directly. Each starts empty, zero or false.
 */
package jp.obririx.swfc;

import java.util.ArrayList;

/** 
 * パースした後のXMLデータを保持するクラス
 */

public class ParsedXmlData{

	/*
	 * アセットデータURLリストの保持
	 */
	public ArrayList<String> download_list = new ArrayList<String>();
	public ArrayList<Integer> key_size = new ArrayList<Integer>();
    public ArrayList<Integer> key_time = new ArrayList<Integer>();
    public ArrayList<Integer> key_must = new ArrayList<Integer>();

	/*
	 * アセットバージョンリストの保持
	 * 
	 * 上記リストの中で、バージョンの更新がある
	 */
	public ArrayList<String> do_dl_list = new ArrayList<String>();
	public ArrayList<Integer> do_dl_size = new ArrayList<Integer>();
	public ArrayList<Integer> do_dl_time = new ArrayList<Integer>();
	public ArrayList<Integer> do_dl_must = new ArrayList<Integer>();

	/*
	 * ダウンロードデータ件数の保持
	 */
	public int count=0;
	
	/*
	 * 結果の保持
	 */
	public boolean result = false;
	
	/**
	 * status and assetVersion start at 0 and isFirstRead at false; nothing in this class changes
	 * them.
	 */
	public int status= 0;
	public int assetVersion=0;
	public boolean isFirstRead=false;
    
}
