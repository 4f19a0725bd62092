package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;

/**
 * Carries an engineering change notice (pdm_bom_eco) out: each product row names the
 * manufacturing BOM (pentrybom, pdm_mftbom) and the ECO BOM (ecobomid, pdm_ecobom) whose
 * component rows say what changes on it.
 */
public class ECNNewUtil {

    /** The component fields an added or changed row carries onto the manufacturing BOM row. */
    private static final String[] COMPONENT_FIELDS = {"entrytype", "entrymaterial", "entrymaterialid", "entryversion",
            "entryauxproperty", "featuretype", "entryqtytype", "entryqty", "entryvaliddate", "entryinvaliddate"};

    /**
     * Applies the ECO BOM rows to the manufacturing BOMs of the notice: A rows are added, C rows
     * replace the BOM row they name (entrybomentryid; their B rows are only the before image), D
     * rows remove it and E rows end it at their act time. Product rows of a new BOM (version control
     * D) are left out, their ECO BOM being audited instead. The BOMs are saved (when save is set)
     * only if every row could be applied.
     *
     * @return the reasons rows could not be applied; "" when all went well
     */
    public static String exeECNOp(DynamicObject ecnBill, boolean save, String opKey) {
        StringBuilder errors = new StringBuilder();
        List<DynamicObject> boms = new ArrayList<>();
        DynamicObjectCollection pentrys = ecnBill.getDynamicObjectCollection("pentry");
        for (int k = 0; k < pentrys.size(); k++) {
            DynamicObject pentry = pentrys.get(k);
            DynamicObject bomRef = pentry.getDynamicObject("pentrybom");
            // Rows are skipped when the version control is D, there is no BOM, or the ECO BOM id
            // is 0.
            if ("D".equals(pentry.getString("entryversioncontrol")) || bomRef == null || pentry.getLong("ecobomid") == 0L) {
                continue;
            }
            DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomRef.getPkValue(), "pdm_mftbom");
            DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(pentry.getLong("ecobomid"), "pdm_ecobom");
            if (bom == null || ecoBom == null) {
                // Row numbers in messages count from 1. The product row is then left out of both
                // the changes and the save.
                errors.append(String.format(ResManager.loadKDString("第%s条产品分录，BOM或变更工程BOM不存在。", "ECNNewUtil_0", "mmc-pdm-common"), k + 1));
                continue;
            }
            DynamicObjectCollection bomRows = bom.getDynamicObjectCollection("entry");
            DynamicObjectCollection ecoRows = ecoBom.getDynamicObjectCollection("entry");
            // ECO rows are applied in their own order, one at a time.
            for (int i = 0; i < ecoRows.size(); i++) {
                DynamicObject ecoRow = ecoRows.get(i);
                String mode = ecoRow.getString("entrymode");
                if (ECOEntryModeEnum.ADD.getValue().equals(mode)) {
                    // An A row needs no match; it is appended as a new BOM row.
                    copyComponent(ecoRow, bomRows.addNew());
                    continue;
                }
                // B rows and any unknown mode are ignored.
                if (!ECOEntryModeEnum.ACHANGE.getValue().equals(mode) && !ECOEntryModeEnum.DELETE.getValue().equals(mode)
                        && !ECOEntryModeEnum.DISABLE.getValue().equals(mode)) {
                    continue;
                }
                DynamicObject bomRow = null;
                // The loop does not break, so if several rows match, the last one is used.
                for (DynamicObject row : bomRows) {
                    if (row.getLong("id") == ecoRow.getLong("entrybomentryid")) {
                        bomRow = row;
                    }
                }
                // After an error, the remaining rows are still applied to the loaded BOM. The
                // error then blocks the save.
                if (bomRow == null) {
                    errors.append(String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，BOM%3$s中不存在分录%4$s。", "ECNNewUtil_1", "mmc-pdm-common"),
                            k + 1, i + 1, bom.getString("number"), ecoRow.getLong("entrybomentryid")));
                } else if (ECOEntryModeEnum.ACHANGE.getValue().equals(mode)) {
                    copyComponent(ecoRow, bomRow);
                } else if (ECOEntryModeEnum.DELETE.getValue().equals(mode)) {
                    // This removal is safe because the search loop above has already finished.
                    bomRows.remove(bomRow);
                } else {
                    Date actTime = ecoRow.getDate("acttime");
                    // With no act time, the row ends now.
                    bomRow.set("entryinvaliddate", actTime == null ? new Date() : actTime);
                }
            }
            boms.add(bom);
        }
        // It is all or nothing: one error anywhere keeps every BOM of the notice unsaved. With
        // save false, changes stay only on the loaded objects.
        if (save && errors.length() == 0 && !boms.isEmpty()) {
            SaveServiceHelper.save(boms.toArray(new DynamicObject[0]));
        }
        return errors.toString();
    }

    /**
     * Moves the dates the change sets by that many days (negative moves them back): the act time
     * of every row and the valid date of the rows that add or change a component (A, C). Saves the
     * ECO BOM.
     */
    public static void updateEcoBomTransDate(DynamicObject ecoBom, int days) {
        // Null dates stay null. For B, D and E rows only the act time moves.
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            row.set("acttime", addDays(row.getDate("acttime"), days));
            String mode = row.getString("entrymode");
            if (ECOEntryModeEnum.ADD.getValue().equals(mode) || ECOEntryModeEnum.ACHANGE.getValue().equals(mode)) {
                row.set("entryvaliddate", addDays(row.getDate("entryvaliddate"), days));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{ecoBom});
    }

    /** The day before. */
    public static Date setDateSubOne(Date date) {
        // The time of day is kept.
        return addDays(date, -1);
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        // The calendar uses the default zone. Adding days rolls across months and years, so 1
        // March minus one day gives the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Only the listed fields are copied. A C row therefore keeps the BOM row's id and other
     * fields.
     */
    private static void copyComponent(DynamicObject from, DynamicObject to) {
        for (String field : COMPONENT_FIELDS) {
            to.set(field, from.get(field));
        }
    }
}
