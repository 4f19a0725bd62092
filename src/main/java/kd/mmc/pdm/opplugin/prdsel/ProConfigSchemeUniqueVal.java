/*
 * Checks that a configuration scheme's material has no other enabled scheme for its creating
 * organization. validate passes each entity to uniqueValidate. That method returns early when the
 * entity already has validation errors, when a save or submit targets a stored record, or when
 * masterid is empty; otherwise it queries pdm_proconfigscheme and adds a message if a match
 * exists.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ProConfigSchemeUniqueVal extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject obj = data.getDataEntity();

			//验证同一组织下，同一物料只能有一个可用配置方案。
			uniqueValidate(data,obj);
		}
	}

	public void uniqueValidate(ExtendedDataEntity data,DynamicObject obj){
		String op = this.getOperateKey();
		// Skips the database query when earlier validators have already reported errors for this entity.
		List<ValidateResult> validateResult = this.getValidateContext().getValidateResults().getValidateErrors();
		// Errors are matched by data entity index, so errors on other entities in the same batch
		// do not stop this one from being checked.
		if(validateResult.stream().anyMatch(r -> r.getAllErrorInfo().stream()
				.anyMatch(info -> info.getDataEntityIndex() == data.getDataEntityIndex()))){
			return;
		}
		String objpkId = obj.getPkValue().toString();
		// Save and submit check only new records, whose pk text is 0; other operations, such as
		// audit, check stored records too.
		if(("save".equals(op) || "submit".equals(op)) && !"0".equals(objpkId)){
			return;
		}


		DynamicObject createOrg = obj.getDynamicObject("createorg");
		// createorg is dereferenced without a null check; a scheme with no masterid has no material to clash with.
		String orgName = createOrg.getString("name");
		DynamicObject matObj = obj.getDynamicObject("masterid");
		if(matObj == null){
			return;
		}
		String matName = matObj.getString("name");
		//验证同一物料在同一组织下，是否存在可用配置方案
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", createOrg.getLong("id"));
		QFilter matFilter = new QFilter("masterid","=",matObj.getLong("id"));

		QFilter[] filters = {filter,matFilter};
		// On audit only schemes with status C count; on every operation a match must also have
		// enable 1.
		if("audit".equals(op)){
			QFilter status = new QFilter("status","=","C");
			filters = ArrayUtils.add(filters,status);
		}
		QFilter enable = new QFilter("enable","=","1");
		filters = ArrayUtils.add(filters,enable);

		boolean isExistConfigScheme = QueryServiceHelper.exists("pdm_proconfigscheme",filters);

		if(isExistConfigScheme){
			String context = String.format(
                    ResManager.loadKDString("保存失败：组织：[%1$s],物料：[%2$s]已经存在可用的配置方案。", "ProConfigSchemeUniqueVal_0", "mmc-pdm-opplugin"),
                    orgName,matName);
			addMessage(data, context);
		}

	}
}
