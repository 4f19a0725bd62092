package kd.mmc.pdm.common.bom.bean;

/**
 * A BOM as the change validators describe it: its id.
 */
public class BOMBean {
    /**
     * Set once when the object is built; nothing here reads it.
     */
    private final Long bomId;

    public BOMBean(Long bomId) {
        this.bomId = bomId;
    }
}
