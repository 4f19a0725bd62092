package kd.mmc.pdm.common.util;

import java.util.Date;

/**
 * The validity range of one version of a record: its id (null when not stored) and its effective
 * and expiry dates.
 */
public class VersionDataObj {

	private final Long id;
	/**
	 * The dates are stored as passed, not copied, so changing a passed Date changes this object.
	 */
	private final Date effectDate;
	private final Date invalidDate;

	public VersionDataObj(Long id, Date effectDate, Date invalidDate) {
		this.id = id;
		this.effectDate = effectDate;
		this.invalidDate = invalidDate;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public Date getInvalidDate() {
		return invalidDate;
	}
}
