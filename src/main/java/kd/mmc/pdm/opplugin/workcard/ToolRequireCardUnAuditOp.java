/*
 * Unaudit operation for tool requirement cards. It loads the columns from ToolRequireCardUtils and
 * registers ToolRequireCardUnAuditVal; it changes no data itself.
 */
package kd.mmc.pdm.opplugin.workcard;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pdm.common.workcard.ToolRequireCardUtils;

/**
 * 反审核
 * mpdm_toolrequirecard 工卡工具需求维护 操作
 */
public class ToolRequireCardUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ToolRequireCardUtils.setEntityColumn(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ToolRequireCardUnAuditVal());
    }
}
