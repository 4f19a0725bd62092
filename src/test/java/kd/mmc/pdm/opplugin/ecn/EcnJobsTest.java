/*
 * Runs every engineering change job on pdm_bom_eco, and the older pdm_eco flow, through the
 * operation pipeline, then reloads records to check bill statuses, BOM version records, ECO BOM
 * dates and the BOM they change. The store is rebuilt from ecn.json before each test, so tests
 * never share state. Status A follows save and unsubmit, B follows submit, and C follows audit.
 * The static helpers and the raw fixture text in data are reused by EcnRulesTest, which needs data
 * to load an edited copy of the fixture.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

/**
 * Every engineering change job through the operation pipeline, on ecn/ecn.json: notice 10 changes
 * BOM 20 through ECO BOM 60 (add 44, change row 21, delete row 22, disable row 23), notice 12 makes
 * a new BOM (ECO BOM 90); old notices 70 (to submit), 75 and 77 (submitted, ECN-version type).
 */
class EcnJobsTest {

    /**
     * Raw fixture text from the last load. It is static so EcnRulesTest can rebuild the store from
     * a modified copy, and it is set only after load has run.
     */
    static String data;

    /**
     * Runs before each test here. EcnRulesTest does not extend this class, so it calls load
     * through an instance instead.
     */
    @BeforeEach
    void load() throws IOException {
        try (InputStream in = EcnJobsTest.class.getResourceAsStream("/ecn/ecn.json")) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        DataStore.fromJson(data);
    }

