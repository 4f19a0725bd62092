/*
 * Blocks the assign operation in two cases: a bill whose billstatus is not "C", and a selected
 * entry row whose toolstatus is not "A". The selected rows are those whose ids appear in the
 * updateids option.
 */
package kd.mmc.pdm.opplugin.workcard;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 已分配
 */
public class ToolRequireCardAssignedVal extends AbstractValidator {

    @Override
    public void validate() {
        String updateIdText = this.getOption().getVariableValue("updateids");
        // 如果不存在，则不处理
        if (StringUtils.isBlank(updateIdText)) {
            // Without updateids, no check runs at all, not even the billstatus check.
            return;
        }
        // 更新行id list
        List<Long> updateIds = Splitter.on("@@").omitEmptyStrings().trimResults()
                .splitToStream(updateIdText)
                .map(Long::valueOf).collect(Collectors.toList());
        // updateIds above is built by splitting on "@@", dropping empty pieces and trimming, so "
        // 11@@@@12 " gives [11, 12]; a non-numeric piece makes Long.valueOf throw. Only the
        // "assign" key is checked, so any other key passes.
        String operate = this.getOperateKey();
        if ("assign".equals(operate)) {
            for(int i = 0; i < this.dataEntities.length; i++ ){
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                // A bill not in billstatus "C" gets one error, and its rows are not examined.
                if( !"C".equals(dataEntity.getString("billstatus"))){
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%s:单据状态不是已审核，不允许分配。", "ToolRequireCardAssignedVal_0", "mmc-pdm-oppplugin", new Object[0]), dataEntity.getString("billno")));
                }else {
                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                    for(int j = 0; j < entryEntity.size(); j ++) {
                        DynamicObject entry = entryEntity.get(j);
                        // 更新行，工具状态不是初始状态
                        if (updateIds.contains(entry.getLong("id"))) {
                            // Only rows whose id is in updateIds are checked. Each failing row
                            // adds its own error with the bill number and a 1-based row number (j
                            // + 1).
                            if( !"A".equals(entry.getString("toolstatus"))){
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：第%2$s行工卡工具需求维护状态不为未开始，不允许分配。", "ToolRequireCardAssignedVal_2", "mmc-pdm-oppplugin", new Object[0]), dataEntity.getString("billno"), j + 1));
                            }
                        }
                    }
                }
            }
        }
    }
}
