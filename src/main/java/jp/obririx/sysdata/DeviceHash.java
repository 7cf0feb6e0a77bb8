/*
 * Builds a prefixed device identifier. The constructor records a start time and fetches the
 * advertising ID on a background thread. get returns that ID when it is set; otherwise it uses a
 * hex hash read from a hidden external-storage file, or creates one and saves it there, and lastly
 * falls back to an HmacMD5 of the Wi-Fi MAC. Until the thread finishes, get takes the file path.
 */
package jp.obririx.sysdata;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceHash {
	// プレフィックスとモードの対応
	private static final String PREFIX_AD				= "a";		// 1:Ad 
	private static final String PREFIX_FILE			= "f";		// 2:File 
	private static final String PREFIX_UNKNOWN	= "u";		// 3:Unknown
	private static final int PREFIX_MODE_AD			= 1;	
	private static final int PREFIX_MODE_FILE		= 2;	
	private static final int PREFIX_MODE_UNKNOWN	= 3;
	private Context	mContext;
	/**
	 * Written by the background thread in the constructor; it stays null if the lookup fails or ad
	 * tracking is limited.
	 */
	private String	mAdID;
	private File		mDir;
	private File		mFile;

	private long 	mStart;

	public DeviceHash(Context context) {
		mContext = context;
		mStart = System.nanoTime();		// 開始時間の記録(ナノ秒)
	
		mDir = new File(Environment.getExternalStorageDirectory().getPath() + "/." + mContext.getPackageName());
		mFile = new File(Environment.getExternalStorageDirectory().getPath() + "/." + mContext.getPackageName() + "/.SystemData");
		
		// Ad IDを登録する(別スレッド)
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
					mAdID = adInfo.isLimitAdTrackingEnabled() ? null : adInfo.getId();
				} catch (Exception e) {
					// 取得できない場合はnullのまま
				}
			}
		}).start();
		
	}

	/**
	 * Returns the stored hash as lowercase hex, or null when storage isn't mounted, the file is
	 * absent or reading fails; a missing file throws only to reach the shared catch.
	 */
	private String getHashFromStorage() {
		String storedHash = null;
		
		try {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// 保存先: <外部ストレージ>/.<PackageName>/.SystemData
				if(mFile.exists()) {
					// Read Hash 
					FileInputStream fis = new FileInputStream(mFile);
				    ByteArrayOutputStream bos = new ByteArrayOutputStream();
				    byte[] buf = new byte[1];
					while(fis.read(buf) > 0) {
						bos.write(buf);
					}
					bos.close();
					fis.close();
					// byte[] => String
					storedHash = raw2str(bos.toByteArray()); 
				} else {
					throw new Exception();
				}
			}
		} catch(Exception e) {
			//do nothing
		}
		return storedHash;
	}

	private String createHashAndSaveToStorage(String uid) {
		String hash = null;
		long end = System.nanoTime();
		long micros = TimeUnit.MICROSECONDS.convert((end - mStart), TimeUnit.NANOSECONDS);
		try {
			// Hash生成
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			// The input is elapsed microseconds plus the uid. For example, 2,500,000 ns elapsed
			// with uid abc hashes "2500abc", while a null uid leaves just "2500".
			byte b[] = sha256.digest((String.valueOf(micros)+(uid==null?"":uid)).getBytes("UTF-8"));
			hash = raw2str(b);
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// 保存先: <外部ストレージ>/.<PackageName>/.SystemData
				if(!mDir.exists()) {
					// mkdir
					mDir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(mFile);
				if(fos != null) {
					try {
						// The raw 32-byte digest is written, not its hex form; getHashFromStorage
						// hex-encodes on read, so both paths yield the same 64-character string.
						fos.write(b);
						fos.flush();
					} finally {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		// The hash is returned even when saving fails or storage is unmounted, so the caller still
		// gets an ID for this session.
		return hash;
	}

	private String raw2str(byte[] b) {
		// byte[] => String に変換
		String str = new String();
		for(int i=0; i<b.length; i++) {
			// %02x on a byte gives two lowercase hex digits and shows negative bytes unsigned,
			// e.g. -1 becomes ff.
			str = str + String.format( "%02x", b[i] );
		}
		return str;
	}
	
	private String combinePrefix(String value, int mode) {
		String prefix;
		if(mode==PREFIX_MODE_AD) {
			prefix = PREFIX_AD;
		} else if(mode==PREFIX_MODE_FILE) {
			prefix = PREFIX_FILE;
		} else {
			prefix = PREFIX_UNKNOWN;
		}
		
		// For example, mode 2 with value "ab" gives "f__ab", and a null value gives "f__".
		return prefix + "__" + (value == null ? "" : value);
	}

	// 下記の優先度でHashを返します。
	//		1. AdvertisingID
	//		2. Storageファイル内Hash
	//			2-1. SHA-256 (開始からの経過時間＋uid) 
	//		3. MacAddress
	public String get(String uid) {
		int prefix_mode = PREFIX_MODE_AD;
		String hash = null;

		if(mAdID == null || mAdID.equals("")) {	
			// AD取れてない場合
			// 1. Storageのファイルからハッシュをもってくる
			prefix_mode = PREFIX_MODE_FILE;
			hash = getHashFromStorage();
			// hash = null or "" の場合は下記のHash保存
			if(hash == null || hash.equals("")) {
				hash = createHashAndSaveToStorage(uid);
			}
			// 2. Hashが取得できない場合は「HmacMD5」を返す
			if(hash == null || hash.equals("")) {
				// Last resort: the salt UNKNOWN keys the HMAC and the prefix becomes u. getLegacy
				// returns "" on failure, which gives "u__".
				hash = getLegacy("UNKNOWN");
				prefix_mode = PREFIX_MODE_UNKNOWN;
			}
		} else {
			hash = mAdID;
		}
		
		return combinePrefix(hash, prefix_mode);
	}

	public String getLegacy(String salt) {
		// The salt's bytes are the HMAC key and the message is "MAC:" followed by the Wi-Fi MAC
		// string; any failure leaves the result empty.
		SecretKeySpec secretKey = new SecretKeySpec(salt.getBytes(), "HmacMD5");

		String s = "";
		try {
			Mac hmacMd5 = Mac.getInstance("HmacMD5");
			hmacMd5.init(secretKey);
			WifiManager wm = (WifiManager) mContext.getSystemService(android.content.Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm.getConnectionInfo();
			byte[] b = hmacMd5.doFinal(("MAC:"+wifiInfo.getMacAddress()).getBytes());
			s = raw2str(b); 
		} catch (Exception e) {
			// nop
		}
		return s;
	}
}
