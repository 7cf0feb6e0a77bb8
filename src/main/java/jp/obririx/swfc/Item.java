/*
 * Holds one product's IDs, name, price text and owned flag; strings start empty, never null.
 */
package jp.obririx.swfc;

/**
 * 商品データ
 */
public class Item {
	public String m_item_id;		
	public String m_name;			
	public String m_product_id;		
	public String m_price;			
	public boolean m_have;			

	/**
	 * コンストラクタ
	 */
	public Item() {
		m_item_id = "";
		m_name = "";
		m_product_id = "";
		m_price = "";
		m_have = false;
	}
}
