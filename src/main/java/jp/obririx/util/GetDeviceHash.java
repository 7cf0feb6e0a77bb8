/*
 * Builds a device identifier as a hex HMAC-MD5 digest, keyed with the caller's salt. get reads the
 * Wi-Fi MAC address from WifiManager, prefixes it with "MAC:", and hashes the result.
 */
package jp.obririx.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetDeviceHash{
	private static final String ALGORISM = "HmacMD5";

	// デバイスの全てのMACアドレスを「名前:MAC,」形式で連結
	private String getMacAddressString(){
		// This is null when interface enumeration failed, so the result is an empty string.
		Map<String, String> macs = getMacAddress();		
		String  str = new String();

		if( macs != null ){
			for ( Map.Entry<String, String> e : macs.entrySet() ){
				// For example, an interface "wlan0" gives "wlan0:<hex>,". Entries follow HashMap
				// order, which is not fixed.
				str += e.getKey() + ":" + e.getValue() + ",";
			}
		}
		return str;
	}

	// Wifi接続情報からデバイスのMACアドレスを取得
	private String getWifiMacAddressString( Context act ){
		WifiManager   wifiManager = (WifiManager)act.getSystemService(Context.WIFI_SERVICE);    
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// If getMacAddress returns null, concatenation yields "MAC:null", which is still hashed.
		String str = "MAC:" + wifiInfo.getMacAddress();
		return str;             
	}
	
	// MACアドレスを取得
	private Map<String, String> getMacAddress(){
		Map<String, String> macs = new HashMap<String, String>();
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {

				String name = intf.getName();
				if( name != null ){
					// Interfaces without a hardware address return null here and are skipped.
					byte[] raw = intf.getHardwareAddress();
					if( raw != null ){
						macs.put(name, raw2str(raw));
					}
				}
			}
		} catch( Exception ex ){
			// Any exception discards the partial entries already collected.
			macs = null;
		}
		return macs;
	}

	// バイナリをString(16進数表現)に変換
	private String raw2str(byte[] raw){
		String str = new String();
		for( int i=0;i<raw.length;i++ ){
			// Each byte becomes two lowercase hex digits, with negative bytes shown unsigned (-1
			// gives "ff").
			str += String.format("%02x", raw[i]);
		}
		return str;
	}
	
	private String getHashStr(String str, String salt) {
		// 鍵生成(ソルトを鍵とする)
		SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), ALGORISM);

		try {
			// MAC生成
			Mac mac = Mac.getInstance(ALGORISM);
			mac.init(secretKeySpec);
			// MAC取得
			byte[] result = mac.doFinal(str.getBytes());
			// 16進文字列に変換
			return raw2str(result);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// Callers get an empty string instead of an exception when the algorithm or key is
		// rejected.
		return "";
	}
	
	public String get( Context act, String salt ){
		// WifiのMACアドレスを対象にする
		String  srcstr = getWifiMacAddressString( act );

		// ハッシュ化
		return getHashStr( srcstr, salt );
	}
}
