/*
 * Enables and disables characteristic rules (pdm_chararule) with the fixture helpers from
 * BaseDataJobsTest, checking that each job stamps the user and day and clears the other job's
 * stamps, and that only positive and conflict rules with unbalanced brackets are refused.
 */
package kd.mmc.pdm.opplugin.chararule;

import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.errors;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.load;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.rec;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class CharaRuleTest {

    @Test
    void enableThenDisable() throws IOException {
        load();
        // Midnight today in the system zone; the date assertions hold only if the jobs stamp the
        // date cut to the day, and a run crossing midnight would fail them.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(List.of(1L, 2L), run("enable", "pdm_chararule", 1L, 2L).getSuccessPkIds());
        // Only rule 2 is disabled, so rule 1 keeps its enable stamps with no disable stamps, while
        // rule 2 loses the enable stamps set just before.
        run("disable", "pdm_chararule", 2L);
        DynamicObject on = rec("pdm_chararule", 1);
        assertEquals(1L, on.getDynamicObject("enableuser").getLong("id"));
        assertEquals(today, on.getDate("enabledate"));
        assertNull(on.get("disableuser"));
        DynamicObject off = rec("pdm_chararule", 2);
        assertEquals(1L, off.getDynamicObject("disableuser").getLong("id"));
        assertEquals(today, off.getDate("disabledate"));
        assertNull(off.get("enableuser"));
        assertNull(off.get("enabledate"));
    }

    /** 1: "((" closed by ")" ")"; 2: "(" ")" on one row, "((" "))"; 3: leading ")"; 4: "(" then "))"; 5: include rule, unchecked. */
    @Test
    void bracketsMustMatchOnPositiveAndConflictRules() throws IOException {
        load();
        OperationResult r = run("enable", "pdm_chararule", 1L, 2L, 3L, 4L, 5L);
        assertEquals(List.of(1L, 2L, 5L), r.getSuccessPkIds());
        assertEquals(Map.of(3L, "左右括号不匹配，请检查。", 4L, "左右括号不匹配，请检查。"), errors(r));
        // A refused rule gets no enable stamp, so a refusal also stops the stamping for that rule.
        assertNull(rec("pdm_chararule", 3).get("enableuser"));
    }

    /** 6: "(" never closed; 7: "((" with a single ")"; 1: balanced. */
    @Test
    void bracketsLeftOpenAreRefused() throws IOException {
        load();
        // The ids are passed out of order to show the refusal of 6 and 7 does not stop rule 1 in
        // the same batch.
        OperationResult r = run("enable", "pdm_chararule", 6L, 7L, 1L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertEquals(Map.of(6L, "左右括号不匹配，请检查。", 7L, "左右括号不匹配，请检查。"), errors(r));
    }
}
