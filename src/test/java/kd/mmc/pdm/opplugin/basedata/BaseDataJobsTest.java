/*
 * Loads a JSON fixture into the in-memory DataStore, runs base-data operations through
 * OperationServiceHelper, and reads the stored records back to check status codes, user and time
 * stamps, and refusals. load replaces the whole store, so each test calls it before any run or
 * rec, and later operations in a test see the state left by earlier ones. The static helpers load,
 * run, errors and rec are also imported by CharaRuleTest, so their signatures are shared with that
 * class.
 */
package kd.mmc.pdm.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;

/**
 * Internal procedure, save-as-audited and process route replace jobs, run on src/test/resources/basedata/data.json; the helpers here
 * serve the other base-data tests.
 */
public class BaseDataJobsTest {

    /**
     * Reads the resource fully as UTF-8 and rebuilds the store from it; if the resource is absent,
     * getResourceAsStream returns null and readAllBytes throws NullPointerException.
     */
    public static void load() throws IOException {
        try (InputStream in = BaseDataJobsTest.class.getResourceAsStream("/basedata/data.json")) {
            DataStore.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Takes the entity's type from a fresh new object, loads the bills with those ids, and runs
     * the named operation on all of them as one batch with default options.
     */
    public static OperationResult run(String op, String entity, Object... ids) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
        return OperationServiceHelper.executeOperate(op, entity, bills, OperateOption.create());
    }

    /** Each refused bill's pk with its messages joined. */
    public static Map<Long, String> errors(OperationResult r) {
        // Errors are keyed and sorted by pk. merge joins repeated messages for one pk with "|", so
        // two messages m1 and m2 on pk 3 give "m1|m2". The cast assumes every reported info is an
        // OperateErrorInfo that carries a pk.
        Map<Long, String> out = new TreeMap<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            out.merge(DataStore.idOf(((OperateErrorInfo) info).getPkValue()), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return out;
    }

    /**
     * Reloads one record by id, so assertions see what the store holds after an operation and not
     * a stale in-memory bill.
     */
    public static DynamicObject rec(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void internalProcedureStampsAndClears() throws IOException {
        load();
        // A plain save leaves the procedure in status A.
        run("save", "pdm_internalprocedure", 1L);
        assertEquals("A", rec("pdm_internalprocedure", 1).getString("status"));
        assertEquals(List.of(1L, 2L), run("submit", "pdm_internalprocedure", 1L, 2L).getSuccessPkIds());
        assertEquals(List.of(1L, 2L), run("audit", "pdm_internalprocedure", 1L, 2L).getSuccessPkIds());
        for (long id : new long[] {1, 2}) {
            DynamicObject p = rec("pdm_internalprocedure", id);
            assertEquals("C", p.getString("status"));
            assertEquals(1L, p.getDynamicObject("submiter").getLong("id"));
            assertEquals(1L, p.getDynamicObject("auditor").getLong("id"));
            assertNotNull(p.getDate("submittime"));
            assertNotNull(p.getDate("audittime"));
        }
        run("unaudit", "pdm_internalprocedure", 1L, 2L);
        run("unsubmit", "pdm_internalprocedure", 1L);
        DynamicObject p = rec("pdm_internalprocedure", 1);
        assertNull(p.get("auditor"));
        assertNull(p.get("audittime"));
        assertNull(p.get("submiter"));
        assertNull(p.get("submittime"));
        assertNotNull(rec("pdm_internalprocedure", 2).get("submiter"));
    }

    @Test
    void presetNumbersRefusedOnSaveAndSubmitOnly() throws IOException {
        // Reloading inside the loop makes the submit case start from the fixture and not from what
        // the save case stored. Procedure 3 is refused in both cases while procedure 1 in the same
        // batch succeeds, and 3 stays in status A.
        for (String op : new String[] {"save", "submit"}) {
            load();
            OperationResult r = run(op, "pdm_internalprocedure", 1L, 3L);
            assertEquals(Map.of(3L, "编码:120为预置编码,不允许手工录入!"), errors(r));
            assertEquals(List.of(1L), r.getSuccessPkIds());
            assertEquals("A", rec("pdm_internalprocedure", 3).getString("status"));
        }
        load();
        // The same procedure 3 audits without refusal, so the preset-number check applies only to
        // save and submit.
        assertEquals(List.of(3L), run("audit", "pdm_internalprocedure", 3L).getSuccessPkIds());
    }

    @Test
    void saveAsAudited() throws IOException {
        load();
        // A save alone leaves both routes in status C.
        run("save", "pdm_processroute", 1L, 2L);
        assertEquals("C", rec("pdm_processroute", 1).getString("status"));
        assertEquals("C", rec("pdm_processroute", 2).getString("status"));
    }

    @Test
    void processRouteReplaceRunsWithNoEffect() throws IOException {
        load();
        // replace reports success while the route's status stays A.
        assertEquals(List.of(1L), run("replace", "pdm_processroute", 1L).getSuccessPkIds());
        assertEquals("A", rec("pdm_processroute", 1).getString("status"));
    }
}
