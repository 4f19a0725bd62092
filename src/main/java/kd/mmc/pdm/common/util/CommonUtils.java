package kd.mmc.pdm.common.util;

import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class CommonUtils {

	private static final Pattern NUMBER = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

	private CommonUtils() {
	}

	/**
	 * @return whether the text is a decimal number, optionally signed, such as "12", "-1.5" or "3.0"
	 */
	public static boolean isNumber(String str) {
		return str != null && NUMBER.matcher(str.trim()).matches();
	}
}
