/*
 * Blocks unassign when any entry row selected by the updateids option has a toolstatus other than
 * "B". Unlike the assign check, it does not look at billstatus. Ids are parsed from the
 * "@@"-separated text.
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
 * @Description 取消分配
 */
public class ToolRequireCardUnAssignedVal extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        String updateIdText = this.getOption().getVariableValue("updateids");
        // 如果不存在，则不处理
        if (StringUtils.isBlank(updateIdText)) {
            // With no selection, nothing is checked.
            return;
        }
        // 更新行id list
        List<Long> updateIds = Splitter.on("@@").omitEmptyStrings().trimResults()
                .splitToStream(updateIdText)
                .map(Long::valueOf).collect(Collectors.toList());
        // Only the "unassign" key is checked; any other key passes every bill.
        if ("unassign".equals(operate)) {
            for(int i = 0; i < this.dataEntities.length; i++ ){
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                for(int j = 0; j < entryEntity.size(); j ++){
                    DynamicObject entry = entryEntity.get(j);
                    // 更新行，工具状态不是已分配
                    if (updateIds.contains(entry.getLong("id"))) {
                        if( !"B".equals(entry.getString("toolstatus"))){
                            // The message carries no bill or row number. For example, a bill with
                            // three failing selected rows gets the same text three times.
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("没有可以取消分配的数据，请重新选择。", "ToolRequireCardUnAssignedVal_0", "mmc-pdm-oppplugin", new Object[0])));
                        }
                    }
                }
            }
        }
    }
}
