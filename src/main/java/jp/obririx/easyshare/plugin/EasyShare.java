/*
 * Shares text, and optionally an image, through an Android ACTION_SEND intent sent straight to one
 * installed activity, picked when its class name contains a given substring. The check methods
 * report whether such an activity exists (1 or 0). The share methods return 0 once the activity is
 * started, -1 when none matches or it cannot be started, and -2 when the image cannot be
 * registered. An image path is first looked up in the MediaStore images table by its DATA column
 * and inserted only if absent, and the resulting content Uri is attached as the stream. shareClear
 * removes that MediaStore row, so it must be given the same path that was shared.
 */
package jp.obririx.easyshare.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class EasyShare {
	
	private static final String TAG = "EasyShare";
	/**
	 * Matched against activity class names in resolveShare, not against package names.
	 */
	private static final String TWITTER_NAME = "twitter";
	private static final String FACEBOOK_NAME = "facebook.com";
	
	private static final String SHARE_TITLE = "ShareIamges";
	private static final String APPLICATION_NAME = "ShareImages";
	private static final Uri IMAGES_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Built once, when the class loads, from the external storage root; only the Bitmap path
	 * writes files here.
	 */
	private static final String IMAGE_DIR = Environment.getExternalStorageDirectory().toString() + "/" + APPLICATION_NAME;
	private static final String IMAGE_NAME = APPLICATION_NAME;
	
	
	/**
	 * The query uses the same MIME type a real share would use, so the answer matches what
	 * shareTwitter would find for that kind of content.
	 */
	public static int checkTwitter(Activity activity, boolean isImage) {
		return checkShare(activity, isImage, TWITTER_NAME);
	}
	
	public static int shareTwitter(Activity activity, String text, String imageFile) {
		return sendShare(activity, text, imageFile, TWITTER_NAME);
	}	
	
	public static int checkFacebook(Activity activity, boolean isImage) {
		return checkShare(activity, isImage, FACEBOOK_NAME);
	}
	
	public static int shareFacebook(Activity activity, String text, String imageFile) {
		return sendShare(activity, text, imageFile, FACEBOOK_NAME);
	}	
	
	/**
	 * Removes only the MediaStore row whose DATA equals imageFile; when no row matches, nothing
	 * happens.
	 */
	public static void shareClear(Activity activity,  String imageFile) {
		clearShareData(activity, imageFile);
	}
	
	private static int checkShare(Activity activity, boolean isImage, String app_name) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //for sharing image
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		if(isImage) {
			intent.setType("image/jpeg");
		} else {
			intent.setType("text/plain");
		}
		
		ResolveInfo resolveInfo = resolveShare(activity, intent, app_name);
		// For example, with Twitter installed this returns 1 for text, but it can return 0 for
		// images if that activity does not accept image/jpeg.
		return resolveInfo == null ? 0 : 1;
	}

	
	private static int sendShare(Activity activity, String text, String imageFile, String app_name) {
		Uri imageUri = null;
		// A null or empty path sends text only; a non-empty path that cannot be registered stops
		// with -2 before any intent is built.
		if (imageFile != null && !imageFile.isEmpty()) {
			ContentResolver resolver = activity.getContentResolver();
			imageUri = addImageAsApplication(resolver, imageFile);
			if (imageUri == null) {
				return -2;
			}
		} 
		return sendShare(activity, text, imageUri, app_name);
	}
	
	
	private static int sendShare(Activity activity, String text, Bitmap image, String app_name) {
		Uri imageUri;
		if (image == null) {
			imageUri = null;
		} else {
			ContentResolver resolver = activity.getContentResolver();
			imageUri = addImageAsApplication(resolver, image);
			if (imageUri == null) {
				return -2;
			}
		}
		return sendShare(activity, text, imageUri, app_name);
	}
	
	private static int sendShare(Activity activity, String text, Uri imageUri, String app_name) {
		// Stays -1 when no activity matches or when starting it throws.
		int ret = -1;
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //for sharing image
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_TEXT, text);
		
			if (imageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				intent.setType("image/jpeg");
			} else {
				intent.setType("text/plain");
			}
			ResolveInfo resolveInfo = resolveShare(activity, intent, app_name);
			if (resolveInfo != null) {
				// Naming the exact component sends the intent directly to that app instead of
				// showing the system chooser.
				intent.setClassName(resolveInfo.activityInfo.packageName,
							resolveInfo.activityInfo.name);
				activity.startActivity(intent);
				ret = 0;
			}
		} catch (ActivityNotFoundException e) {
		}
		return ret;
	}
	
	/**
	 * Returns the first entry, in queryIntentActivities order, whose class name contains app_name
	 * (a case-sensitive match), or null when none does or the list is empty.
	 */
	private static ResolveInfo resolveShare(Activity activity, Intent intent, String app_name) {
		ResolveInfo resolveInfo = null;
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		for (ResolveInfo info : resolves) {
			if(info.activityInfo.name.contains(app_name) ) {
				resolveInfo = info;
				break;
			}
		}	
		return resolveInfo;
	}
	
	private static void clearShareData(Activity activity, String imageFile) {
		ContentResolver resolver = activity.getContentResolver();
		Uri imageUri = getImageAsApplication(resolver, imageFile);
		if (imageUri != null) {
    		resolver.delete(imageUri, null, null);
    	}
	}
	
	/**
	 * ローカルのファイルから共用している領域に登録する
	 */
	private static Uri addImageAsApplication(ContentResolver cr, String path) {
		// The image is registered with the fixed title and display name, and its date taken is set
		// to the current time.
		long createDate = System.currentTimeMillis();
    	return addImageAsApplication(cr, SHARE_TITLE, APPLICATION_NAME, createDate, path); 
    }
	
	/**
     * オリジナルイメージをSDカードに保存し、プライベートディレクトリへ登録する
     */
    private static Uri addImageAsApplication(ContentResolver cr, Bitmap bmp) {
    	long createDate = System.currentTimeMillis();
    	// Each bitmap uses the same file name, so all of them map to one path in IMAGE_DIR.
    	String fileName =  IMAGE_NAME + ".png";
    	return addImageAsApplication(cr, SHARE_TITLE, APPLICATION_NAME, createDate, IMAGE_DIR, fileName, bmp, null); 
    	
    }
    
    /**
     * ファイルを新規作成できた場合のみ書き出し、その後ファイルパスを登録する
     */
    private static Uri addImageAsApplication(ContentResolver cr, String title, String displayName, long createDate, String directory, String name, Bitmap source, byte[] jpegData) {
        String filePath = directory +"/"+ name;
        OutputStream outputStream = null;
        try {
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(directory, name);
            // createNewFile returns false when the file already exists; then nothing is written
            // and the existing file's path is registered below.
            if (file.createNewFile()) {
                outputStream = new FileOutputStream(file);
                if (source != null) {
                    source.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    outputStream.write(jpegData);
                }
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, e);
            return null;
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        } finally {
            if (outputStream != null) {
                try { outputStream.close(); }
                catch (Throwable t) {};
            }
        }
        // Reached on success, and also when the file already existed.
        return addImageAsApplication(cr, title, displayName, createDate, filePath);
    }
    
    public static Uri addImageAsApplication(ContentResolver cr, String title, String displayName, long createDate, String filePath) {
    	// Reusing an existing row means repeated shares of one path do not insert duplicate
    	// MediaStore entries.
    	Uri uri = getImageAsApplication(cr, filePath);
    	if (uri == null) {
	        ContentValues values = new ContentValues(7);
	        values.put(MediaStore.Images.Media.TITLE, title);
	        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
	        values.put(MediaStore.Images.Media.DATE_TAKEN, createDate);
	        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        // DATA stores the absolute path that getImageAsApplication later compares against.
	        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
	        // If insert returns null, it is passed back unchanged and the caller reports -2.
	        uri = cr.insert(IMAGES_CONTENT_URI, values);
    	}
    	return uri;
    }
    
    /**
     * 登録されているイメージのUriを返す
     */
    public static Uri getImageAsApplication(ContentResolver cr, String path) {
    	Uri uri = null;
        try {
    		// The query has no selection, so every external image row is read and its DATA
    		// compared with path by exact string equality.
    		Cursor cursor = cr.query(IMAGES_CONTENT_URI, null, null, null, null);
	    	cursor.moveToFirst();
	    	for (int i=0; i< cursor.getCount(); i++){
	    		String image = cursor.getString(cursor
	                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
	    		if (path.equals(image)) { // same image
		    		int index = cursor.getColumnIndex(BaseColumns._ID);
		    		Long id = cursor.getLong(index);
		    		// Builds the item Uri by appending the row's _ID to the images table Uri.
		    		uri = ContentUris.withAppendedId(IMAGES_CONTENT_URI, id);
		    		break;
	    		}
	    		cursor.moveToNext();
	    	}
	    	cursor.close();
    	} catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
    	return uri;
    }
    
}
