/*
 * Assign operation for tool requirement cards. It loads the columns that
 * ToolRequireCardUtils.setEntityColumn adds and registers ToolRequireCardAssignedVal. Inside the
 * transaction, it hands the updateids option text to
 * ToolRequireCardUpdateStatus.updateToolRequireCardStatus and then saves the bills. The same
 * updateids text selects the rows the validator checks.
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
 * 已分配
 * mpdm_toolrequirecard 工卡工具需求维护 操作
 */
public class ToolRequireCardAssignedOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ToolRequireCardUtils.setEntityColumn(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ToolRequireCardAssignedVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String updateIdText = this.getOption().getVariableValue("updateids");
        ToolRequireCardUpdateStatus.updateToolRequireCardStatus(e, updateIdText);
        // Saving comes after the status update, so whatever that call sets on e's entities is
        // persisted in this transaction.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
