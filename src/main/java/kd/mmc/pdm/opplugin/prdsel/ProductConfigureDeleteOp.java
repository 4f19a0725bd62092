/*
 * Operation plugin that blocks deleting product configurations whose master configuration code is
 * referenced elsewhere. onPreparePropertys adds masterconfigcode and number to the loaded fields,
 * and beginOperationTransaction reads them for each entity on the delete operation. Entities whose
 * code checkConfigCodeReference finds referenced by an entity other than pdm_productconfigure get
 * an error from buildErrMessage and are dropped from the entities passed on, while the rest go on
 * to be deleted.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class ProductConfigureDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the two fields read in beginOperationTransaction to those loaded for the operation.
		e.getFieldKeys().add("masterconfigcode");
		e.getFieldKeys().add("number");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
        // Other operation keys leave the entities unchanged.
        if ("delete".equals(operationKey)) {
        	// 删除操作
        	DynamicObject[] dataEntities = e.getDataEntities();
        	List<DynamicObject> deleteDataEntities = new ArrayList<>(4);
        	for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                DynamicObject configCodeDO = dataEntity.getDynamicObject("masterconfigcode");
                // Entities without a configuration code have nothing to check and are deleted.
                if(configCodeDO == null){
                	deleteDataEntities.add(dataEntity);
                	continue;
                }
                boolean isReferenced = checkConfigCodeReference(configCodeDO);
                if (isReferenced) {
                	String productConfigNumber=dataEntity.getString("number");
                	String configCodeNumber=configCodeDO.getString("number");
                	String errorMsg = String.format(ResManager.loadKDString("产品配置清单[%1$s]的配置号[%2$s]已被其他单据引用，不允许删除。",
                			"ProductConfigureDeleteOp_0", "mmc-pdm-formplugin"),productConfigNumber,configCodeNumber);
        			// The error carries index i in the original entity array, not in the filtered
        			// list.
        			this.getOperationResult().addErrorInfo(buildErrMessage(dataEntity, i, "", errorMsg));
                }else{
                	deleteDataEntities.add(dataEntity);
                }
        	}
        	// Only the kept entities go on to be deleted; if every entity is referenced, the array
        	// is empty.
        	e.setDataEntities(deleteDataEntities.toArray(new DynamicObject[deleteDataEntities.size()]));
        }
	}
	/**
	 * Description: 检查配置号的引用情况
	 * @param configCodeDO 配置号
	 * @return 是否被产品配置清单以外的单据引用
	 */
	private boolean checkConfigCodeReference(DynamicObject configCodeDO) {
		boolean isExistReference = false;
    	Long configCodePK = 0l;
		if(configCodeDO == null){
        	return isExistReference;
        }
		configCodePK = configCodeDO.getLong("id");
		// A null code or a non-positive id is treated as not referenced.
		if(configCodePK <= 0l){
        	return isExistReference;
        }
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // getAllRefs lists every reference to the code; references from pdm_productconfigure are
        // ignored, and the first reference from any other entity ends the search with true.
        List<BaseDataRefenceKey> refrenceResult = checker.getAllRefs((BasedataEntityType)configCodeDO.getDataEntityType(), configCodePK);
        if (refrenceResult.size() > 0) {
            for (BaseDataRefenceKey refenceKey : refrenceResult) {
                if (!"pdm_productconfigure".equals(refenceKey.getRefEntityKey())) {
                    isExistReference = true;
                    return isExistReference;
                }
            }
        }
		return isExistReference;
	}
	private ValidationErrorInfo buildErrMessage(DynamicObject obj, int dataIndex, String erroCode,String msg) {
        Object pkId = obj.getPkValue();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String errCodeMsg = "delete_error";

        // The caller here passes an empty code, so delete_error is used.
        if (StringUtils.isNotEmpty(erroCode)) {
            errCodeMsg = erroCode;
        }
        // The error is keyed to the product configuration's pk and index, with a fixed row index of 0.
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errCodeMsg, "delete_productconfigure", msg, errorLevel);
    }
}
