/*
 * Validates each configuration list before an order BOM is generated from it. A list needs a
 * production organization and must pass the status and enable check. Its tree rows must also not
 * reference a BOM that still exists in pdm_mftbom. References to BOMs that no longer exist are
 * cleared on the rows and the entity is saved immediately, during validation.
 */
package kd.mmc.pdm.opplugin.prdsel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成订单BOM校验器
 */
public class ProductConfigureSaveToBOMOrderOpVal extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObject orgfield = dataEntity.getDynamicObject("prodorgid");
			// An org that is missing or has primary key 0 counts as unset, and the entity is
			// skipped without the other checks.
			if (null == orgfield || ((Long)orgfield.getPkValue()).longValue() == 0){
					addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("生成订单BOM须填写生产组织。",
									"ProductConfigureSaveToBOMOrderOpVal_0", "mmc-pdm-opplugin", new Object[0]));
					continue;
			}
			if (getStatusFromConfigureList(dataEntity)) {
				boolean modify = whenBOMOrderIsCreated(dataEntity, extendedDataEntity);
				if(modify){
					// The save happens inside validate, so cleared BOM references are persisted
					// before the operation itself runs.
					SaveServiceHelper.save(new DynamicObject[] { dataEntity });
				}
			} else {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("审核可用状态的才可生成订单BOM。",
								"ProductConfigureSaveToBOMOrderOpVal_1", "mmc-pdm-opplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * 验证用户能不能生成订单BOM
	 * 只有已审核且可用状态的配置清单才能生成订单BOM
	 * @param dataEntity
	 * @return 是否允许生成订单BOM
	 */
	private boolean getStatusFromConfigureList(DynamicObject dataEntity) {
		Object status = dataEntity.get("status");
		Object enable = dataEntity.get("enable");
		// A null status or enable value passes; otherwise status must be "C" and enable must be
		// "1".
		boolean statusFlag = (null==status) || (StringUtils.equals("C", status.toString()));
		boolean enableFlag = (null==enable) || (StringUtils.equals("1", enable.toString()));
		return statusFlag && enableFlag;
	}

	/**
	 * 验证配置清单内是否生成过订单BOM，如果生成过，提示不允许重复生成，否则可以生成
	 * @param dataEntity
	 * @param extendedDataEntity
	 * @return 分录数据是否被修改
	 */
	private boolean whenBOMOrderIsCreated(DynamicObject dataEntity, ExtendedDataEntity extendedDataEntity) {
		boolean modify = false;
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			Object object = dynamicObject.get("bomid");
			// A null or "0" bomid means the row has no BOM reference, so it is left alone.
			if (null == object || (StringUtils.equals("0", object.toString()))) {

			} else {
				//判断分录引用的BOM是否仍然存在
				QFilter filter = new QFilter("id", "=", Long.parseLong(object.toString()));
				boolean exists = QueryServiceHelper.exists("pdm_mftbom", new QFilter[] { filter });
				//如果存在，提示不允许重复生成
				if(exists){
					// The BOM number is fetched only for the message; exists above already
					// confirmed a record matches the filter.
					DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "number", new QFilter[] { filter });
					Object number = bom.get("number");
					addErrorMessage(extendedDataEntity, String.format(
							ResManager.loadKDString("配置清单已经生成过订单BOM【%1$s】,不允许重复生成。",

									"ProductConfigureSaveToBOMOrderOpVal_4", "mmc-pdm-opplugin", new Object[0]),
							number));
					// This returns on the first BOM that still exists, but modify keeps any clears
					// made on earlier rows, so the caller still saves those.
					return modify;
				}else{
					//如果不存在，清空分录中的BOM引用
					dynamicObject.set("bomid", 0);
					dynamicObject.set("bomentryid", 0);
					modify = true;
				}
			}
		}
		return modify;
	}
}
