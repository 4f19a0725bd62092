package kd.mmc.pdm.common.workcard;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * mpdm_toolrequirecard 工卡工具需求维护 分录工具状态更新
 */
public class ToolRequireCardUpdateStatus {

    /**
     * Sets the tool status of the rows named in updateIdText ("@@"-joined row ids) by the
     * operation key: assign gives "B" (assigned), unassign gives "A" (not started). The caller saves.
     */
    public static void updateToolRequireCardStatus(BeginOperationTransactionArgs e, String updateIdText) {
        // 如果不存在，则不处理
        if (StringUtils.isBlank(updateIdText)) {
            // Blank text changes nothing.
            return;
        }
        String status;
        if ("assign".equals(e.getOperationKey())) {
            status = "B";
        } else if ("unassign".equals(e.getOperationKey())) {
            status = "A";
        } else {
            // Any other operation leaves the status untouched.
            return;
        }
        // 更新行id list
        List<Long> updateIds = Splitter.on("@@").omitEmptyStrings().trimResults()
                .splitToStream(updateIdText)
                .map(Long::valueOf).collect(Collectors.toList());
        // Empty pieces are dropped and blanks trimmed, so "101@@ 102@@" gives 101 and 102. A piece
        // that is not a number throws. Rows of every bill in the batch are matched.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection("entryentity")) {
                if (updateIds.contains(entry.getLong("id"))) {
                    entry.set("toolstatus", status);
                }
            }
        }
    }
}
