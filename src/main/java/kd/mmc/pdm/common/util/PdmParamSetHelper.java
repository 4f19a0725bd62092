package kd.mmc.pdm.common.util;

import kd.bos.stub.DataStore;

/**
 * Reads the PDM application parameters (the data file's "params" section).
 */
public class PdmParamSetHelper {

    /**
     * The parameter as a boolean; false when it is not set.
     */
    public static boolean getBooleanParamValue(String paramKey) {
        Object value = DataStore.current().setting("params", paramKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text counts as true only when it is "true" in any case; other text counts as false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
