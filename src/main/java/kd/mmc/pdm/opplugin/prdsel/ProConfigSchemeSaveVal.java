/*
 * Validates configuration schemes on save and adjusts them in place. validate walks each entity
 * and rejects configtype 1 paired with bomopentype 1. It clears entryentity when the material's
 * configproperties is 1, and copies masterid into materielnum when their ids differ. Before that,
 * checkFeatureType checks the featureinfo rows for duplicate feature types and for type codes that
 * do not fit the material, then passes each row to checkFeatureValueType, which checks
 * subentryentity values for multiple values, length, number pattern and precision. A map of
 * feature definitions keyed by id text is shared across all featureinfo rows of one entity.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 配置方案保存时的校验规则
 */
public class ProConfigSchemeSaveVal extends AbstractValidator {

    //不允许负数的数字正则表达式
    private static String REGEX = "^(\\+)?\\d+(\\.\\d+)?$";
    //允许负数的数字正则表达式
    private static  String LOSS_REGEX = "^(-?\\d+)(\\.\\d+)?$";

    /**
     * Messages are collected per entity, and the entity itself is also modified here: entryentity
     * and materielnum are set whether or not any message was added.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject obj = data.getDataEntity();
            String configtype = obj.getString("configtype");//配置方式
            String bomopentype = obj.getString("bomopentype");

            DynamicObject masterIdDO = obj.getDynamicObject("masterid");
            DynamicObjectCollection FeatureTypeInfoDOC = obj.getDynamicObjectCollection("featureinfo");//特征类信息

            //检查特征类信息
            checkFeatureType(data,masterIdDO,FeatureTypeInfoDOC,configtype);

            if(StringUtils.equals("1",configtype) && StringUtils.equals("1",bomopentype)){
                addMessage(data, ResManager.loadKDString("配置方式等于组件时，不可选择不展开",
                        "ProConfigSchemeSaveVal_0", "mmc-pdm-opplugin"));
            }

            //物料配置属性为1时，清空分录
            if(masterIdDO != null && "1".equals(masterIdDO.getString("configproperties"))){
                // With no masterid there is no configproperties, so entryentity is kept.
                obj.set("entryentity",null);
            }

            //更新物料编码
            DynamicObject matNumDO = obj.getDynamicObject("materielnum");
            // A missing materielnum or masterid counts as id 0, so when both are missing nothing
            // is set, and when only masterid is missing materielnum is set to null; e.g.
            // materielnum id 100 and masterid id 200 replace materielnum with masterid.
            long matNumPk = matNumDO != null ? matNumDO.getLong("id") : 0l;
            long materialPK = masterIdDO != null ? masterIdDO.getLong("id") : 0l;
            if(materialPK != matNumPk){
                obj.set("materielnum",masterIdDO);
            }

        }
    }

     /**
      * Returns at the first duplicate or type mismatch, so once a message is added the later
      * featureinfo rows of this entity are not checked.
      */
     private void checkFeatureType(ExtendedDataEntity data, DynamicObject masterIdDO, DynamicObjectCollection FeatureTypeInfoDOC, String configType) {
        if (masterIdDO == null || FeatureTypeInfoDOC == null) {
            return;
        }
        String configProperties = masterIdDO.getString("configproperties");

        if (StringUtils.equals("1", configType)) {
            //配置方式=组件时，不需要检查
            return;
        }

        // Filled by checkFeatureValueType and kept across rows, so a definition named on one
        // feature type's rows can be found by its id text from rows of later feature types.
        Map<String,DynamicObject> featureDefs = new HashMap<>(4);
        // Maps a feature type id to the seq of the row that first used it; e.g. the same type at
        // seq 2 and then seq 5 reports rows 2 and 5.
        Map<Long, Integer> featureTypePks = new HashMap<>(8);

        for (int i = 0; i < FeatureTypeInfoDOC.size(); i++) {
            DynamicObject featureTypeInfoDO = FeatureTypeInfoDOC.get(i);
            if (featureTypeInfoDO == null) {
                continue;
            }
            DynamicObject featureTypeDO = featureTypeInfoDO.getDynamicObject("featuretype");
            int seq = featureTypeInfoDO.getInt("seq");
            if(featureTypeDO == null){
                continue;
            }

            String featureTypeNumber = featureTypeDO.getString("number");

            long fTypeDOPk = featureTypeDO.getLong("id");
            if (featureTypePks.containsKey(fTypeDOPk)) {
                int row = featureTypePks.get(fTypeDOPk);

                addMessage(data,String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行特征类[%3$s]存在重复，请修改。", "ProConfigSchemeSaveVal_13", "mmc-pdm-opplugin"),
                        row,seq,featureTypeNumber));
                return;
            }else {
                featureTypePks.put(fTypeDOPk, seq);
            }

            String type = featureTypeDO.getString("type");
            // When configproperties is set to something other than 1, type A is rejected; when it
            // is empty or 1, type B is rejected instead; other type codes pass both branches.
            if(! StringUtils.equals("1", configProperties) && !StringUtils.isEmpty(configProperties)){
                if (StringUtils.equals("A", type)) {
                    addMessage(data,ResManager.loadKDString("“类类型”为选项类的特征类只允许分配给配置属性为空的物料",
                            "ProConfigSchemeSaveVal_6", "mmc-pdm-opplugin"));
                    return;
                }
            }else if(StringUtils.equals("B", type)){
                addMessage(data,ResManager.loadKDString("“类类型”为配置类的特征类只允许分配给配置属性为配置件和特征件的物料。",
                        "ProConfigSchemeSaveVal_5", "mmc-pdm-opplugin"));
                return;
            }

            checkFeatureValueType(data, featureTypeInfoDO,featureDefs,featureTypeNumber);

        }
    }

    /**
     * Checks one feature type's subentryentity rows; featureDefVals groups values per feature key
     * only within this feature type, while featureDefSet flags a definition id named directly on
     * two rows.
     */
    private void checkFeatureValueType(ExtendedDataEntity data, DynamicObject featureTypeInfoDO, Map<String, DynamicObject> featureDefs, String featureTypeNumber) {
        DynamicObjectCollection featureDefInfos = featureTypeInfoDO.getDynamicObjectCollection("subentryentity");
        Map<String,Set<String>> featureDefVals = new HashMap<>();
        Set<Long> featureDefSet = new HashSet<>(8);
        for(int i = 0 ; i < featureDefInfos.size() ; i++){
            DynamicObject featureDefRow = featureDefInfos.get(i);
            DynamicObject featureDef = featureDefRow.getDynamicObject("featureid");
            String featureNumberid = featureDefRow.getString("featurenumberid");
            // row is the 1-based position in the sub-entry list, unlike the seq used by
            // checkFeatureType.
            int row = i+1;
            if(featureDef != null){
                //记录特征定义，供后续未带特征定义的行按编号取用
                long featurePk = featureDef.getLong("id");
                // The key becomes the definition's id as text, replacing the row's
                // featurenumberid, so rows without featureid must carry that same id text to be
                // matched later.
                featureNumberid = featurePk+"";

                featureDefs.put(featureNumberid,featureDef);

                // A second row naming the same definition directly is reported and skipped, so its
                // value takes no part in the checks below.
                if(!featureDefSet.add(featurePk)){
                    addMessage(data,String.format(
                            ResManager.loadKDString("特征类[%1$s]的特征列表中特征定义[%3$s]已存在，请修改。", "ProConfigSchemeSaveVal_14", "mmc-pdm-opplugin"),
                            featureTypeNumber,row,featureDef.getString("number")));
                    continue;
                }
            }else {
                // Rows without featureid fall back to a definition recorded earlier under
                // featurenumberid; rows that find none are skipped.
                featureDef = featureDefs.get(featureNumberid);

            }

            if(featureDef == null){
                continue;
            }

            String featureType = featureDef.getString("featuretype");
            boolean isAllowmulValue = featureDef.getBoolean("isallowmulvalue");
            boolean isAllownegative = featureDef.getBoolean("isallownegative");
            int len = featureDef.getInt("length");
            int precision = featureDef.getInt("precision");
            String featureValue = featureDefRow.getString("featurevalue");
            String featureValueName = featureDefRow.getString("featurevaluename");
            String featureNumber = featureDef.getString("number");
            // Only non-empty values are added to this set, so an earlier row with an empty value
            // does not trigger the multi-value error.
            Set<String> featureValSet = featureDefVals.getOrDefault(featureNumberid,new HashSet<>(2));

            // E.g. two rows for a single-value definition with values 10 and 20: the first records
            // 10, the second finds one value already recorded and gets the error.
            if(!isAllowmulValue && featureValSet.size() > 0){
                addErrorMessage(data,String.format(
                        ResManager.loadKDString("特征类[%1$s]下的特征列表第%2$s行，特征定义[%3$s]的[特征值]不允许多值，请输入正确的[特征值]。", "ProConfigSchemeSaveVal_7", "mmc-pdm-formplugin"),
                        featureTypeNumber,row,featureNumber));
                continue;
            }
            if(StringUtils.isNotEmpty(featureValue)){
                featureValSet.add(featureValue);
            }
            featureDefVals.put(featureNumberid,featureValSet);
            if("A".equals(featureType)){
                if(!StringUtils.isEmpty(featureValue)){
                    // Length is compared as the count of Java chars in the value text.
                    if(featureValue.length() > len){
                        addErrorMessage(data,String.format(
                                ResManager.loadKDString("特征类[%1$s]下的特征列表第%2$s行，特征定义[%3$s]的[特征值类型]为字符时，[特征值]长度不能为超过%4$s。", "ProConfigSchemeSaveVal_8", "mmc-pdm-formplugin"),
                                featureTypeNumber,row,featureNumber,len));
                    }
                }
            }else if("B".equals(featureType)){

                if(!StringUtils.isEmpty(featureValueName)){
                    addErrorMessage(data,String.format(
                            ResManager.loadKDString("特征类[%1$s]下的特征列表第%2$s行，特征定义[%3$s]的[特征值类型]为数值时，[特征值名称]不允许录入。", "ProConfigSchemeSaveVal_9", "mmc-pdm-formplugin"),
                            featureTypeNumber,row,featureNumber));
                }else if(!StringUtils.isEmpty(featureValue)){
                    // REGEX accepts an optional plus sign, digits and an optional fraction, while
                    // LOSS_REGEX accepts an optional minus sign instead; so with negatives allowed
                    // a leading plus fails, and in both cases a value like .5 with no integer
                    // digits fails.
                    if(isAllownegative && !Pattern.matches(LOSS_REGEX, featureValue)){
                        addErrorMessage(data,String.format(
                                ResManager.loadKDString("特征类[%1$s]下的特征列表第%2$s行，特征定义[%3$s]的[特征值类型]为数值且允许为负数、精度为%4$s，请输入正确的[特征值]。", "ProConfigSchemeSaveVal_10", "mmc-pdm-formplugin"),
                                featureTypeNumber,row,featureNumber,precision));
                    }else if(!isAllownegative && !Pattern.matches(REGEX, featureValue)){
                        addErrorMessage(data,String.format(
                                ResManager.loadKDString("特征类[%1$s]下的特征列表第%2$s行，特征定义[%3$s]的[特征值类型]为数值且不允许为负数、精度为%4$s，请输入正确的[特征值]。", "ProConfigSchemeSaveVal_11", "mmc-pdm-formplugin"),
                                featureTypeNumber,row,featureNumber,precision));
                    }else {
                        // sub is the text after the first dot; indexOf is above 0 for any matched
                        // value with a dot, since both patterns need a digit before it.
                        String sub = featureValue.indexOf(".")>0 ? featureValue.substring(featureValue.indexOf(".")+1,featureValue.length()) : "";
                        if(StringUtils.isNotEmpty(sub) && sub.length() > precision){
                            addErrorMessage(data,String.format(
                                    ResManager.loadKDString("特征类[%1$s]下的特征列表第%2$s行，特征定义[%3$s]的[特征值类型]为数值且精度为%4$s，[特征值]精度有误，请输入正确的[特征值]。", "ProConfigSchemeSaveVal_12", "mmc-pdm-formplugin"),
                                    featureTypeNumber,row,featureNumber,precision));
                        }else if((StringUtils.isEmpty(sub) && precision > 0)
                                || (StringUtils.isNotEmpty(sub) && sub.length() < precision)){
                            // Values with fewer decimals than precision are widened, e.g. 3.5 with
                            // precision 2 becomes 3.50 and 7 with precision 3 becomes 7.000;
                            // setScale needs no rounding mode because the scale only grows here,
                            // and the row's featurevalue is replaced by the BigDecimal.
                            BigDecimal value = new BigDecimal(featureValue);
                            BigDecimal scaleValue = value.setScale(precision);
                            featureDefRow.set("featurevalue",scaleValue);
                        }
                    }
                }
            }

        }
    }
}