    static OperationResult run(String op, String entity, Object... ids) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
        return OperationServiceHelper.executeOperate(op, entity, bills, OperateOption.create());
    }

    /**
     * Joins every error or validation message with newlines, then appends the result's overall
     * message, so text that only getMessage carries can also be matched with contains.
     */
    static String errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n")) + "\n" + r.getMessage();
    }

    static DynamicObject rec(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Finds an entry row by its id and returns null when absent, which is how removed BOM rows are
     * asserted.
     */
    static DynamicObject row(DynamicObject obj, String entry, long id) {
        return obj.getDynamicObjectCollection(entry).stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
    }

    /**
     * Returns the first product row of a freshly loaded bill; a bill with no product rows throws
     * instead of returning null.
     */
    static DynamicObject pentry(String entity, long id) {
        return rec(entity, id).getDynamicObjectCollection("pentry").get(0);
    }

    /**
     * Loads the record, applies the edit and saves it with SaveServiceHelper rather than
     * executeOperate, which is how tests set up fixture edits before the operation under test.
     */
    static void change(String entity, long id, Consumer<DynamicObject> edit) {
        DynamicObject obj = rec(entity, id);
        edit.accept(obj);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Formats in the default time zone so dates compare as plain days; null passes through so
     * assertEquals can check an empty date.
     */
    static String day(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Passes the joined messages as the failure text, so a failed job shows why.
     */
    static void ok(OperationResult r) {
        assertTrue(r.isSuccess(), errors(r));
    }

    @Test
    void saveGivesDefaultTypeAndThePostponedVersion() {
        // Save fills in type 50, ECO BOM 60 and product material 40 on the product row.
        ok(run("save", "pdm_bom_eco", 10L));
        DynamicObject pentry = pentry("pdm_bom_eco", 10);
        assertEquals(50L, pentry.getLong("ecotype"));
        assertEquals(60L, pentry.getLong("ecobomdata"));
        assertEquals(40L, pentry.getLong("proentrymaterialid"));
        DynamicObject version = pentry.getDynamicObject("pentrynewversion");
        // V001 of org 100 and material 40 exists, so the notice's version is the next one
        assertEquals("V002", version.getString("number"));
        assertEquals("ECN-001", version.getString("ecnbillno"));
        assertEquals(100L, version.getLong("createorg"));
        assertEquals(40L, version.getLong("material"));

        // A second save reuses the same version record, and the version count stays at two, so
        // saving again creates no new version.
        ok(run("save", "pdm_bom_eco", 10L));
        assertEquals(version.getPkValue(), pentry("pdm_bom_eco", 10).getDynamicObject("pentrynewversion").getPkValue());
        // Counts every version in the store, not just this notice's.
        assertEquals(2, BusinessDataServiceHelper.load("bd_bomversion_new", "id", null).length);
    }

    @Test
    void submitMovesTheDatesMakesTheVersionAndSubmitsTheNewBomsEcoBom() {
        // The type is set by a direct edit instead of a save, so submit alone must still produce
        // version V002.
        change("pdm_bom_eco", 10, b -> b.getDynamicObjectCollection("pentry").get(0).set("ecotype", rec("pdm_ecotype", 50)));
        ok(run("submit", "pdm_bom_eco", 10L, 12L));
        assertEquals("B", rec("pdm_bom_eco", 10).getString("billstatus"));
        assertEquals("V002", pentry("pdm_bom_eco", 10).getDynamicObject("pentrynewversion").getString("number"));
        DynamicObject ecoBom = rec("pdm_ecobom", 60);
        // Submit moves row 61's valid date and row 65's act time to 2030-01-12; unsubmit returns
        // both to 2030-01-10. Row 65's valid date stays at 2024-01-01.
        assertEquals("2030-01-12", day(row(ecoBom, "entry", 61).getDate("entryvaliddate")));
        assertEquals("2030-01-12", day(row(ecoBom, "entry", 65).getDate("acttime")));
        assertEquals("2024-01-01", day(row(ecoBom, "entry", 65).getDate("entryvaliddate")));
        // Submitting notice 12 also submits its new BOM's ECO BOM 90.
        assertEquals("B", rec("pdm_ecobom", 90).getString("status"));
    }

    @Test
    void unsubmitMovesTheDatesBack() {
        ok(run("save", "pdm_bom_eco", 10L, 12L));
        ok(run("submit", "pdm_bom_eco", 10L, 12L));
        ok(run("unsubmit", "pdm_bom_eco", 10L, 12L));
        assertEquals("A", rec("pdm_bom_eco", 10).getString("billstatus"));
        DynamicObject ecoBom = rec("pdm_ecobom", 60);
        assertEquals("2030-01-10", day(row(ecoBom, "entry", 61).getDate("entryvaliddate")));
        assertEquals("2030-01-10", day(row(ecoBom, "entry", 65).getDate("acttime")));
        assertEquals("A", rec("pdm_ecobom", 90).getString("status"));
    }

    @Test
    void auditCarriesTheChangeOutOnTheBom() {
        // Turning on autoupdateorder for type 50 makes the audit try to update orders, which is
        // what leaves the error message checked at the end.
        change("pdm_ecotype", 50, t -> t.set("autoupdateorder", true));
        ok(run("save", "pdm_bom_eco", 10L, 12L));
        ok(run("submit", "pdm_bom_eco", 10L, 12L));
        ok(run("audit", "pdm_bom_eco", 10L, 12L));
        assertEquals("C", rec("pdm_bom_eco", 10).getString("billstatus"));
        DynamicObject ecoBom = rec("pdm_ecobom", 60);
        assertEquals("C", ecoBom.getString("status"));
        assertEquals("C", row(ecoBom, "entry", 61).getString("estimatestatus"));
        assertEquals("C", rec("pdm_ecobom", 90).getString("status"));

        // After audit, BOM 20 reflects each ECO row: row 21 gets quantity 3 and valid date
        // 2030-01-12, row 22 is gone, row 23 is invalid from 2030-01-12, and a row for material 44
        // is added.
        DynamicObject bom = rec("pdm_mftbom", 20);
        assertEquals(3L, row(bom, "entry", 21).getLong("entryqty"));
        assertEquals("2030-01-12", day(row(bom, "entry", 21).getDate("entryvaliddate")));
        assertNull(row(bom, "entry", 22));
        assertEquals("2030-01-12", day(row(bom, "entry", 23).getDate("entryinvaliddate")));
        assertTrue(bom.getDynamicObjectCollection("entry").stream().anyMatch(r -> r.getLong("entrymaterial") == 44L));
        // the orders live outside the module, which the notice is told
        assertFalse(rec("pdm_bom_eco", 10).getString("errormsg").isEmpty());
    }

    @Test
    void deleteTakesTheVersionsAndEcoBomsAlong() {
        ok(run("save", "pdm_bom_eco", 10L));
        Object version = pentry("pdm_bom_eco", 10).getDynamicObject("pentrynewversion").getPkValue();
        // Delete removes the notice, the version its save created and ECO BOM 60, while version
        // 95, which the notice does not reference, survives.
        ok(run("delete", "pdm_bom_eco", 10L));
        assertNull(rec("pdm_bom_eco", 10));
        assertNull(rec("bd_bomversion_new", (Long) version));
        assertNull(rec("pdm_ecobom", 60));
        assertNotNull(rec("bd_bomversion_new", 95));
    }

    @Test
    void oldSubmitLeavesEcnVersionTypesOut() {
        // Removes submitted notices 75 and 77 so that the rule against another submitted notice on
        // the same BOM does not refuse notice 70.
        DataStore.current().delete("pdm_eco", 75);
        DataStore.current().delete("pdm_eco", 77);
        ok(run("submit", "pdm_eco", 70L));
        assertEquals("B", rec("pdm_eco", 70).getString("billstatus"));

        // With status reset to A and type 31, submit reports success but the bill stays in A, so
        // the old submit passes over this type without refusing it.
        change("pdm_eco", 70, b -> {
            b.set("billstatus", "A");
            b.set("type", rec("mpdm_bomtype", 31));
        });
        ok(run("submit", "pdm_eco", 70L));
        assertEquals("A", rec("pdm_eco", 70).getString("billstatus"));
    }

    @Test
    void oldUnsubmitTakesTheEcnVersionBack() {
        // Unsubmit returns 75 to A, sets its row's ECN to ECN001, and deletes ECN version 81 while
        // keeping 80.
        ok(run("unsubmit", "pdm_eco", 75L));
        assertEquals("A", rec("pdm_eco", 75).getString("billstatus"));
        assertEquals("ECN001", pentry("pdm_eco", 75).getString("pentryecn"));
        assertNull(rec("pdm_ecnversion", 81));
        assertNotNull(rec("pdm_ecnversion", 80));
    }

    @Test
    void oldAuditLinksTheVersionMadeAtAudit() {
        // Auditing 70 straight from the fixture creates version V002 tied to bill ECO-001,
        // effective from today.
        ok(run("audit", "pdm_eco", 70L));
        assertEquals("C", rec("pdm_eco", 70).getString("billstatus"));
        DynamicObject version = pentry("pdm_eco", 70).getDynamicObject("pentrynewversion");
        assertEquals("V002", version.getString("number"));
        assertEquals("ECO-001", version.getString("ecnbillno"));
        assertEquals(day(new Date()), day(version.getDate("effectdate")));
    }

    @Test
    void changeTypeSaveRefusedWhileAnUnauditedNoticeUsesIt() {
        // The first save of type 50 passes. After notice 10 is saved unaudited with that type, the
        // same save is refused.
        ok(run("save", "pdm_ecotype", 50L));
        ok(run("save", "pdm_bom_eco", 10L));
        OperationResult r = run("save", "pdm_ecotype", 50L);
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("ET1：被未审核的工程变更单引用"), errors(r));
    }

    @Test
    void executeRunsWithNoEffect() {
        // execute succeeds but leaves status A and creates no version.
        ok(run("execute", "pdm_bom_eco", 10L));
        assertEquals("A", rec("pdm_bom_eco", 10).getString("billstatus"));
        assertNull(pentry("pdm_bom_eco", 10).getDynamicObject("pentrynewversion"));
    }
}
