package kd.mmc.pdm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BOM versions (bd_bomversion_new) of a product material in an org: number "V001", "V002", ...
 * A version made by an engineering change notice keeps the notice's number in "ecnbillno".
 */
public class BOMVersionUtil {

    private static final String VERSION_ENTITY = "bd_bomversion_new";

    /**
     * The latest version made for this org, material and change notice number; null when there
     * is none.
     */
    public static DynamicObject getNextVersionByECN(DynamicObject org, DynamicObject material, String ecnBillNo) {
        // Unlike autoCreateBOMVersion, a missing org or material gives null instead of throwing.
        if (org == null || material == null) {
            return null;
        }
        QFilter filter = versionFilter(org, material).and(new QFilter("ecnbillno", "=", ecnBillNo));
        DynamicObject latest = null;
        // Only ids are loaded here. The highest id is taken as the latest, and only that one is
        // loaded in full below.
        for (DynamicObject version : BusinessDataServiceHelper.load(VERSION_ENTITY, "id", new QFilter[]{filter})) {
            if (latest == null || version.getLong("id") > latest.getLong("id")) {
                latest = version;
            }
        }
        return latest == null ? null : BusinessDataServiceHelper.loadSingle(latest.getPkValue(), VERSION_ENTITY);
    }

    /**
     * Creates and saves the next version of the material in the org, effective from effectDate (now
     * when null). Every caller passes null for number and name, which are left unused.
     */
    public static DynamicObject autoCreateBOMVersion(DynamicObject org, DynamicObject material, String number,
                                                     Date effectDate, String name, String ecnBillNo) {
        // Creating a version needs both the org and the material, so either being null is refused.
        if (org == null || material == null) {
            throw new KDBizException(ResManager.loadKDString("生成BOM版本失败：组织或产品物料为空。", "BOMVersionUtil_0", "mmc-pdm-common"));
        }
        int max = 0;
        for (DynamicObject version : BusinessDataServiceHelper.load(VERSION_ENTITY, "id,number", new QFilter[]{versionFilter(org, material)})) {
            // All non-digits are stripped, so "V012" gives 12. A number with no digits counts as
            // 0.
            String digits = version.getString("number").replaceAll("\\D", "");
            max = Math.max(max, digits.isEmpty() ? 0 : Integer.parseInt(digits));
        }
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(VERSION_ENTITY);
        // Example: existing "V001" and "V012" give "V013". Past 999 the number widens, e.g.
        // "V1000".
        version.set("number", String.format("V%03d", max + 1));
        version.set("createorg", org);
        version.set("material", material);
        // With no effect date, the version is effective from the moment it is created.
        version.set("effectdate", effectDate == null ? new Date() : effectDate);
        version.set("ecnbillno", ecnBillNo);
        SaveServiceHelper.save(new DynamicObject[]{version});
        return version;
    }

    private static QFilter versionFilter(DynamicObject org, DynamicObject material) {
        // Versions are counted per org and material together.
        return new QFilter("createorg", "=", org.getPkValue()).and(new QFilter("material", "=", material.getPkValue()));
    }
}
