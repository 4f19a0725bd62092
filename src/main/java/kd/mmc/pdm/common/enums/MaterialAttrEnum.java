package kd.mmc.pdm.common.enums;

/**
 * Material attribute codes ("materialattr" on a material, "entrymaterialattr" on a component row).
 */
public enum MaterialAttrEnum {
    /** 外购: bought in, so it needs no BOM version. */
    PURCHASEDPART("10040");

    /**
     * The code is stored and compared as text, not as a number.
     */
    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
