/*
 * Registers EcoTypeValidator on the engineering change type's operations, so the validator's save
 * check runs on every data entity.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description: 工程变更类型 服务端插件
 **/
public class EcoTypeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EcoTypeValidator());
    }
}
