/*
 * Unassign operation for tool requirement cards, built the same way as the assign operation. It
 * loads the columns from ToolRequireCardUtils and registers ToolRequireCardUnAssignedVal. Inside
 * the transaction, it passes the updateids option text to updateToolRequireCardStatus and then
 * saves the bills.
 */
package kd.mmc.pdm.opplugin.workcard;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.workcard.ToolRequireCardUpdateStatus;
import kd.mmc.pdm.common.workcard.ToolRequireCardUtils;

/**
 * 取消分配
 * mpdm_toolrequirecard 工卡工具需求维护 操作
 */
public class ToolRequireCardUnAssignedOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ToolRequireCardUtils.setEntityColumn(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ToolRequireCardUnAssignedVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String updateIdText = this.getOption().getVariableValue("updateids");
        ToolRequireCardUpdateStatus.updateToolRequireCardStatus(e, updateIdText);
        // The save follows the status update, so its changes to e's entities are written in this
        // transaction.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
