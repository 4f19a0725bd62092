/*
 * Rejects saving a change type that is still used by an unaudited change bill. On "save" only,
 * each existing type is checked for any pdm_bom_eco bill in status A or B with an entry whose
 * ecotype is this type. Each match adds an error quoting the type's number.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变更类型单据界面对应的保存验证器
 */
public class EcoTypeValidator extends AbstractValidator {
    @Override
    public void validate()
    {
        String operate = getOperateKey();
        final List<String> statusList = Arrays.asList("A", "B");

        if ("save".equals(operate))
        {
            ExtendedDataEntity[] objs=this.getDataEntities();
            for (ExtendedDataEntity obj : objs)
            {
                DynamicObject objDataEntity = obj.getDataEntity();
                String number = objDataEntity.getString("number"); // 获取编码
                Object pkValue = objDataEntity.getPkValue(); // 获取主键
                // A key of 0L marks a record not yet saved, which no bill can reference, so the
                // query is skipped.
                if (!Objects.equals(pkValue, 0L))
                {
                    // 判断是否有被引用
                    QFilter qFilter = new QFilter("billstatus", "in", statusList);
                    qFilter.and(new QFilter("pentry.ecotype", "=", pkValue));
                    // The query is true if any bill matches both the status filter and the entry
                    // filter.
                    boolean exists = QueryServiceHelper.exists("pdm_bom_eco", new QFilter[]{qFilter});
                    if (exists)
                    {
                        addErrorMessage(obj, String.format(ResManager.loadKDString("%s：被未审核的工程变更单引用，不允许修改。", "EcoTypeValidator_0", "mmc-pdm-opplugin", new Object[0]), number));
                    }
                }
            }
        }
    }
}
