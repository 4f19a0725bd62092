/*
 * Tests the save operation on pdm_superbom through the shared BaseDataJobsTest helpers: one record
 * whose seq is copied to entryseq, and five records each refused with its own message.
 */
package kd.mmc.pdm.opplugin.superbom;

import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.errors;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.load;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.rec;
import static kd.mmc.pdm.opplugin.basedata.BaseDataJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

class SuperBomSaveTest {

    @Test
    void saveCopiesSeqToEntryseq() throws IOException {
        load();
        assertEquals(List.of(1L), run("save", "pdm_superbom", 1L).getSuccessPkIds());
        DynamicObjectCollection entry = rec("pdm_superbom", 1).getDynamicObjectCollection("entry");
        // The second row's entryseq stays -1.
        assertEquals(1L, entry.get(0).getLong("entryseq"));
        assertEquals(-1L, entry.get(1).getLong("entryseq"));
    }

    /** 2: multiple choice, one row; 3-5: quantities; 6: feature part under a feature part, fixed row under single choice. */
    @Test
    void saveRefusals() throws IOException {
        load();
        // All five records are refused and none is saved.
        OperationResult r = run("save", "pdm_superbom", 2L, 3L, 4L, 5L, 6L);
        assertEquals(List.of(), r.getSuccessPkIds());
        assertEquals(Map.of(
                2L, "父项特征件选项控制为多选，组件项目数量不能少于2项。",
                3L, "组件分录第1行,组件编码[Part],“最小数量”不能为空。",
                4L, "组件分录第1行,组件编码[Part],“最大数量”不能为空。",
                5L, "组件分录第1行,组件编码[Part],“最小数量”大于“最大数量。”",
                6L, "组件分录第1行,产品为特征件时,组件编码[Feature]不允许为特征件。|组件分录第2行,组件编码[Part],父项特征件选项控制为单选，子项必须全部可选。"),
                errors(r));
    }
}
