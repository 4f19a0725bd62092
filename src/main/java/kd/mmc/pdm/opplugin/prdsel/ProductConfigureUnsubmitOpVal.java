/*
 * Prevents undoing a configuration list whose tree rows reference an order BOM that still exists
 * in pdm_mftbom. All bomid values of a list are gathered and checked with a single exists query. A
 * message is added for each entity that has such a BOM.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置清单撤销校验器
 */
public class ProductConfigureUnsubmitOpVal extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (isExistBom(dataEntity)) {
                addMessage(extendedDataEntity,
                        ResManager.loadKDString("已经生成订单BOM的配置清单不允许撤销。",
                                "ProductConfigureUnsubmitOpVal_0", "mmc-pdm-opplugin", new Object[0]));
            }
        }
    }


    /**
     * 校验是否已经存在订单BOM
     * @param dataEntity 配置清单
     * @return boolean
     */
    public boolean isExistBom(DynamicObject dataEntity) {
        // 存放所有BOMId
        Set<Long> bomIdSet = new HashSet<>();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long bomId = dynamicObject.getLong("bomid");
            // The set merges repeated BOM ids, so one "in" filter covers every row in a single
            // query.
            bomIdSet.add(bomId);
        }

        QFilter filter =  new QFilter("id", "in", bomIdSet);

        // 校验是否存在订单BOM
        boolean exists = QueryServiceHelper.exists("pdm_mftbom", new QFilter[] { filter });

        // 存在则不允许撤销
        if (exists) {
            // True as soon as any collected id matches a pdm_mftbom record; which row matched is
            // not tracked.
            return true;
        }
        return false;
    }
}
