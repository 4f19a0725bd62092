package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Small helpers of the engineering change platform.
 */
public class PlatformUtils {

    /** Joins a product entry key and a group number, see getGroupNo and getEcoBomId. */
    private static final String UNION_SEPARATOR = "_";

    /**
     * Whitespace-only text counts as null, so "  " is treated like a missing value.
     */
    public static boolean isNullString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Zero counts as unset as well as null.
     */
    public static boolean isNullLong(Long value) {
        return value == null || value == 0L;
    }

    /** The first value of the map, or null when the map is empty. */
    public static Long getFirstLongValueFromMap(Map<Long, Long> map) {
        // Which value comes first depends on the map's own iteration order.
        return map == null || map.isEmpty() ? null : map.values().iterator().next();
    }

    /**
     * The key and group number are joined with "_", so key 123 and group "02" give "123_02". The
     * key must not contain "_", because the split is made at the first one.
     */
    public static String getUnionString(Object key, String groupNo) {
        return key + UNION_SEPARATOR + groupNo;
    }

    public static String getGroupNo(String union) {
        // Everything after the first "_", so the group number may itself contain "_". Without a
        // separator, indexOf gives -1 and the whole string is returned.
        return union.substring(union.indexOf(UNION_SEPARATOR) + 1);
    }

    public static Long getEcoBomId(String union) {
        // Without a separator, substring(0, -1) throws StringIndexOutOfBoundsException. The key
        // part must be digits.
        return Long.valueOf(union.substring(0, union.indexOf(UNION_SEPARATOR)));
    }

    /** Whether group numbers are switched off (PDM parameter "isDisableGroupNo"). */
    public static boolean isDisableGroupNo() {
        return PdmParamSetHelper.getBooleanParamValue("isDisableGroupNo");
    }

    /** The messages of every error of the result, one a line; "" when it has none. */
    public static String getErrorMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage()).append('\n');
        }
        // The result's own message is used only when there are no detail infos and the operation
        // failed.
        if (sb.length() == 0 && !result.isSuccess() && result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        // The trim drops the newline after the last message.
        return sb.toString().trim();
    }

    /** The exception with its stack trace. */
    public static String getExceptionString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The exception's class and message. */
    public static String getSimpleExceptionString(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }
}
