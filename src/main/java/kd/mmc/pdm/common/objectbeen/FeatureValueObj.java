/*
 * Holds one feature value as four plain properties, with no checks, so whatever fills it through
 * the setters reads back unchanged.
 */
package kd.mmc.pdm.common.objectbeen;

/**
 * 特征值: one value of a feature definition as the selection page sends it in the "featureRows" option.
 */
public class FeatureValueObj {

	private String featureValue;

	private String featureValueName;

	/**
	 * Starts false, so a value whose flag was never set counts as not chosen.
	 */
	private boolean featureValueChoose;

	/**
	 * Starts at 0 when never set.
	 */
	private int featureValueSeq;

	public String getFeatureValue() {
		return featureValue;
	}

	public void setFeatureValue(String featureValue) {
		this.featureValue = featureValue;
	}

	public String getFeatureValueName() {
		return featureValueName;
	}

	public void setFeatureValueName(String featureValueName) {
		this.featureValueName = featureValueName;
	}

	public boolean getFeatureValueChoose() {
		return featureValueChoose;
	}

	public void setFeatureValueChoose(boolean featureValueChoose) {
		this.featureValueChoose = featureValueChoose;
	}

	public int getFeatureValueSeq() {
		return featureValueSeq;
	}

	public void setFeatureValueSeq(int featureValueSeq) {
		this.featureValueSeq = featureValueSeq;
	}
}
