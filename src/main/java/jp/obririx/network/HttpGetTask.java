/*
 * Runs one HTTP GET off the UI thread behind a transparent, non-cancelable progress dialog and
 * hands the outcome to a caller-supplied Handler. onPreExecute builds the dialog and the response
 * handler. doInBackground parses the URL and runs the request through that handler. onPostExecute
 * turns the shared http_ret_msg and http_err_msg fields into a Bundle message. A non-null error
 * message always wins, so a failure at any step yields http_get_success=false.
 */
package jp.obririx.network;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.obririx.swfc.Logger;
import jp.obririx.swfc.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * HTTP GET通信 非同期処理クラス
 *
 */
public class HttpGetTask extends AsyncTask<Void, Void, Void>
{
	private String response_encoding = "UTF-8";		// レスポンスエンコード
	private Activity parent_activity = null;		// 親Activity
	private String get_url = null;					// 取得URL
	private Handler ui_handler = null;				// UIハンドラ
	private ResponseHandler<Void> response_handler = null;	// レスポンスハンドラ
	private String http_err_msg = null;					// HTTPエラーメッセージ
	private String http_ret_msg = null;					// HTTPレスポンスメッセージ
	private Dialog dialog = null;							// プログレスダイアログ
	/**
	 * This is read in onPreExecute, so setShowState must be called before execute() to have any
	 * effect.
	 */
	private boolean show_dialog = true;						// プログレスダイアログ表示
	
	/*
	 * コンストラクタ
	 * 
	 * 引数
	 * 	parent		親Activityクラス
	 * 	url			GETするURL
	 * 	uihandler	UIスレッドに渡すハンドラ
	 */
	public HttpGetTask( Activity parent, String url, Handler uihandler )
	{
		this.parent_activity = parent;
		this.get_url = url;
		this.ui_handler = uihandler;
	}
	
	/*
	 * 表示 無表示を設定
	 * 
	 * 引数
	 * 	state true:表示
	 * 		  false:無表示
	 */
	public void setShowState(boolean state)
	{
		this.show_dialog = state;
	}
	
	// バックグラウンド処理前処理(UIスレッド)
    @Override
    protected void onPreExecute()
    {
    	// The dialog is built even when it will not be shown, because onPostExecute dismisses it
    	// unconditionally.
    	dialog = new Dialog(parent_activity);
    	
        // Dialogのタイトルを非表示にする
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // プログレスを表示
    	dialog.setContentView(R.layout.custom_progress);
        // 背景を透明に
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // キャンセル不可
    	dialog.setCancelable(false);
    	
    	if( show_dialog )
    	{
    		dialog.show();
    	}
    	
        // HTTP通信 通信レスポンス受信ハンドラ
        response_handler = new ResponseHandler<Void>()
        {
			@Override
			public Void handleResponse(HttpResponse response) throws IOException
			{
				// ステータスコード
				Logger.d("[GET] CODE ： " + response.getStatusLine().getStatusCode());
				
				// レスポンスコードの判定定義
				switch(response.getStatusLine().getStatusCode())
				{
				case HttpStatus.SC_OK:
					// 正常通信完了
					http_ret_msg = EntityUtils.toString(response.getEntity(), response_encoding );
					break;
				case HttpStatus.SC_NOT_FOUND:
					// URLが存在しない
					Logger.d("[GET] Not Found");
					http_err_msg = "404 Not Found";
					break;
				// Any status other than 200 and 404, for example 500, is reported with the same
				// "Connect Error" text, and its body is not read.
				default:
					// 接続失敗
					Logger.d("[GET] Connect Error");
					http_err_msg = "Connect Error";
					break;
				}
				return null;
			}
        };
    }

	// バックグラウンド処理
	@Override
	protected Void doInBackground(Void... params)
	{
		// URL形式変換
	  	URI url = null;
	  	try
	  	{
	  		url = new URI(get_url);
	  	}
	  	catch( URISyntaxException e )
	  	{
	  		// A malformed URL skips the request entirely. onPostExecute still dismisses the dialog
	  		// and posts the "URL Error" failure message.
	  		e.printStackTrace();
			http_err_msg = "URL Error";
	  		return null;
	  	}
	  	Logger.d("[GET] URL : " + url);

      	// HTTP通信のパラメーターをセットする
	  	HttpGet request = new HttpGet(url);
	  	
        // HTTP通信の実行準備をします
        DefaultHttpClient client = new DefaultHttpClient();
        
        // HTTP接続を開始
        try
        {
			client.execute(request,	response_handler );	// レスポンスハンドラも指定
		}
        catch( ClientProtocolException e )
        {
			e.printStackTrace();
			http_err_msg = "Protocol Error : " + e.toString();
		}
    	catch( IOException e )
    	{
			e.printStackTrace();
			http_err_msg = "IO Error : " + e.toString();
		}

        // HTTP通信を終了します
        client.getConnectionManager().shutdown();
	  	
		return null;
	}

	// バックグラウンド処理後処理(UIスレッド)
	@Override
	protected void onPostExecute(Void result)
	{
		dialog.dismiss();
		
		// UIハンドラに渡すメッセージ
		Message msg = new Message();
		Bundle bundle = new Bundle();

		// For example, a 404 gives http_get_success=false with "404 Not Found", and a 200 gives
		// true with the body decoded as UTF-8.
		if( http_err_msg != null )
		{
			bundle.putBoolean( "http_get_success", false );
			bundle.putString( "http_response", http_err_msg );
		}
		else
		{
			bundle.putBoolean( "http_get_success", true );
			bundle.putString( "http_response", http_ret_msg );
		}
		msg.setData(bundle);
		
		ui_handler.sendMessage(msg);
	}
}
