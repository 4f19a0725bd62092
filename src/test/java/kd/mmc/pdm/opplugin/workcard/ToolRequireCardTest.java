/*
 * Tests the tool requirement card operations (mpdm_toolrequirecard) on cards.json, which is
 * reloaded before each test. `run` loads the named bills and passes the row ids to act on as the
 * updateids variable. `statuses` and `cards` read stored row statuses back, keyed by row id or by
 * card id. `change` and `setStatus` edit and save records before an operation runs, so that
 * operation reads the edit. The tests cover assign, unassign, unaudit, updatejobwork, collect and
 * updatetool, plus pushes through Main.convert from a project scope and to a card tool demand.
 */
package kd.mmc.pdm.opplugin.workcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.Main;

/**
 * The tool requirement card jobs on cards.json: project PRJ-1 holds work cards 1, 2, 3 and 5 (4 has left it),
 * cards 1 and 5 have a card tool demand, TRC-1 (audited) has rows 11 card 1 "D", 12 card 3 "A", 13 card 4 "A";
 * TRC-2 (saved) is on project PRJ-2, which has no cards; TRC-3 (audited, no rows) is on PRJ-3, whose cards are 6,
 * with a demand, and 7.
 */
class ToolRequireCardTest {

    private static final String TRC = "mpdm_toolrequirecard";

    @BeforeEach
    void load() throws IOException {
        // Reset before each test, so status edits made by one test never reach another.
        try (InputStream in = getClass().getResourceAsStream("/workcard/cards.json")) {
            DataStore.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * With a null updateIds the variable is not set at all. All ids are loaded in one call, in the
     * order given.
     */
    private static OperationResult run(String operation, String updateIds, Long... ids) {
        OperateOption option = OperateOption.create();
        if (updateIds != null) {
            option.setVariableValue("updateids", updateIds);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(TRC).getDynamicObjectType());
        return OperationServiceHelper.executeOperate(operation, TRC, bills, option);
    }

    /** Row statuses of a stored bill by row id. */
    private static Map<Long, String> statuses(long billId) {
        // toMap throws on a duplicate key, so each row id must appear once.
        return BusinessDataServiceHelper.loadSingle(billId, TRC).getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getString("toolstatus")));
    }

