/*
 * Lets an asset task expose a listener slot, so callers can attach an AssetAsyncTaskListener
 * before running it.
 */
package jp.obririx.swfc;

//******************************************************************************
//* 通知インターフェイス
//******************************************************************************
/**
 * 通知インターフェイス
 *
 */
public interface AssetAsyncTaskNotifier
{
	public AssetAsyncTaskListener getListener();
	public void setListener( AssetAsyncTaskListener listener );
}
