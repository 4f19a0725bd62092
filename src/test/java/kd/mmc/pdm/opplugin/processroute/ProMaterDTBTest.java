/*
 * Tests production structure records (pdm_promaterdtb) through the helpers shared from
 * BaseDataJobsTest: load resets the store, run executes an operation on ids, rec reads one record
 * back, and errors maps each refused id to its message. It checks which user and time fields
 * audit, unaudit, disable and enable set or clear. It also checks that submit refuses a record
 * whose valid range overlaps another with the same BOM, route and org, whether that other record
 * is in the same batch or already stored.
 */
package kd.mmc.pdm.opplugin.processroute;

import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.errors;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.load;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.rec;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Production structure data: stamps, and the date-range overlap check on submit. */
class ProMaterDTBTest {

    /**
     * Expected refusal text for a duplicate combination of BOM code, route and valid range.
     */
    private static final String TAKEN = "“BOM编码”、“工艺路线”、“生效区间” 的组合值与其他表单重复，请至少修改一项。";

    private static DynamicObject dtb(long id) {
        return rec("pdm_promaterdtb", id);
    }

    @Test
    void auditUnauditDisableEnableStamp() throws IOException {
        load();
        // Audit stamps status C with user 1 as auditor and a time, and unaudit clears both stamps
        // again.
        run("audit", "pdm_promaterdtb", 1L, 2L);
        assertEquals("C", dtb(1).getString("status"));
        assertEquals(1L, dtb(2).getDynamicObject("auditor").getLong("id"));
        assertNotNull(dtb(2).getDate("audittime"));
        run("unaudit", "pdm_promaterdtb", 1L);
        assertNull(dtb(1).get("auditor"));
        assertNull(dtb(1).get("audittime"));
        // Disable then enable on record 2 leaves it with enable stamps only, while record 1 keeps
        // its disable stamps.
        run("disable", "pdm_promaterdtb", 1L, 2L);
        run("enable", "pdm_promaterdtb", 2L);
        assertEquals("0", dtb(1).getString("enable"));
        assertEquals(1L, dtb(1).getDynamicObject("disableor").getLong("id"));
        assertNotNull(dtb(1).getDate("disabletime"));
        assertNull(dtb(1).get("enableor"));
        assertEquals(1L, dtb(2).getDynamicObject("enableor").getLong("id"));
        assertNotNull(dtb(2).getDate("enabletime"));
        assertNull(dtb(2).get("disableor"));
        assertNull(dtb(2).get("disabletime"));
    }

    /** 1: Jan 1-10, 2: Jan 10-20 (touches 1), 3: Jan 15-25 (overlaps 2): same BOM, route and org. */
    @Test
    void submitRefusesOverlapInBatch() throws IOException {
        load();
        // Ranges that only share Jan 10 count as overlapping, so 2 is refused against 1, and 3 is
        // refused against 2.
        OperationResult r = run("submit", "pdm_promaterdtb", 1L, 2L, 3L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertEquals(Map.of(2L, TAKEN, 3L, TAKEN), errors(r));
        assertEquals("B", dtb(1).getString("status"));
        // Submit moves 1 to status B and also sets its enableor.
        assertNotNull(dtb(1).get("enableor"));
        assertEquals("A", dtb(2).getString("status"));
    }

    /** Stored 5 (audited) Jan 1-6 in org 101: 4 (Jan 5-8) overlaps it, 6 (Jan 8-30) does not. */
    @Test
    void submitRefusesOverlapWithStored() throws IOException {
        load();
        OperationResult r = run("submit", "pdm_promaterdtb", 4L, 6L);
        assertEquals(List.of(6L), r.getSuccessPkIds());
        // Against a stored record the message starts with a space, unlike the batch case.
        assertEquals(Map.of(4L, " " + TAKEN), errors(r));
        assertEquals("A", dtb(4).getString("status"));

        // Reloaded and submitted alone, 4 is still refused, so the stored record 5 is enough to
        // cause it.
        load();
        assertFalse(run("submit", "pdm_promaterdtb", 4L).isSuccess());
        assertEquals("A", dtb(4).getString("status"));
    }

    /** 7: no invalid date, same BOM, route and org as the overlapping 2 and 3; 8: another BOM. */
    @Test
    void recordWithoutDateIsComparedWithNone() throws IOException {
        load();
        // Record 7 passes next to the overlapping 2 and 3, and 8 passes because it has another
        // BOM.
        OperationResult r = run("submit", "pdm_promaterdtb", 7L, 2L, 3L, 8L);
        assertEquals(List.of(7L, 8L), r.getSuccessPkIds());
        assertEquals(Map.of(2L, TAKEN, 3L, TAKEN), errors(r));

        load();
        // Once 7 is submitted, 1 and 2 still pass together, which shows 7 takes part in no
        // comparison.
        run("submit", "pdm_promaterdtb", 7L);
        assertEquals(List.of(1L, 2L), run("submit", "pdm_promaterdtb", 1L, 2L).getSuccessPkIds());
    }
}
