/*
 * Blocks unaudit while any entry row of a bill has a toolstatus other than "A". It adds one error
 * per such row, with the bill number and a 1-based row number.
 */
package kd.mmc.pdm.opplugin.workcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 反审核
 */
public class ToolRequireCardUnAuditVal extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Unlike assign and unassign, every row is checked, not only rows listed in updateids, and
        // only the "unaudit" key triggers the check.
        if ("unaudit".equals(operate)) {
            for(int i = 0; i < this.dataEntities.length; i++ ){
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                for(int j = 0; j < entryEntity.size(); j ++) {
                    DynamicObject entry = entryEntity.get(j);
                    // 工具状态不是初始状态
                    if (!"A".equals(entry.getString("toolstatus"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：第%2$s行，工卡工具需求维护状态不为未开始，不允许反审核。", "ToolRequireCardUnAuditVal_0", "mmc-pdm-oppplugin", new Object[0]), dataEntity.getString("billno"), j + 1));
                    }
                }
            }
        }
    }
}
