/*
 * Describes one BOM component row for the change validators. The owning BOMBean and the row id are
 * fixed at construction. The remaining fields (sequence, material, version, auxiliary property,
 * validity dates and the ecn_ values) are filled one by one through setters after construction.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.Date;

/**
 * One component row of a BOM as the change validators describe it.
 */
public class BOMEntryBean {
    private final BOMBean bom;
    private final Long bomEntryId;
    /**
     * As a primitive, seq reads 0 until set, while the other fields stay null until their setter
     * runs.
     */
    private long seq;
    private Long materialid;
    private Long bomvison;
    private Long materialaux;
    private Date validdate;
    private Date invaliddate;
    private String ecn_vison;
    private Date ecn_validdate;

    public BOMEntryBean(BOMBean bom, Long bomEntryId) {
        this.bom = bom;
        this.bomEntryId = bomEntryId;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setMaterialid(Long materialid) {
        this.materialid = materialid;
    }

    public void setBomvison(Long bomvison) {
        this.bomvison = bomvison;
    }

    public void setMaterialaux(Long materialaux) {
        this.materialaux = materialaux;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    public void setEcn_vison(String ecn_vison) {
        this.ecn_vison = ecn_vison;
    }

    public void setEcn_validdate(Date ecn_validdate) {
        this.ecn_validdate = ecn_validdate;
    }
}