    /** Row statuses of a stored bill by card id. */
    private static Map<Long, String> cards(long billId) {
        // Keyed by card, so two rows for one card make toMap throw. That means every assertion on
        // this map also checks there is one row per card.
        return BusinessDataServiceHelper.loadSingle(billId, TRC).getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getDynamicObject("cardnum").getLong("id"), r -> r.getString("toolstatus")));
    }

    /**
     * Loads fresh, applies the edit and saves, so the next operation loads the edited record.
     */
    private static void change(String entity, long id, Consumer<DynamicObject> edit) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
        edit.accept(o);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static void setStatus(long billId, long rowId, String status) {
        // Only the row with that id changes, and an unknown id changes nothing without any error.
        change(TRC, billId, b -> b.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> r.getLong("id") == rowId).forEach(r -> r.set("toolstatus", status)));
    }

    private static List<String> errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void assignMovesTheNamedRowsToAssigned() {
        // Ids are separated by "@@" and include a space and a trailing separator, and both rows
        // still move to B. Row 11 is D and is left alone.
        OperationResult r = run("assign", "12@@ 13@@", 10L);
        assertTrue(r.isSuccess(), errors(r).toString());
        assertEquals(Map.of(11L, "D", 12L, "B", 13L, "B"), statuses(10));
    }

    @Test
    void unassignMovesTheNamedRowsBackToNotStarted() {
        setStatus(10, 12, "B");
        setStatus(10, 13, "B");
        // A single id with no separator is accepted.
        assertTrue(run("unassign", "12", 10L).isSuccess());
        assertEquals(Map.of(11L, "D", 12L, "A", 13L, "B"), statuses(10));
    }

    @Test
    void unauditNeedsEveryRowNotStarted() {
        OperationResult r = run("unaudit", null, 10L);
        assertFalse(r.isSuccess());
        // Row 1 is D, so unaudit is refused and the bill stays C. Once that row is A, unaudit
        // succeeds and the bill goes to A.
        assertEquals(List.of("TRC-1：第1行，工卡工具需求维护状态不为未开始，不允许反审核。"), errors(r));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(10L, TRC).getString("billstatus"));

        setStatus(10, 11, "A");
        assertTrue(run("unaudit", null, 10L).isSuccess());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(10L, TRC).getString("billstatus"));
    }

    @Test
    void refusalsLeaveTheRowsAsTheyWere() {
        // Bill 10 is refused because row 11 is D, and bill 20 because it is not audited. That
        // gives one message per bill.
        OperationResult r = run("assign", "11@@12@@21", 10L, 20L);
        assertFalse(r.isSuccess());
        assertEquals(List.of("TRC-1：第1行工卡工具需求维护状态不为未开始，不允许分配。", "TRC-2:单据状态不是已审核，不允许分配。"), errors(r));

        // Neither row 11 nor row 12 is B, so there is nothing to unassign and each named row gives
        // the same message.
        r = run("unassign", "11@@12", 10L);
        assertFalse(r.isSuccess());
        assertEquals(List.of("没有可以取消分配的数据，请重新选择。", "没有可以取消分配的数据，请重新选择。"), errors(r));
        assertEquals(Map.of(11L, "D", 12L, "A", 13L, "A"), statuses(10));
        assertEquals(Map.of(21L, "A", 22L, "C"), statuses(20));
    }

    @Test
    void updateJobFollowsTheProjectsCards() {
        assertTrue(run("updatejobwork", null, 10L).isSuccess());
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(10L, TRC).getDynamicObjectCollection("entryentity");
        // card 1 is back and has a demand: D -> A -> C; card 3 stays; card 4 left the project: D;
        // card 2 is on no tool requirement card and has no demand: a new row, not started; card 5 has a demand
        assertEquals(Map.of(1L, "C", 3L, "A", 4L, "D", 2L, "A"), cards(10));
        // Row 3 is the new row for card 2, stamped with requiretool A and the current user admin.
        assertEquals("A", rows.get(3).getString("requiretool"));
        assertEquals("admin", rows.get(3).getDynamicObject("moduser").getString("number"));
        // The run also stamps the project scope's toolupdatetime.
        assertNotNull(BusinessDataServiceHelper.loadSingle(300L, "mpdm_projectscope").getDate("toolupdatetime"));
    }

    @Test
    void updateJobAddsNoRowForACardWithADemandAndASecondRunChangesNothing() {
        // A second run gives the same rows, so the job can be repeated without effect. Bill 30
        // gains only card 7, because card 6 has a demand.
        for (int i = 0; i < 2; i++) {
            assertTrue(run("updatejobwork", null, 10L, 30L).isSuccess());
            assertEquals(Map.of(1L, "C", 3L, "A", 4L, "D", 2L, "A"), cards(10));
            assertEquals(Map.of(7L, "A"), cards(30));
        }
    }

    @Test
    void updateJobStatusRules() {
        // a frozen row keeps "C" when its card leaves; an assigned row whose card has a demand freezes;
        // a created-by-tool scope ("B") gets no new rows
        setStatus(10, 13, "C");
        setStatus(10, 11, "B");
        // Scope 300 is marked as created by tool, so the run adds no row for card 2.
        change("mpdm_projectscope", 300, s -> s.set("toolcreatestatus", "B"));
        // a project with no cards voids every row but the frozen ones
        assertTrue(run("updatejobwork", null, 10L, 20L).isSuccess());
        // Card 1 has a demand, so the assigned row 11 freezes to C, and the frozen row 13 keeps C.
        assertEquals(Map.of(11L, "C", 12L, "A", 13L, "C"), statuses(10));
        // Project PRJ-2 has no cards, so bill 20's row 21 becomes D and the frozen row 22 stays C.
        assertEquals(Map.of(21L, "D", 22L, "C"), statuses(20));
    }

    @Test
    void collectAndUpdateToolRunWithNoEffectOfTheirOwn() {
        // The store snapshot is compared as text before and after, so any stored change by collect
        // or updatetool fails the test.
        String before = DataStore.current().snapshot();
        assertTrue(run("collect", null, 10L).isSuccess());
        assertTrue(run("updatetool", null, 10L).isSuccess());
        assertEquals(before, DataStore.current().snapshot());
    }

    @Test
    void pushFromProjectScopeAddsTheCardsWithNoRequirementNorDemand() {
        // A new bill is made for scope 300 before the push, so the conversion has a target to
        // fill.
        DynamicObject target = DataStore.current().newObject(TRC, Map.of("billno", "TRC-3", "billstatus", "A",
                "org", Map.of("entity", "bos_org", "id", 100), "projectrange", Map.of("entity", "mpdm_projectscope", "id", 300)));
        Main.convert("mpdm_projectscope", TRC, new DynamicObject[]{target});
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(target.getPkValue(), TRC).getDynamicObjectCollection("entryentity");
        // Card 2 is the only project card with no demand and no row on a requirement card, so it
        // is the one row added, as not started.
        assertEquals(1, rows.size());
        assertEquals(2L, rows.get(0).getDynamicObject("cardnum").getLong("id"));
        assertEquals("A", rows.get(0).getString("toolstatus"));
        assertEquals("admin", rows.get(0).getDynamicObject("moduser").getString("number"));
    }

    @Test
    void pushToCardToolDemandSetsTheCreateOrgsControlStrategy() {
        DynamicObject target = DataStore.current().newObject("mpdm_cardtooldemand", Map.of("number", "CTD-2",
                "createorg", Map.of("entity", "bos_org", "id", 100), "cardnum", Map.of("entity", "mpdm_mrocardroute", "id", 2)));
        Main.convert(TRC, "mpdm_cardtooldemand", new DynamicObject[]{target});
        // The pushed demand gets its create org's control strategy, which is 5 in the fixture.
        assertEquals("5", BusinessDataServiceHelper.loadSingle(target.getPkValue(), "mpdm_cardtooldemand").getString("ctrlstrategy"));
    }
}
