/*
 * Both methods only forward to android.util.Base64, so they need the Android runtime, or
 * Robolectric in tests, and behave exactly like the platform codec.
 */
package cn.belrotor.shortcutHelper.util;

/**
 * Base64编解码, 交给系统的 android.util.Base64
 */
public class Base64 {

	/**
	 * 编码为不换行的Base64文本
	 * 
	 * @param data
	 * @return
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * 解码Base64文本
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
