package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Helpers of the old engineering change notice (pdm_eco). The ECN versions of a BOM are the
 * records of pdm_ecnversion (bom, number), numbered with a trailing count such as "ECN003".
 */
public class ECNUtil {

    private static final String ECN_VERSION_ENTITY = "pdm_ecnversion";

    /** The primary key as a long; 0 when the object or its key is null. */
    public static long getDynamicObjectId(DynamicObject obj) {
        // The key is parsed from its text form; a key that is not numeric throws
        // NumberFormatException.
        Object pk = obj == null ? null : obj.getPkValue();
        return pk == null ? 0L : Long.parseLong(pk.toString());
    }

    /** Deletes the BOM's ECN version; refused when the BOM has no such version. */
    public static void deleteECNVersion(DynamicObject bom, String ecnVersion) {
        QFilter filter = new QFilter("bom", "=", getDynamicObjectId(bom)).and(new QFilter("number", "=", ecnVersion));
        // A delete count of 0 means no version matched, which is refused.
        if (DeleteServiceHelper.delete(ECN_VERSION_ENTITY, new QFilter[]{filter}) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("BOM%1$s不存在ECN版本%2$s。", "ECNUtil_1", "mmc-pdm-common"), bom.getString("number"), ecnVersion));
        }
    }

    /**
     * The version before this one: its trailing count less one, same width ("ECN003" gives
     * "ECN002"); "" for the first version or a version without a count.
     */
    public static String getPreEcnVersion(String ecnVersion) {
        // Example: "ECN010" gives 10, digits "010" and prefix "ECN", so the result is "ECN009".
        // "ECN1" gives "".
        long no = versionNo(ecnVersion);
        if (no <= 1) {
            return "";
        }
        // The lazy .*? leaves the whole trailing digit run to the group.
        String digits = ecnVersion.replaceAll("^.*?(\\d+)$", "$1");
        String prefix = ecnVersion.substring(0, ecnVersion.length() - digits.length());
        return prefix + String.format("%0" + digits.length() + "d", no - 1);
    }

    /** The error of a bill whose change could not be taken back. */
    public static OperateErrorInfo buildErrMessage(DynamicObject bill, KDBizException exp, int billIndex, int rowIndex) {
        return new OperateErrorInfo(bill.getPkValue(), billIndex, rowIndex, "pdm-ecn", bill.getString("billno"), exp.getMessage(), "Error");
    }

    private static long versionNo(String version) {
        // With \d*, a version ending in a non-digit matches an empty group and gives 0.
        String digits = version == null ? "" : version.replaceAll("^.*?(\\d*)$", "$1");
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }
}
