/*
 * Joins the default locale's language and country with an underscore, so a locale without a
 * country gives, for example, "fr_".
 */
package cn.belrotor.shortcutHelper.util;

import java.util.Locale;

/**
 * 收集发给服务器的用户数据
 */
public class UDCollectorManager {

	/**
	 * 当前的语言和地区, 如 zh_CN, en_US
	 * 
	 * @return
	 */
	public String getLocaleInfoString() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "_" + locale.getCountry();
	}
}
