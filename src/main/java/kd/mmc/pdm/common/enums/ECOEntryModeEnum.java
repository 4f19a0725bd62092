package kd.mmc.pdm.common.enums;

/**
 * Row mode ("entrymode") of an engineering change BOM component row.
 */
public enum ECOEntryModeEnum {
    /** A new component. */
    ADD("A"),
    /** The component as it is before the change. */
    BCHANGE("B"),
    /** The component as it is after the change. */
    ACHANGE("C"),
    /** The component is removed from the BOM. */
    DELETE("D"),
    /** The component is ended at the row's act time. */
    DISABLE("E");

    /**
     * This letter is compared with the stored entrymode text, so the letters must not change.
     */
    private final String value;

    ECOEntryModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
