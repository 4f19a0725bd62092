package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;

/**
 * The engineering change BOMs (pdm_ecobom, component rows in "entry") of the change notices
 * (pdm_bom_eco, each product row naming its ECO BOM in "ecobomid"), and the change types
 * (pdm_ecotype). A component row names the manufacturing BOM row it changes in "entrybomentryid".
 */
public class EcoUtils {

    /**
     * The entity names are kept in constants because the same few entities are loaded in many
     * methods below.
     */
    private static final String ECO_BOM = "pdm_ecobom";
    private static final String ECN = "pdm_bom_eco";
    private static final String ECO_TYPE = "pdm_ecotype";

    /** A change type's refkeytype / groupkeytype value meaning the system keeps that key. */
    private static final String KEY_BY_SYSTEM = "B";

    /** The fields of an ECO BOM that the change steps read and write. */
    public static String getEcoBomSic() {
        return "id,status,entry.id,entry.entrymode,entry.entrytype,entry.entrymaterial,entry.entrymaterialid,"
                + "entry.entryversion,entry.entryauxproperty,entry.featuretype,entry.entryqtytype,entry.entryqty,"
                + "entry.entrybomentryid,entry.acttime,entry.entryvaliddate,entry.entryinvaliddate,entry.entryrefno,"
                + "entry.entrygroupno,entry.refkey,entry.groupkey,entry.estimatestatus";
    }

