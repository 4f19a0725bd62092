/*
 * Checks what refuses a change notice job and what the store holds after a refused or partly
 * failed batch, reusing EcnJobsTest's helpers and fixture text. Each case starts with base.load(),
 * because EcnJobsTest's BeforeEach does not run for this class. The fixture is then edited through
 * change, ecoRow or notice before an operation runs. refused asserts both failure and message
 * text. notice adds extra notices on BOM 20, each with its own ECO BOM, for the rules that compare
 * notices.
 */
package kd.mmc.pdm.opplugin.ecn;

import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.change;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.day;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.errors;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.ok;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.pentry;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.rec;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.row;
import static kd.mmc.pdm.opplugin.ecn.EcnJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.LongUnaryOperator;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.DataStore;

/**
 * The rules the change jobs rest on: what refuses a notice, and what a failure leaves behind.
 */
class EcnRulesTest {

    /**
     * Used only to call the instance method load, which also refreshes the shared static data.
     */
    private final EcnJobsTest base = new EcnJobsTest();

    /**
     * Needs a failed result whose joined messages contain the text; the full text becomes the
     * failure message.
     */
    private void refused(OperationResult r, String message) {
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains(message), errors(r));
    }

    @Test
    void saveRefusals() throws IOException {
        base.load();
        // Clearing the BOM of notice 10's product row refuses its save.
        change("pdm_bom_eco", 10, b -> pentryOf(b).set("pentrybom", null));
        refused(run("save", "pdm_bom_eco", 10L), "第1条产品分录，数据校验出错，BOM编码不存在");

        base.load();
        // Pointing notice 12 at BOM 20 with version control A refuses its save, because unaudited
        // notice ECN-001 already changes that BOM.
        change("pdm_bom_eco", 12, b -> {
            pentryOf(b).set("pentrybom", rec("pdm_mftbom", 20));
            pentryOf(b).set("entryversioncontrol", "A");
        });
        refused(run("save", "pdm_bom_eco", 12L), "存在“未审核”状态的工程变更单ECN-001");
    }

    @Test
    void submitRefusals() throws IOException {
        // Map.of gives no iteration order and rejects duplicate keys, so each expected message
        // must be distinct. Order does not matter because every case reloads the fixture before
        // its edit.
        Map<String, Runnable> cases = Map.of(
                "第1条产品分录，数据校验出错，生效日期为空", () -> change("pdm_bom_eco", 10, b -> pentryOf(b).set("pentryvaliddate", null)),
                "第1条产品分录，第1条组件分录，行标识为空", () -> ecoRow(61, "entrymode", ""),
                "第1条产品分录，第1条组件分录，失效日期为空", () -> ecoRow(61, "entryinvaliddate", null),
                "第5条组件分录，实施时间不能小于等于组件生效时间", () -> ecoRow(65, "acttime", DataStore.parseDate("2020-01-01")),
                "第3条组件分录，变更后生效时间早于变更前组件生效时间", () -> ecoRow(63, "entryvaliddate", DataStore.parseDate("2023-06-01")),
                // a product row holding only the product (no postponed version) still names it
                "产品物料[P-01]下的成组号[G1]没有成组主键行", () -> {
                    // Builds a group-key case: type 50 gets group key type A, notice 10 uses it
                    // with version control A, and row 61 gets group G1 with no group key row.
                    change("pdm_ecotype", 50, t -> t.set("groupkeytype", "A"));
                    change("pdm_bom_eco", 10, b -> {
                        pentryOf(b).set("entryversioncontrol", "A");
                        pentryOf(b).set("ecotype", rec("pdm_ecotype", 50));
                    });
                    ecoRow(61, "entrygroupno", "G1");
                });
        for (Map.Entry<String, Runnable> c : cases.entrySet()) {
            base.load();
            c.getValue().run();
            refused(run("submit", "pdm_bom_eco", 10L), c.getKey());
            // A refused submit leaves the bill in A.
            assertEquals("A", rec("pdm_bom_eco", 10).getString("billstatus"));
        }
    }

    @Test
    void aBillsErrorsStopOnlyItsOwnSubmitSteps() throws IOException {
        base.load();
        // Only notice 10 is broken. Notice 12 in the same batch is still submitted, and its ECO
        // BOM 90 moves to B.
        change("pdm_bom_eco", 10, b -> pentryOf(b).set("pentryvaliddate", null));
        OperationResult r = run("submit", "pdm_bom_eco", 10L, 12L);
        refused(r, "生效日期为空");
        assertEquals("B", rec("pdm_bom_eco", 12).getString("billstatus"));
        assertEquals("B", rec("pdm_ecobom", 90).getString("status"));
    }

    @Test
    void auditRefusals() throws IOException {
        base.load();
        // An invalid date of 2020-01-01, before today, refuses the audit.
        ecoRow(61, "entryinvaliddate", DataStore.parseDate("2020-01-01"));
        refused(run("audit", "pdm_bom_eco", 10L), "第1条产品分录，第1条组件分录，“失效日期”＜“当前日期”，不允许审核。");

        base.load();
        // An ecobomid of 0 links no ECO BOM, so the product row has no component rows to apply.
        change("pdm_bom_eco", 10, b -> pentryOf(b).set("ecobomid", 0L));
        refused(run("audit", "pdm_bom_eco", 10L), "第1行产品分录，组件分录为空，不允许变更。");

        // Rebuilds the store with the user's org list emptied by a literal text replace, which
        // only takes effect while the fixture contains exactly that text. The refused audit leaves
        // ECO BOM 90 in A.
        DataStore.fromJson(EcnJobsTest.data.replace("\"orgs\": [100]", "\"orgs\": []"));
        refused(run("audit", "pdm_bom_eco", 12L), "您没有组织:[Org One]的bom新增权限。");
        assertEquals("A", rec("pdm_ecobom", 90).getString("status"));
    }

    @Test
    void aChangeOnAMissingBomRowFailsTheAuditAndLeavesTheBom() throws IOException {
        base.load();
        // Row 63 is pointed at BOM entry 99, which BOM 20 lacks. Save and submit do not check
        // this, but audit does. The refused audit keeps the bill in B, leaves three BOM rows and
        // leaves row 21's quantity at 2, so none of the other rows' changes are applied.
        ecoRow(63, "entrybomentryid", 99L);
        ok(run("save", "pdm_bom_eco", 10L));
        ok(run("submit", "pdm_bom_eco", 10L));
        refused(run("audit", "pdm_bom_eco", 10L), "BOM-P01中不存在分录99");
        assertEquals("B", rec("pdm_bom_eco", 10).getString("billstatus"));
        assertEquals(3, rec("pdm_mftbom", 20).getDynamicObjectCollection("entry").size());
        assertEquals(2L, row(rec("pdm_mftbom", 20), "entry", 21).getLong("entryqty"));
    }

    @Test
    void auditChecksTheActTimeOfDisableRowsAgainstTheBomRowNow() throws IOException {
        base.load();
        // Each call adds a submitted notice with one mode-E row acting on the given BOM row at
        // 2030-01-12, and returns the notice's id.
        LongUnaryOperator disabling = bomRow -> notice("B", Map.of("entrymode", "E", "entrybomentryid", bomRow, "acttime", "2030-01-12"));
        long late = disabling.applyAsLong(21), ended = disabling.applyAsLong(22), right = disabling.applyAsLong(23);
        // Row 21 becomes valid only from 2031-01-01, after the act time, and row 22 becomes
        // invalid from 2029-01-01, before it; row 23 is untouched. Only the notice on row 23 is
        // audited, and only row 23's invalid date moves to 2030-01-12.
        change("pdm_mftbom", 20, b -> {
            row(b, "entry", 21).set("entryvaliddate", DataStore.parseDate("2031-01-01"));
            row(b, "entry", 22).set("entryinvaliddate", DataStore.parseDate("2029-01-01"));
        });
        OperationResult r = run("audit", "pdm_bom_eco", late, ended, right);
        refused(r, "第1条产品分录，第1条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。");
        refused(r, "第1条产品分录，第1条组件分录，实施时间不能大于BOM分录最新组件失效时间。");
        assertEquals("B", rec("pdm_bom_eco", late).getString("billstatus"));
        assertEquals("B", rec("pdm_bom_eco", ended).getString("billstatus"));
        assertEquals("C", rec("pdm_bom_eco", right).getString("billstatus"));
        DynamicObject bom = rec("pdm_mftbom", 20);
        assertEquals("2099-12-31", day(row(bom, "entry", 21).getDate("entryinvaliddate")));
        assertEquals("2029-01-01", day(row(bom, "entry", 22).getDate("entryinvaliddate")));
        assertEquals("2030-01-12", day(row(bom, "entry", 23).getDate("entryinvaliddate")));
    }

    @Test
    void anEvaluatedReferenceNumberRefusesEveryNoticeHoldingIt() throws IOException {
        base.load();
        // An audited notice already holds R1 with estimate status C. Rows 61 (notice 10) and 91
        // (notice 12) then get R1 too, and both notices are refused and stay in A.
        notice("C", Map.of("entryrefno", "R1", "estimatestatus", "C"));
        ecoRow(61, "entryrefno", "R1");
        ecoRow(91, "entryrefno", "R1");
        assertFalse(run("submit", "pdm_bom_eco", 10L, 12L).isSuccess());
        assertEquals("A", rec("pdm_bom_eco", 10).getString("billstatus"));
        assertEquals("A", rec("pdm_bom_eco", 12).getString("billstatus"));
    }

    @Test
    void theEvaluatedReferenceNumberMessageNamesTheNoticesOwnNumber() throws IOException {
        base.load();
        // Two evaluated numbers, R1 and R2, each shared with a different notice, so each refusal
        // message must name the number on its own notice.
        notice("C", Map.of("entryrefno", "R1", "estimatestatus", "C"), Map.of("entryrefno", "R2", "estimatestatus", "C"));
        ecoRow(61, "entryrefno", "R1");
        ecoRow(91, "entryrefno", "R2");
        OperationResult r = run("submit", "pdm_bom_eco", 10L, 12L);
        refused(r, "关联实施号【R1】已存在评估完成的数据");
        refused(r, "关联实施号【R2】已存在评估完成的数据");
    }

    @Test
    void oldSubmitRefusedWhileAnotherNoticeOnTheBomIsSubmitted() throws IOException {
        base.load();
        // With the fixture unchanged, notice 70 is refused because ECO-002 on the same BOM is
        // already submitted.
        refused(run("submit", "pdm_eco", 70L), "BOM编号BOM-P01在组织【Org One】下存在“已提交”状态的工程变更单ECO-002");
    }

    @Test
    void oldUnsubmitKeepsAFailedBillSubmittedWithItsVersionsAndGoesPastRowsWithoutVersion() throws IOException {
        base.load();
        // Adds a second product row on BOM 20 with ECN009, which has no ECN version, so
        // unsubmitting 75 fails on that row while 77 in the same batch goes back to A.
        change("pdm_eco", 75, b -> {
            DynamicObject second = b.getDynamicObjectCollection("pentry").addNew();
            second.set("pentrybom", rec("pdm_mftbom", 20));
            second.set("pentryecn", "ECN009");
        });
        refused(run("unsubmit", "pdm_eco", 75L, 77L), "BOM-P01不存在ECN版本ECN009");
        assertEquals("B", rec("pdm_eco", 75).getString("billstatus"));
        assertEquals("A", rec("pdm_eco", 77).getString("billstatus"));
        // the first row's version, deleted before the second row failed, is back
        assertEquals("ECN002", pentry("pdm_eco", 75).getString("pentryecn"));
        assertNotNull(rec("pdm_ecnversion", 81));
    }

    @Test
    void oldAuditRefusesABillItCannotCheck() throws IOException {
        base.load();
        // A product row with version control A and no BOM makes the audit fail with a
        // NullPointerException, which comes back as a refusal while the bill stays in A.
        change("pdm_eco", 70, b -> b.getDynamicObjectCollection("pentry").addNew().set("entryversioncontrol", "A"));
        refused(run("audit", "pdm_eco", 70L), "NullPointerException");
        assertEquals("A", rec("pdm_eco", 70).getString("billstatus"));
    }

    private static kd.bos.dataentity.entity.DynamicObject pentryOf(kd.bos.dataentity.entity.DynamicObject bill) {
        return bill.getDynamicObjectCollection("pentry").get(0);
    }

    /** A notice in that status changing BOM 20 through a new ECO BOM holding these rows; its id. */
    @SafeVarargs
    private static long notice(String status, Map<String, Object>... rows) {
        // The ECO BOM is saved first so its pk exists for the bill number "ECN-<pk>" and for the
        // ecobomid link. Each row map becomes one ECO BOM entry row.
        DataStore s = DataStore.current();
        DynamicObject ecoBom = s.newObject("pdm_ecobom", Map.of("entry", List.of(rows)));
        s.save(ecoBom);
        DynamicObject bill = s.newObject("pdm_bom_eco", Map.of("billno", "ECN-" + ecoBom.getPkValue(), "billstatus", status,
                "pentry", List.of(Map.of("pentrybom", Map.of("entity", "pdm_mftbom", "id", 20), "entryversioncontrol", "A", "ecobomid", ecoBom.getPkValue()))));
        s.save(bill);
        return (Long) bill.getPkValue();
    }

    private static void ecoRow(long rowId, String field, Object value) {
        // Row ids below 90 belong to ECO BOM 60 and the rest to ECO BOM 90, so 65 edits ECO BOM 60
        // and 91 edits ECO BOM 90.
        long ecoBom = rowId < 90 ? 60 : 90;
        change("pdm_ecobom", ecoBom, b -> row(b, "entry", rowId).set(field, value));
    }
}
