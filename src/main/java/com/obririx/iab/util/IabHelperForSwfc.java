/*
 * Subclass of IabHelper whose only addition, flagEndAsyncIfPossible, clears the helper's busy flag
 * so a new purchase, query or consume can start.
 */
package com.obririx.iab.util;

import android.content.Context;

import jp.obririx.util.IabHelper;

/**
 * Unity用の課金ヘルパー: 前回の非同期処理の結果を待たずに次の処理を始められるようにする
 */
public class IabHelperForSwfc extends IabHelper
{
	public IabHelperForSwfc(Context ctx, String base64PublicKey)
	{
		super(ctx, base64PublicKey);
	}

	/**
	 * 実行中の非同期処理があれば終了扱いにする
	 */
	public void flagEndAsyncIfPossible()
	{
		flagEndAsync();
	}
}