    /**
     * On audit of the notice: its ECO BOMs become audited ("C"), and their rows without an act
     * time take the audit time.
     */
    public static void updateStatusAndActTime(Set<Long> ecoBomIds, DynamicObject ecnBill) {
        // One timestamp for the whole audit, so every row filled by this call gets the same act
        // time.
        Date now = new Date();
        DynamicObject[] ecoBoms = BusinessDataServiceHelper.load(ECO_BOM, getEcoBomSic(), new QFilter[]{new QFilter("id", "in", ecoBomIds)});
        for (DynamicObject ecoBom : ecoBoms) {
            ecoBom.set("status", "C");
            for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
                // A row that already has an act time keeps it; only empty ones take the audit
                // time.
                if (row.getDate("acttime") == null) {
                    row.set("acttime", now);
                }
            }
        }
        SaveServiceHelper.save(ecoBoms);
    }

    /**
     * Where the change type lets the system keep a key, sets it on the first disable row (E) of
     * each reference number (refkey) and of each group number (groupkey), and clears it elsewhere.
     * The last argument is null at every call.
     */
    public static void updateEcoBomKey(DynamicObject ecoType, DynamicObject ecoBom, boolean save, Set<Long> entryIds) {
        // A null change type counts as edit mode for both keys, so no row's keys are touched.
        boolean editRef = isEditMode(ecoType, "refkeytype");
        boolean editGroup = isEditMode(ecoType, "groupkeytype");
        Set<String> refNos = new HashSet<>(16);
        Set<String> groupNos = new HashSet<>(16);
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            boolean disable = ECOEntryModeEnum.DISABLE.getValue().equals(row.getString("entrymode"));
            String refNo = row.getString("entryrefno");
            String groupNo = row.getString("entrygroupno");
            // In edit mode the row's refkey is left exactly as the user set it.
            if (!editRef) {
                // The order of the && terms matters: refNos.add runs only for a disable row with a
                // non-empty number, so only such rows use up a number. Rows (A,R1), (E,R1), (E,R1)
                // give false, true, false.
                row.set("refkey", disable && !PlatformUtils.isNullString(refNo) && refNos.add(refNo));
            }
            if (!editGroup) {
                row.set("groupkey", disable && !PlatformUtils.isNullString(groupNo) && groupNos.add(groupNo));
            }
        }
        // With save false, the caller must save the ECO BOM itself.
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{ecoBom});
        }
    }

    /** Fills each row's material master (entrymaterialid) from its material where it is empty. */
    public static void updateEcoBomValues(DynamicObject ecoBom, boolean save) {
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            DynamicObject material = row.getDynamicObject("entrymaterial");
            // A material master that is already set is kept, and a row without a material is left
            // unchanged.
            if (row.getDynamicObject("entrymaterialid") == null && material != null) {
                row.set("entrymaterialid", material.getDynamicObject("masterid"));
            }
        }
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{ecoBom});
        }
    }

    /** Whether the user keeps that key (refkeytype / groupkeytype) by hand; so without a type. */
    public static boolean isEditMode(DynamicObject ecoType, String fieldKey) {
        // Only "B" means the system keeps the key; any other value, empty included, means the user
        // does.
        return ecoType == null || !KEY_BY_SYSTEM.equals(ecoType.getString(fieldKey));
    }

    /** The org's default change type (isdefault); null when it has none. */
    public static DynamicObject getDefaultEcoType(long orgId) {
        DynamicObject[] ecoTypes = BusinessDataServiceHelper.load(ECO_TYPE, "id", new QFilter[]{new QFilter("isdefault", "=", true), new QFilter("createorg", "=", orgId)});
        // When several default types exist, the first one loaded is returned; no sort is applied
        // here.
        return ecoTypes.length == 0 ? null : ecoTypes[0];
    }

    /** The manufacturing BOM rows (pdm_mftbom.entry) with these ids, by id. */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIds) {
        Map<Long, DynamicObject> rows = new HashMap<>(16);
        // The filter loads whole BOMs holding any asked row, so other rows of those BOMs come back
        // too; the contains check keeps only the asked ones.
        QFilter filter = new QFilter("entry.id", "in", mftBomEntryIds);
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom", "id,entry.id,entry.entryvaliddate,entry.entryinvaliddate", new QFilter[]{filter})) {
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                if (mftBomEntryIds.contains(row.getLong("id"))) {
                    rows.put(row.getLong("id"), row);
                }
            }
        }
        return rows;
    }

    /**
     * The number of another submitted or audited notice with a row of this mode on one of these
     * BOM rows; "" when there is none.
     */
    public static String getAduitEcnBill(Set<Long> mftBomEntryIds, long currentEcnId, String entryMode) {
        // Leaving out the current notice keeps its own rows from being reported against itself.
        Map<Long, DynamicObject> bills = billsByEcoBom(currentEcnId);
        // This loads every ECO BOM and every notice, so the cost grows with all stored data, not
        // with the ids asked for.
        for (Object[] found : ecoBomRows(row -> mftBomEntryIds.contains(row.getLong("entrybomentryid")) && entryMode.equals(row.getString("entrymode")))) {
            DynamicObject bill = bills.get((Long) found[0]);
            // An ECO BOM held by no other notice gives null and is skipped. Only "B" or "C" bill
            // status counts, and the first match in load order wins.
            if (bill != null && ("B".equals(bill.getString("billstatus")) || "C".equals(bill.getString("billstatus")))) {
                return bill.getString("billno");
            }
        }
        return "";
    }

    /**
     * BOM row id to the number of another notice changing that BOM row (a continuous breakpoint)
     * under the same reference number.
     */
    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> mftBomEntryIds, long currentEcnId) {
        Map<Long, String> result = new HashMap<>(16);
        Map<Long, DynamicObject> bills = billsByEcoBom(currentEcnId);
        for (Object[] found : ecoBomRows(row -> mftBomEntryIds.contains(row.getLong("entrybomentryid")) && refNo.equals(row.getString("entryrefno")))) {
            DynamicObject bill = bills.get((Long) found[0]);
            if (bill != null) {
                // When several notices change the same BOM row, the last one found overwrites the
                // earlier ones, so each BOM row keeps one bill number.
                result.put(((DynamicObject) found[1]).getLong("entrybomentryid"), bill.getString("billno"));
            }
        }
        return result;
    }

    /**
     * Another notice with a row on one of these BOM rows whose evaluation is not complete
     * (estimatestatus not "C"): {"ecobillno", "entrydesc"}; empty when there is none.
     */
    public static Map<String, Object> getEcnBomEntryNoEnd(Set<Long> mftBomEntryIds, Long currentEcnId) {
        Map<String, Object> result = new HashMap<>(4);
        Map<Long, DynamicObject> bills = billsByEcoBom(currentEcnId);
        // A null estimatestatus also counts as not complete.
        for (Object[] found : ecoBomRows(row -> mftBomEntryIds.contains(row.getLong("entrybomentryid")) && !"C".equals(row.getString("estimatestatus")))) {
            DynamicObject bill = bills.get((Long) found[0]);
            if (bill != null) {
                DynamicObject row = (DynamicObject) found[1];
                DynamicObject material = row.getDynamicObject("entrymaterial");
                result.put("ecobillno", bill.getString("billno"));
                // Without a material, the BOM row id is reported instead of the material number.
                result.put("entrydesc", material == null ? row.getString("entrybomentryid") : material.getString("number"));
                // Only the first matching row is reported.
                break;
            }
        }
        return result;
    }

    /**
     * The reference numbers that already have evaluated rows (estimatestatus "C"). Never null. The
     * flag is false at every call.
     */
    public static Set<String> checkRefnoIsEnd(Set<String> refNos, boolean flag) {
        Set<String> ended = new LinkedHashSet<>(16);
        // Rows of every ECO BOM count here, those of the current notice included. The flag is not
        // read.
        for (Object[] found : ecoBomRows(row -> refNos.contains(row.getString("entryrefno")))) {
            if ("C".equals(((DynamicObject) found[1]).getString("estimatestatus"))) {
                // The linked set keeps the order in which the numbers are first met.
                ended.add(((DynamicObject) found[1]).getString("entryrefno"));
            }
        }
        return ended;
    }

    /**
     * Reference number to (ECO BOM id to the change type id of the notice row holding that ECO
     * BOM), over the rows with these reference numbers outside the given ECO BOMs.
     */
    public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refNos, Set<Long> ecoBomIds) {
        Map<String, Map<Long, Long>> result = new HashMap<>(16);
        Map<Long, DynamicObject> pentries = new HashMap<>(16);
        // Every notice is loaded without a filter. An ECO BOM named by several notice rows keeps
        // the last one loaded.
        for (DynamicObject bill : BusinessDataServiceHelper.load(ECN, "id,pentry.ecobomid,pentry.ecotype", null)) {
            for (DynamicObject pentry : bill.getDynamicObjectCollection("pentry")) {
                pentries.put(pentry.getLong("ecobomid"), pentry);
            }
        }
        for (Object[] found : ecoBomRows(row -> refNos.contains(row.getString("entryrefno")))) {
            Long ecoBomId = (Long) found[0];
            DynamicObject pentry = pentries.get(ecoBomId);
            // An ECO BOM that no notice names is skipped, as is any ECO BOM in the given set.
            if (pentry != null && !ecoBomIds.contains(ecoBomId)) {
                result.computeIfAbsent(((DynamicObject) found[1]).getString("entryrefno"), k -> new HashMap<>(16))
                        .put(ecoBomId, pentry.getLong("ecotype"));
            }
        }
        return result;
    }

    /**
     * ECO BOM row id to the ids of the other notices that change the same BOM row (continuous
     * breakpoints); rows without such notices are left out.
     */
    public static Map<Long, Set<Long>> getContinuityEcnIdMap(Set<Long> ecoBomEntryIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // A row with no BOM row (0) can never be linked, so it is dropped up front.
        List<Object[]> all = ecoBomRows(row -> row.getLong("entrybomentryid") != 0L);
        Map<Long, DynamicObject> bills = billsByEcoBom(0L);
        for (Object[] own : all) {
            DynamicObject ownRow = (DynamicObject) own[1];
            if (!ecoBomEntryIds.contains(ownRow.getLong("id"))) {
                continue;
            }
            // Every asked row is compared with all rows, so the cost is asked rows times all rows.
            for (Object[] other : all) {
                DynamicObject bill = bills.get((Long) other[0]);
                // Other rows of the same ECO BOM never count.
                if (bill != null && !own[0].equals(other[0]) && ownRow.getLong("entrybomentryid") == ((DynamicObject) other[1]).getLong("entrybomentryid")) {
                    // The set lists a notice once, even when several of its rows match.
                    result.computeIfAbsent(ownRow.getLong("id"), k -> new HashSet<>(4)).add(bill.getLong("id"));
                }
            }
        }
        return result;
    }

    /** Every ECO BOM row meeting the test, as {ECO BOM id, row}. */
    private static List<Object[]> ecoBomRows(Predicate<DynamicObject> test) {
        List<Object[]> rows = new ArrayList<>();
        // Each call loads every ECO BOM with no filter.
        for (DynamicObject ecoBom : BusinessDataServiceHelper.load(ECO_BOM, getEcoBomSic(), null)) {
            for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
                if (test.test(row)) {
                    // Callers read element 0 as a Long id and element 1 as the row, so this order
                    // must not change.
                    rows.add(new Object[]{ecoBom.getLong("id"), row});
                }
            }
        }
        return rows;
    }

    /** ECO BOM id to the notice holding it, leaving out the notice with that id. */
    private static Map<Long, DynamicObject> billsByEcoBom(long excludedEcnId) {
        Map<Long, DynamicObject> bills = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(ECN, "id,billno,billstatus,pentry.ecobomid", null)) {
            if (bill.getLong("id") == excludedEcnId) {
                continue;
            }
            for (DynamicObject pentry : bill.getDynamicObjectCollection("pentry")) {
                // An ECO BOM named by several notices maps to the last one loaded.
                bills.put(pentry.getLong("ecobomid"), bill);
            }
        }
        return bills;
    }
}
