/*
 * Carries one expanded super BOM component as plain properties: its dotted entry seq and the
 * source BOM. The BOM is kept both as the loaded record and as its number, id and modify time in
 * text form, with no checks between them.
 */
package kd.mmc.pdm.common.objectbeen;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 超级BOM组件: an expanded super BOM component with its dotted entry seq and the BOM it came from.
 */
public class SuperBomEntryNumberObj {

	/**
	 * Text because a dotted seq is not one number.
	 */
	private String entrySeq;

	private DynamicObject superBom;

	private String superBomNumber;

	private String superBomId;

	private String superBomModifyTime;

	public String getEntrySeq() {
		return entrySeq;
	}

	public void setEntrySeq(String entrySeq) {
		this.entrySeq = entrySeq;
	}

	public DynamicObject getSuperBom() {
		return superBom;
	}

	public void setSuperBom(DynamicObject superBom) {
		this.superBom = superBom;
	}

	public String getSuperBomNumber() {
		return superBomNumber;
	}

	public void setSuperBomNumber(String superBomNumber) {
		this.superBomNumber = superBomNumber;
	}

	public String getSuperBomId() {
		return superBomId;
	}

	public void setSuperBomId(String superBomId) {
		this.superBomId = superBomId;
	}

	public String getSuperBomModifyTime() {
		return superBomModifyTime;
	}

	public void setSuperBomModifyTime(String superBomModifyTime) {
		this.superBomModifyTime = superBomModifyTime;
	}
}
