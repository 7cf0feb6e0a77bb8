/*
 * Builds the built-in asset map on a background thread by passing the AssetManager given at
 * construction to AssetUtility.setBuiltInAssetMap. The result is always true, and completion is
 * only logged. The listener is only stored and returned through the notifier interface.
 */
package jp.obririx.swfc;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.AsyncTask;

class AssetReadBuiltInTask extends AsyncTask<Void, Integer, Boolean> implements AssetAsyncTaskNotifier
{
	private AssetAsyncTaskListener listener = null;
	
	AssetManager am;
	
	/**
	 * コンストラクタ
	 */
	public AssetReadBuiltInTask(AssetManager am)
	{
		this.am = am;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected synchronized Boolean doInBackground(Void... params)
	{
		Logger.d("start");
		AssetUtility.setBuiltInAssetMap(am);
		return true;
	}

	/**
	 * 終了時に呼ばれる
	 * 引数はdoInBackgroundの戻り値
	 */
	@Override
	protected synchronized void onPostExecute(Boolean res)
	{
		Logger.d("start");
	}
	
	@Override
	public AssetAsyncTaskListener getListener()
	{
        return listener;
	}
	
	@Override
	public void setListener(AssetAsyncTaskListener listener)
	{
		this.listener = listener;
	}
}
