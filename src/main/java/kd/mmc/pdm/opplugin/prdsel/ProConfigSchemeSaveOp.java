/*
 * Before the save transaction, fills in each configuration scheme's feature subentries so that
 * every feature defined for a row's feature type has a row. getFeatureTypeDefInfos gathers the
 * feature type ids across all schemes and reads their features in one query into a
 * type-to-features map. suppleFeatureDefInfo then appends a subentry for each mapped feature the
 * row does not yet have. Schemes without featureinfo and rows without a feature type are skipped.
 * Two validators are also registered for the operation.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 配置方案保存操作插件
 **/
public class ProConfigSchemeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Entity key of the feature type records that are read to build the type-to-features map.
     */
    private static final String MPDM_FEATURE_TYPE = "mpdm_featuretype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bomopentype");
        e.getFieldKeys().add("configtype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("configtype");
        e.getFieldKeys().add("featureinfo");
        e.getFieldKeys().add("featureinfo.featuretype");
        e.getFieldKeys().add("featureinfo.seq");
        e.getFieldKeys().add("subentryentity.id");
        e.getFieldKeys().add("subentryentity.featurenumberid");
        e.getFieldKeys().add("subentryentity.featureid");
        e.getFieldKeys().add("subentryentity.featurevalue");
        e.getFieldKeys().add("subentryentity.featurevaluename");
        e.getFieldKeys().add("subentryentity.featurevalueid");
        e.getFieldKeys().add("subentryentity.seq");
        e.getFieldKeys().add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProConfigSchemeSaveVal());
        e.addValidator(new ProConfigSchemeUniqueVal());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 特征分类分录集合
        Map<Long, List<Long>> featureTypeDefsMap = getFeatureTypeDefInfos(dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            DynamicObjectCollection featureInfos = dataEntity.getDynamicObjectCollection("featureinfo");
            if (featureInfos == null || featureInfos.isEmpty()) {
                continue;
            }
            // 补全特征分类分录明细
            suppleFeatureDefInfo(featureInfos, featureTypeDefsMap);
        }
    }

    /**
     * 补全特征分类分录明细
     * @param featureInfos 待补全数据
     * @param featureTypeDefsMap 特征分类 & 特征集合
     */
    private void suppleFeatureDefInfo(DynamicObjectCollection featureInfos, Map<Long, List<Long>> featureTypeDefsMap) {
        for (int j = 0; j < featureInfos.size(); j ++) {
            DynamicObject featureTypeRow = featureInfos.get(j);
            DynamicObject featureType = featureTypeRow.getDynamicObject("featuretype");
            if (featureType == null) {
                continue;
            }
            // 系统中的特征
            List<Long> featureDefPks = featureTypeDefsMap.getOrDefault(featureType.getLong("id"), new ArrayList<>(0));
            // 界面中已存在的特征
            Set<Long> exsitFeatureDefs = new HashSet<>(8);
            // 补全开始
            DynamicObjectCollection featureVEntry = featureTypeRow.getDynamicObjectCollection("subentryentity");
            for (int i = 0; i < featureVEntry.size(); i++) {
                DynamicObject featureVRow = featureVEntry.get(i);
                DynamicObject featureDef = featureVRow.getDynamicObject("featureid");
                if (featureDef == null) {
                    continue;
                }
                // Features already present are collected so they are not appended a second time.
                exsitFeatureDefs.add(featureDef.getLong("id"));
            }
            for (int i = 0; i < featureDefPks.size(); i++) {
                Long featureDefPk = featureDefPks.get(i);
                if (exsitFeatureDefs.contains(featureDefPk)) {
                    continue;
                }
                // Only featureid and seq are set on the new row, so its value fields stay empty.
                DynamicObject featureVEntity = featureVEntry.addNew();
                int rowCount = featureVEntry.getRowCount();
                featureVEntity.set("featureid", featureDefPk);
                // The count taken after addNew includes the new row. With 3 rows present, the new
                // row gets seq 4.
                featureVEntity.set("seq", rowCount);
            }
        }
    }

    /**
     * 获取特征分类对应的特征集合
     * @param dataEntities 配置方案界面
     * @return 特征分类-特征集合信息
     */
    private Map<Long, List<Long>> getFeatureTypeDefInfos(DynamicObject[] dataEntities) {
        // A set, so a type used by several rows or schemes is queried only once.
        Set<Long> featureTypePks = new HashSet<>(8);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            DynamicObjectCollection featureInfos = dataEntity.getDynamicObjectCollection("featureinfo");
            if (featureInfos == null || featureInfos.isEmpty()) {
                continue;
            }
            for (int j = 0; j < featureInfos.size(); j ++) {
                DynamicObject featureTypeRow = featureInfos.get(j);
                DynamicObject featureType = featureTypeRow.getDynamicObject("featuretype");
                if (featureType == null) {
                    continue;
                }
                featureTypePks.add(featureType.getLong("id"));
            }
        }
        Map<Long, List<Long>> featureTypeDefMap = new HashMap<>(8);
        // With no type ids there is no query, and an empty map is returned.
        if (!featureTypePks.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", featureTypePks);
            // Asking for entryentity fields flattens the result to one row per feature entry, so a
            // type's id repeats across rows.
            DynamicObjectCollection featureTypeInfos = QueryServiceHelper.query(MPDM_FEATURE_TYPE,
                    getFeatureTypeField(),new QFilter[]{ qFilter });
            for (int i = 0; i < featureTypeInfos.size(); i++) {
                DynamicObject featureTypeInfo = featureTypeInfos.get(i);
                long featureTypePk = featureTypeInfo.getLong("id");
                long featurePk = featureTypeInfo.getLong("entryentity.featurenum.id");
                // Rows are grouped by type id. Rows (10, 101) and (10, 102) become 10 → [101,
                // 102].
                List<Long> featureDefs = featureTypeDefMap.getOrDefault(featureTypePk, new ArrayList<>(8));
                featureDefs.add(featurePk);
                featureTypeDefMap.put(featureTypePk, featureDefs);
            }
        }
        return featureTypeDefMap;
    }

    /**
     * 特征分类查询字段
     * @return 字段集合
     */
    public String getFeatureTypeField() {
        // A comma-separated selection. Of these fields, getFeatureTypeDefInfos reads only id and
        // entryentity.featurenum.id.
        StringBuilder featureTypeField = new StringBuilder();
        featureTypeField.append("id,");
        featureTypeField.append("number,");
        featureTypeField.append("name,");
        featureTypeField.append("type,");
        featureTypeField.append("entryentity.id,");
        featureTypeField.append("entryentity.featurenum.id,");
        featureTypeField.append("entryentity.featurenum.number,");
        featureTypeField.append("entryentity.featurenum.name");
        return featureTypeField.toString();
    }
}
