/*
 * Rejects save and submit of records whose number equals one of a fixed set of reserved codes. Any
 * other operation key passes without checks. A record with no number is skipped.
 */
package kd.mmc.pdm.opplugin.basedata;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PDMInteralProcedureValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Only save and submit are checked, so other keys such as audit never raise this error,
		// even for a reserved number.
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			for (int i = 0; i < dataEntities.length; i++) {
				checkData(dataEntities[i]);
			}
		}
	}
	
	/**
	 * 保存、提交时判断编码是否为预置编码
	 * @param dataEntity
	 */
	private void checkData(ExtendedDataEntity dataEntity){
		if (dataEntity.getValue("number")!=null) {
    		ArrayList<String> numberList = new ArrayList<String>();
    		numberList.add("110");
    		numberList.add("120");
    		numberList.add("130");
    		numberList.add("140");
    		numberList.add("150");
    		numberList.add("160");
    		numberList.add("170");
    		numberList.add("180");
    		
    		String number = dataEntity.getValue("number").toString();
    		
    		// This is an exact string match on the toString value with no trimming, so "110" is
    		// rejected but "0110" or "110 " passes.
    		if (numberList.contains(number)) {
    			String tipNotification = String.format(ResManager.loadKDString("编码:%s为预置编码,不允许手工录入!", "PDMInteralProcedureEdit_0",
                        "mmc-pdm-formplugin", new Object[0]), number);
    			this.addErrorMessage(dataEntity, tipNotification);
			}
    	}
	}
	
}
