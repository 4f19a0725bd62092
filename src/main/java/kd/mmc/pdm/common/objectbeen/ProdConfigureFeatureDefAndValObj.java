package kd.mmc.pdm.common.objectbeen;

import java.util.ArrayList;
import java.util.List;

/**
 * 特征定义及其特征值: one row of the "featureRows" option (feature definition id as text, its number, whether a
 * value is required, and its values).
 */
public class ProdConfigureFeatureDefAndValObj {

	/**
	 * The id is kept as the text that was sent, not as a number.
	 */
	private String featureDefId;

	private String featureDefNumber;

	private boolean featureIsValueMust;

	/**
	 * This list is never null: it starts empty, and the setter replaces null with an empty list.
	 */
	private List<FeatureValueObj> featureValues = new ArrayList<>();

	public String getFeatureDefId() {
		return featureDefId;
	}

	public void setFeatureDefId(String featureDefId) {
		this.featureDefId = featureDefId;
	}

	public String getFeatureDefNumber() {
		return featureDefNumber;
	}

	public void setFeatureDefNumber(String featureDefNumber) {
		this.featureDefNumber = featureDefNumber;
	}

	public boolean getFeatureIsValueMust() {
		return featureIsValueMust;
	}

	public void setFeatureIsValueMust(boolean featureIsValueMust) {
		this.featureIsValueMust = featureIsValueMust;
	}

	public List<FeatureValueObj> getFeatureValues() {
		// This returns the live list, so adding to it changes this object.
		return featureValues;
	}

	public void setFeatureValues(List<FeatureValueObj> featureValues) {
		this.featureValues = featureValues == null ? new ArrayList<>() : featureValues;
	}
}
