/*
 * Holds one billing call's outcome: the response code as given, and a message with that code
 * added.
 */
package jp.obririx.util;

/**
 * 課金処理の結果: 応答コード(0が成功)とメッセージ
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		// With "failed" and 3, this stores "failed (response: 3)", and toString then puts
		// "IabResult: " before it.
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		// Success means exactly equal to the OK code, so every other value counts as a failure.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
