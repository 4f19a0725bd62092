/*
 * Blocks saving a product configuration when a feature that needs a value has none chosen. The
 * feature rows edited on the client arrive as a JSON string in the operation option "featureRows".
 * That string is parsed into feature-definition objects and indexed by definition id. Each feature
 * entry of the entity is then checked against its parsed row, or against the definition's own
 * isvaluemust flag when no row was sent. Validation stops at the first failing feature.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;

import net.sf.json.JSONArray;

public class ProductConfigureSaveOpVal extends AbstractValidator{
	@Override
	public void validate() {
		// Only the first entity is validated; any others in dataEntities are not read.
		ExtendedDataEntity extendedDataEntity = dataEntities[0];
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObjectCollection featureEntityColls = dataEntity.getDynamicObjectCollection("entryentity");
		if(featureEntityColls.isEmpty()){
			this.addErrorMessage( extendedDataEntity,
					ResManager.loadKDString("特征列表中数据为空，请检查配置方案中是否配置了特征信息。",
							"ProductConfigureSaveOpVal_0", "mmc-pdm-opplugin", new Object[0]));
			return;
		}
		OperateOption option = this.getOption();
		// Without the variable, an empty array text is used, so no entry finds client data and
		// only the definitions' isvaluemust flags apply.
		String featureRows = option.containsVariable("featureRows") ? option.getVariableValue("featureRows") : "[]";
		JSONArray array=new JSONArray();
		array.add(featureRows);
		
		Map classMap=new HashMap();
		// classMap makes json-lib build the elements of featureValues as FeatureValueObj rather
		// than generic maps.
		classMap.put("featureValues", FeatureValueObj.class);
		List<List<ProdConfigureFeatureDefAndValObj>> defAndValObjs = JSONArray.toList(array, ProdConfigureFeatureDefAndValObj.class, classMap);
		// The string added above is expected to come back as the first element, holding the parsed
		// list of feature rows.
		List<ProdConfigureFeatureDefAndValObj> list = (ArrayList<ProdConfigureFeatureDefAndValObj>)defAndValObjs.get(0);
		Map<String, ProdConfigureFeatureDefAndValObj> map = new HashMap<>(list.size());
		for (ProdConfigureFeatureDefAndValObj prodConfigureFeatureDefAndValObj : list) {
			// The key is the definition id as a string, matching pkValue.toString() below; a
			// repeated id keeps the last row.
			map.put(prodConfigureFeatureDefAndValObj.getFeatureDefId(), prodConfigureFeatureDefAndValObj);
		}
		for (DynamicObject featureEntityColl : featureEntityColls) {
			boolean isEmpty = true;
			DynamicObject featureDef = featureEntityColl.getDynamicObject("featureid");
			if(featureDef==null){
				continue;
			}
			Object pkValue = featureDef.getPkValue();//特征ID
			boolean isvaluemust = featureDef.getBoolean("isvaluemust");//特征定义是否强制填写特征值
			// pkValue is converted with toString so it matches the string keys built from the
			// JSON.
			ProdConfigureFeatureDefAndValObj prodConfigureFeatureDefAndValObj = map.get(pkValue.toString());
			if(null!=prodConfigureFeatureDefAndValObj){
				//如果有值，说明用户对此特征定义值进行了处理
				boolean featureIsValueMust = prodConfigureFeatureDefAndValObj.getFeatureIsValueMust();
				//若特征值为必填，则必须选择了特征值
				List<FeatureValueObj> featureValues = prodConfigureFeatureDefAndValObj.getFeatureValues();
				String featureDefNumber = prodConfigureFeatureDefAndValObj.getFeatureDefNumber();
				//特征值集合遍历，若出现isChoose勾选状态，就说明保存了值
				for(FeatureValueObj featureValueObj : featureValues){
					if(featureValueObj.getFeatureValueChoose()){
						isEmpty=false;
						break;
					}
				}
				// Here the must-fill flag sent with the row decides, not the definition's
				// isvaluemust; a row with an empty featureValues list also counts as empty.
				if(featureIsValueMust && isEmpty){
					this.addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("特征定义“%1$s”需要选择特征值才能提交，如提交无需选择特征值，请修改该特征定义。", "ProductConfigureSaveOpVal_1",
									"mmc-pdm-opplugin", new Object[0]), featureDefNumber));
					return;
				}
			}else{
				//如果为空，则表示用户没有对此值进行处理，按特征定义的必填设置校验
				if (isvaluemust) {
					String featureDefNumber = featureDef.getString("number");
					this.addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("特征定义“%1$s”需要选择特征值才能提交，如提交无需选择特征值，请修改该特征定义。", "ProductConfigureSaveOpVal_1",
									"mmc-pdm-opplugin", new Object[0]), featureDefNumber));
					// Like the return above, this leaves at most one error message per validation.
					break;
				}
			}
		}
	}

}
