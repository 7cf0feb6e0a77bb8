/*
 * Callbacks for asset task completion, progress as current of max, and retry requests.
 */
package jp.obririx.swfc;

public interface AssetAsyncTaskListener
{
	void onAsyncTaskComplete( int p_nTaskCd, String p_sMsg );
	void onAsyncTaskUpdate( int p_nCurrent, int p_nMax );
	void onAsyncTaskRetry( int p_nTaskCd, String p_sMsg );
}
