package kd.mmc.pdm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between java.time dates and java.util.Date.
 */
public class LocalDateUtil {

	/**
	 * The start of the given day in the default time zone, so the value carries the day only.
	 */
	public static Date localDate2Date(LocalDate localDate) {
		// This is midnight in the JVM's default zone, so the same day gives a different instant on
		// servers set to other zones.
		return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
