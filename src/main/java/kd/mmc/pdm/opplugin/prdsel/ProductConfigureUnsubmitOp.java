/*
 * Attaches to the undo-submit operation of a configuration list: it loads the tree entry fields
 * the check reads and registers ProductConfigureUnsubmitOpVal to block undoing lists that already
 * have an order BOM.
 */
package kd.mmc.pdm.opplugin.prdsel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 配置清单撤销操作
 */
public class ProductConfigureUnsubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the listed fields are loaded for the operation, so the validator can read each tree
        // row's bomid.
        e.getFieldKeys().add("treeentryentity");

        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("materielno");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProductConfigureUnsubmitOpVal());
    }
}
