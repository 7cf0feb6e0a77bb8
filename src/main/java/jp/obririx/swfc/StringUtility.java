package jp.obririx.swfc;

/**
 * 文字列の共通処理
 */
public final class StringUtility {

	/**
	 * スキーム(http:, file:, javascript: ...)から始まるURLなら絶対URL.
	 * "home/home" や "home/home?t=12:00" のような相対URLは false.
	 */
	public static boolean isAbsoluteUrl(String url) {
		return url != null && url.matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*");
	}
}
