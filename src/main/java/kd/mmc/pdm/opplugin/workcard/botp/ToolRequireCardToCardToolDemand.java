/*
 * Runs after a conversion and sets each target bill's control strategy from its creating
 * organization. A first pass collects the distinct creating-organization ids so strategies are
 * fetched in one batch call. A second pass looks up each bill's strategy by that organization's
 * id.
 */
package kd.mmc.pdm.opplugin.workcard.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工具需求卡 下推 工卡工具需求
 */
public class ToolRequireCardToCardToolDemand extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        //获取目标单数据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String entity = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(entity);
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : entitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (dynamicObject.getDynamicObject("createorg") != null) {
                orgIds.add(dynamicObject.getDynamicObject("createorg").getLong("id"));
            }
        }
        // 按创建组织设置控制策略
        Map<String, String> bdCtrlStrgyBatch = BaseDataServiceHelper.getBdCtrlStrgyBatch(entity, new ArrayList<>(orgIds));
        for (ExtendedDataEntity dataEntity : entitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Bills without a creating organization keep whatever control strategy the conversion
            // gave them.
            if (dynamicObject.getDynamicObject("createorg") != null) {
                dynamicObject.set("ctrlstrategy", bdCtrlStrgyBatch.get(dynamicObject.getDynamicObject("createorg").getString("id")));
            }
        }
    }
}
