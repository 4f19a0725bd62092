/*
 * Saves a product configuration list by running the feature selections through a configuration
 * engine and storing the generated material tree as a new pdm_productconfigure record. Before the
 * transaction, the plug-in merges the page's feature definitions and values with the values chosen
 * in the featureRows option variable. It then builds a one-row header DataSet, queries the super
 * BOM and passes both to ParseFeatureListToMatListBusiness. The engine rows become tree entries
 * and receive configuration numbers; any earlier record named by the ids variable is deleted and
 * the new one saved in one new transaction. The option variables ids and seqAndPseq carry state
 * between steps: the new record's id is written back to ids, and after the transaction the tree
 * entries' pid values are rewired from the seqAndPseq map.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.io.ExceptionUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.ParseFeatureListToMatListBusiness;
import kd.mmc.pdm.common.constants.ProductConfigureListConst;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;
import kd.mmc.pdm.common.objectbeen.SuperBomEntryNumberObj;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.ConfigNumberGenerateUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

import net.sf.json.JSONArray;

import org.json.simple.JSONObject;

/**
 * 类描述： 产品配置清单 - 保存操作插件
 */
public class ProductConfigureSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Shared logger for expansion traces, copy traces, formula errors and save failures.
	 */
	private static Log logger = LogFactory.getLog(ProductConfigureSaveOp.class.getName());

	/**
	 * Adds ProductConfigureSaveOpVal to the validators of this operation.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ProductConfigureSaveOpVal());
	}

	/**
	 * Runs after the operation's transaction and only for donothing_savefeaturelist. It acts only
	 * when ids and seqAndPseq are both present. saveProductConfig writes the saved record's id
	 * into ids, and seqAndPseq is a JSON map from child entry sequence to parent entry sequence.
	 * Without either variable the saved tree keeps the pid values set when its entries were built.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		OperateOption operateOption = getOption();

		if (StringUtils.equals("donothing_savefeaturelist", operationKey)) {
			boolean containsIds = operateOption.containsVariable("ids");
			boolean containsSeqAndPseq = operateOption.containsVariable("seqAndPseq");

			if (containsIds && containsSeqAndPseq) {
				setFinalDymicObject(operateOption);
			}

		}
	}

	/**
	 * Reloads the saved record and rewrites tree entry pid values from the seqAndPseq map. Three
	 * lookups are built from the tree: seq to primary key, seq to entry, and entryseq to seq. For
	 * a pair such as "1.2" -> "1", the entry whose entryseq is "1.2" is found through its seq. The
	 * parent's seq is found from entryseq "1", and the parent's primary key becomes the child's
	 * pid. If two entries share an entryseq, the later one wins the lookup.
	 */
	private void setFinalDymicObject(OperateOption operateOption) {
		String variableValue = operateOption.getVariableValue("ids");
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(variableValue)),
				"pdm_productconfigure");

		DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("treeentryentity");
		Map<String, Object> seqAndPIdMap = new HashMap<>();
		Map<String, DynamicObject> seqAndTreeMap = new HashMap<>();
		Map<String, String> seqAndEntrySeqMap = new HashMap<>();

		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			String seq = dynamicObject.getString("seq");
			String entryseq = dynamicObject.getString("entryseq");
			seqAndPIdMap.put(seq, dynamicObject.getPkValue());
			seqAndTreeMap.put(seq, dynamicObject);
			seqAndEntrySeqMap.put(entryseq, seq);
		}

		String seqAndPseqString = operateOption.getVariableValue("seqAndPseq");

		// The JSON text is placed in a one-element array and converted with Map as the element
		// class, so element 0 is the decoded child-to-parent map.
		JSONArray array = new JSONArray();
		array.add(seqAndPseqString);
		List<Map<String, String>> seqAndPseqs = JSONArray.toList(array, Map.class);

		Map<String, String> seqAndPseq = seqAndPseqs.get(0);
		Set<Entry<String, String>> entrySet = seqAndPseq.entrySet();

		List<DynamicObject> upList = new ArrayList<>(50);
		for (Entry<String, String> entry : entrySet) {
			String entrySeq = entry.getKey();
			// A child entryseq that is not in the tree finds no entry and is skipped. A parent
			// entryseq that is absent still gives a lookup, which yields a null pid.
			String seq = seqAndEntrySeqMap.get(entrySeq);
			DynamicObject dynamicObject = seqAndTreeMap.get(seq);
			if (null != dynamicObject) {

				String pentrySeq = entry.getValue();
				String pseq = seqAndEntrySeqMap.get(pentrySeq);
				Object pid = seqAndPIdMap.get(pseq);
				dynamicObject.set("pid", pid);
				upList.add(dynamicObject);
			}
		}
		// Only entries that were given a new pid are passed to the update.
		SaveServiceHelper.update(upList.toArray(new DynamicObject[0]));
	}

	/**
	 * 操作执行前, 调用配置匹配引擎, 生成新的物料清单
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// validate returns false for other operation keys, for a record already in status C, for
		// unchanged data when ids is set, for configtype "1", or for no data entities. Only the
		// status C case also cancels the operation; the others just skip the regeneration.
		boolean validate = validate(operationKey, dataEntities, e);
		if (!validate) {
			return;
		}

		// Only the first data entity is used by this hook.
		DynamicObject dataEntity = dataEntities[0];
		if (dataEntity == null)
			return;

		// 合并手动选择的特征值和原本就有的特征值
		DynamicObjectCollection allfeatureVals = dataEntity.getDynamicObjectCollection("featuretreeentryentity");// 页面所有特征值列表
		DynamicObjectCollection allfeatureDefs = dataEntity.getDynamicObjectCollection("entryentity");// 页面所有特征定义列表
		DynamicObjectCollection newfeatureVals = new DynamicObjectCollection(allfeatureVals.getDynamicObjectType(),
				allfeatureVals);// 组合后的所有特征值列表(包括:页面已有的、页面新添的)
		DynamicObjectCollection newfeatureDefs = new DynamicObjectCollection(allfeatureDefs.getDynamicObjectType(),
				allfeatureDefs);// 组合后的所有特征定义
		Map<String, DynamicObjectCollection> newFeatureDefAndValueColls = new HashMap<>();// 新特征定义id对应的特征值集合
		// After this call newfeatureDefs holds a copy of each page definition row. newfeatureVals
		// gains the chosen values from featureRows, and newFeatureDefAndValueColls maps each
		// featureRows definition id to its chosen value rows.
		getNewFeatrueValues(allfeatureVals, newfeatureVals, newFeatureDefAndValueColls, allfeatureDefs, newfeatureDefs);

		// prodorgid is read outside the try block, but its primary key is dereferenced inside it
		// as the engine's base organization argument. A missing organization therefore surfaces as
		// the save-failure message.
		DynamicObject prodOrgObj = dataEntity.getDynamicObject("prodorgid");
		try {
			ParseFeatureListToMatListBusiness parseBusiness = new ParseFeatureListToMatListBusiness(null, new Date(),
					BigDecimal.ONE, -1L, false);
			// A null head row ends the hook with no cancel and no message.
			Row proConfigObj = createHeadDatSet(dataEntity);// 返回产品配置清单表头数据行
			if (proConfigObj == null) {
				return;
			}

			// 参数: 物料清单主键, 物料清单版本
			DynamicObject superBomObj = dataEntity.getDynamicObject("superbom");
			// With no super BOM the id is 0 and the filter becomes id = 0.
			long superBomId = (superBomObj == null) ? 0 : superBomObj.getLong("id");
			QFilter superBomfilter = new QFilter("id", QCP.equals, superBomId);
			// The field list comes from the engine's static
			// getPropertiesWithQuerySuperBom(BigDecimal.ONE), the same quantity that is given to
			// its constructor.
			DataSet superBomDatSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_mftbom",
					ParseFeatureListToMatListBusiness.getPropertiesWithQuerySuperBom(BigDecimal.ONE),
					new QFilter[] { superBomfilter }, null);

			// The plan id is read from the head row built from the page bill, not from a stored
			// record.
			long configPlanId = proConfigObj.getLong("productconfigplan");// 方案Id

			Map<String, List<Map<String, Object>>> featureValMap = createFeatureValList(newFeatureDefAndValueColls);// 特征值集合
			List<Map<String, Object>> featureDefList = createFeatureDef(newfeatureDefs);// 特征定义集合
			// 参数：物料清单字段, 超级BOM, 特征值集合, 特征定义集合, 配置方案Id
			// 规则模型计算配置
			DataSet proConfigDatSet = parseBusiness.parase(proConfigObj, superBomDatSet, featureValMap, featureDefList,
					getOption(), true, configPlanId, prodOrgObj.getPkValue().toString());// 最后一个参数为基准组织
			// The delete of the old record and the save of the new one share a transaction, which a
			// cancel rolls back.
			try (TXHandle tx = TX.requiresNew("kd.mmc.pdm.opplugin.prdsel.ProductConfigureSaveOp.saveProductConfig")) {
				// saveProductConfig reports its failures by cancelling e rather than by throwing.
				// Checking isCancel afterwards is what marks the new transaction for rollback
				// before the handle is closed.
				saveProductConfig(dataEntity, proConfigDatSet, newfeatureDefs, newfeatureVals, e);
				if (e.isCancel()) {
					tx.markRollback();
				}
			}
		} catch (Exception ex) {

			// Any exception from building the head row, the queries, the engine or the save ends
			// here. It is logged, the operation result gets a failure message with the exception
			// text, and the operation is cancelled.
			logger.error(ExceptionUtils.stringifyException(ex));
			// 设置无请求走 提示异常信息
			getOperationResult().setMessage(
					String.format(ResManager.loadKDString("保存失败：%s", "ProductConfigureSaveOp_5", "mmc-fmm-formplugin"),
							ex.getMessage()));
			getOperationResult().setSuccess(false);
			e.setCancel(true);
		}
	}

	/**
	 * Converts the chosen values of each definition id into plain maps for the engine. Each map
	 * carries the definition's id under featuredefno, which is 0 when the row has no definition,
	 * and its number under featureNum, which is then empty. It also carries the raw entryvalue. A
	 * null or empty input gives an empty map.
	 */
	private Map<String, List<Map<String, Object>>> createFeatureValList(
			Map<String, DynamicObjectCollection> newFeatureDefAndValueColls) {
		Map<String, List<Map<String, Object>>> featureValMap = new HashMap<>(8);
		if (newFeatureDefAndValueColls == null || newFeatureDefAndValueColls.isEmpty()) {
			return featureValMap;
		}

		Set<Entry<String, DynamicObjectCollection>> entrySet = newFeatureDefAndValueColls.entrySet();
		for (Entry<String, DynamicObjectCollection> entry : entrySet) {
			String featureDefId = entry.getKey();
			DynamicObjectCollection featureValObjCol = entry.getValue();

			List<Map<String, Object>> featureValList = new ArrayList<>(100);

			for (int i = 0; i < featureValObjCol.size(); i++) {
				Map<String, Object> featureMap = new HashMap<>(64);

				DynamicObject featureValObj = featureValObjCol.get(i);
				DynamicObject feratureDefObj = featureValObj.getDynamicObject("featuredefno");
				long feratureDefId = feratureDefObj == null ? 0 : feratureDefObj.getLong("id");
				String featureNum = feratureDefObj == null ? "" : feratureDefObj.getString("number");
				featureMap.put("featuredefno", feratureDefId);
				featureMap.put("featureNum", featureNum);
				featureMap.put("entryvalue", featureValObj.get("entryvalue"));
				featureMap.put("entryvaluename", "entryvaluename");

				featureValList.add(featureMap);

			}
			featureValMap.put(featureDefId, featureValList);
		}
		return featureValMap;
	}

	/**
	 * Reduces each merged definition row to its featureid object and itemselector value, in row
	 * order. Null or empty input gives an empty list.
	 */
	private List<Map<String, Object>> createFeatureDef(DynamicObjectCollection newfeatureDefs) {
		if (newfeatureDefs == null || newfeatureDefs.isEmpty()) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> featureDefList = new ArrayList<>(newfeatureDefs.size());
		for (int i = 0; i < newfeatureDefs.size(); i++) {
			Map<String, Object> defMap = new HashMap<>(64);
			DynamicObject defObj = newfeatureDefs.get(i);
			defMap.put("featureid", defObj.get("featureid"));
			defMap.put("itemselector", defObj.get("itemselector"));
			featureDefList.add(defMap);
		}
		return featureDefList;
	}

	/**
	 * Builds a one-row DataSet whose columns are the engine's head fields, filled from the bill
	 * passed to the operation rather than from a stored record.
	 */
	private Row createHeadDatSet(DynamicObject obj) {
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();

		String fields = ParseFeatureListToMatListBusiness.getHeadFields();
		// The condition 1 = 2 matches no rows. The query is issued only to obtain the RowMeta for
		// the head fields, and the empty DataSet is closed at once.
		QFilter filter = new QFilter("1", QCP.equals, 2);
		DataSet proConfigDatSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_productconfigure", fields,
				new QFilter[] { filter }, null);

		RowMeta rowMeta = proConfigDatSet.getRowMeta();
		proConfigDatSet.close();
		Algo algo = Algo.create(getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		String[] fieldNames = rowMeta.getFieldNames();
		Object[] objArray = new Object[fieldNames.length];

		// Columns are filled by name: references are reduced to their id and other values are
		// copied. A null value fails every instanceof test and is copied as null by the last
		// branch. Columns with no matching property on the bill stay null.
		for (int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			if (properties.containsKey(fieldName)) {
				Object fieldObj = obj.get(fieldName);
				if (fieldObj instanceof DynamicObject) {
					DynamicObject fieldValue = (DynamicObject) obj.get(fieldName);
					objArray[i] = fieldValue.getLong("id");
				} else if (fieldObj instanceof Long) {
					objArray[i] = obj.get(fieldName) == null ? 0L : obj.get(fieldName);
				} else if (fieldObj instanceof String) {
					objArray[i] = obj.get(fieldName) == null ? "" : obj.get(fieldName);
				} else if (fieldObj instanceof BigDecimal) {
					objArray[i] = obj.get(fieldName) == null ? BigDecimal.ZERO : obj.get(fieldName);
				} else {
					objArray[i] = obj.get(fieldName);
				}
			}
		}
		// The built set holds just this one row, which is returned as the head row.
		builder.append(objArray);
		DataSet proConfigSet = builder.build();

		Row proConfigObj = null;
		if (proConfigSet.hasNext()) {
			proConfigObj = proConfigSet.next();
		}
		return proConfigObj;
	}

	/**
	 * 得到新的特征值集合
	 * 
	 * @param allfeatureVals
	 *            页面所有特征值列表
	 * @param newfeatureVals
	 *            新的特征值列表
	 * @param newFeatureDefAndValueColls
	 *            新特征定义id对应的特征值集合
	 * @param allfeatureDefs
	 *            页面所有特征定义列表
	 * @param newfeatureDefs
	 *            新的特征定义列表
	 */
	private void getNewFeatrueValues(DynamicObjectCollection allfeatureVals, DynamicObjectCollection newfeatureVals,
			Map<String, DynamicObjectCollection> newFeatureDefAndValueColls, DynamicObjectCollection allfeatureDefs,
			DynamicObjectCollection newfeatureDefs) {

		// Every page definition row is copied into newfeatureDefs, including rows without a
		// featureid. Only rows with one enter the id lookup, keyed by the definition's primary key
		// as text.
		Map<String, DynamicObject> allfeatureDefIdAndObj = new HashMap<>();
		for (DynamicObject dynamicObject : allfeatureDefs) {
			setProConfigureFeatureEntry(allfeatureDefs, newfeatureDefs, dynamicObject);
			DynamicObject object = dynamicObject.getDynamicObject("featureid");
			if (object == null) {
				continue;
			}
			allfeatureDefIdAndObj.put(object.getPkValue().toString(), object);
		}
		DynamicObjectType featureEntryEntityType = allfeatureVals.getDynamicObjectType();
		// Without featureRows no chosen values are added and newFeatureDefAndValueColls stays
		// empty, so the engine receives an empty value map.
		if (!getOption().containsVariable("featureRows")) {
			return;
		}

		// featureRows is JSON for a list of definitions with their values. classMap tells the
		// converter to build FeatureValueObj for the nested featureValues list, and wrapping the
		// text in a one-element array makes element 0 that list.
		String featureRows = getOption().getVariableValue("featureRows");
		JSONArray array = new JSONArray();
		array.add(featureRows);
		Map<String, Object> classMap = new HashMap<>();
		classMap.put("featureValues", FeatureValueObj.class);
		List<List<ProdConfigureFeatureDefAndValObj>> defAndValObjs = JSONArray.toList(array,
				ProdConfigureFeatureDefAndValObj.class, classMap);
		List<ProdConfigureFeatureDefAndValObj> list = defAndValObjs.get(0);

		for (ProdConfigureFeatureDefAndValObj prodConfigureFeatureDefAndValObj : list) {

			// A definition id from featureRows that is not on the page gives a null featureDef,
			// and its value rows are created without a definition.
			String featureDefId = prodConfigureFeatureDefAndValObj.getFeatureDefId();
			DynamicObject featureDef = allfeatureDefIdAndObj.get(featureDefId);
			List<FeatureValueObj> featureValues = prodConfigureFeatureDefAndValObj.getFeatureValues();
			DynamicObjectCollection featureValColls = new DynamicObjectCollection();
			for (FeatureValueObj featureValueObj : featureValues) {
				setFeatureValColls(allfeatureVals, featureEntryEntityType, featureDef, featureValColls, featureValueObj,
						newfeatureDefs, null);
			}
			// A repeated definition id replaces the earlier entry in this map, while
			// newfeatureVals keeps the value rows of both.
			newFeatureDefAndValueColls.put(featureDefId, featureValColls);
			newfeatureVals.addAll(featureValColls);
		}
	}

	/**
	 * 复制特征定义分录到新的特征定义列表
	 * 
	 * @param allfeatureDefs
	 * @param newfeatureDefs
	 * @param featureEntryDO
	 */
	private void setProConfigureFeatureEntry(DynamicObjectCollection allfeatureDefs,
			DynamicObjectCollection newfeatureDefs, DynamicObject featureEntryDO) {
		// Copies six fields of one definition row into a new row of the same entry type and
		// appends it to newfeatureDefs; no other field of the source row is carried over. A null
		// argument makes the call do nothing.
		if (allfeatureDefs == null || newfeatureDefs == null || featureEntryDO == null) {
			return;
		}
		DynamicObjectType entryEntityType = allfeatureDefs.getDynamicObjectType();
		DynamicObject newfeatureDefDO = new DynamicObject(entryEntityType, allfeatureDefs);
		DynamicObject featureDefDO = featureEntryDO.getDynamicObject("featureid");
		String featureDefNumberID = featureEntryDO.getString("featurenumberid");
		String featureValue = featureEntryDO.getString("featurevalue");
		String configProcess = featureEntryDO.getString("configprocess");
		String featureValueName = featureEntryDO.getString("featurevaluename");
		String featureValueID = featureEntryDO.getString("featurevalueid");

		newfeatureDefDO.set("featureid", featureDefDO);
		newfeatureDefDO.set("featurenumberid", featureDefNumberID);
		newfeatureDefDO.set("featurevalue", featureValue);
		newfeatureDefDO.set("configprocess", configProcess);
		newfeatureDefDO.set("featurevaluename", featureValueName);
		newfeatureDefDO.set("featurevalueid", featureValueID);
		newfeatureDefs.add(newfeatureDefDO);
	}

	/**
	 * 设置特征值字段
	 * 
	 * @param allfeatureVals
	 *            页面所有特征值列表
	 * @param featureEntryEntityType
	 *            特征值实体类型
	 * @param featureDef
	 *            页面特征定义
	 * @param featureValColls
	 *            每个页面特征定义对应的特征值集合
	 * @param featureValueObj
	 *            页面特征值
	 * @param newfeatureDefs
	 *            新的特征定义列表
	 * @param newfeatureDef
	 *            新的特征定义
	 */
	private void setFeatureValColls(DynamicObjectCollection allfeatureVals, DynamicObjectType featureEntryEntityType,
			DynamicObject featureDef, DynamicObjectCollection featureValColls, FeatureValueObj featureValueObj,
			DynamicObjectCollection newfeatureDefs, DynamicObject newfeatureDef) {

		// Only values flagged as chosen become rows. Each row takes the page definition, the
		// value, the value name and the seq given in featureRows.
		if (featureValueObj.getFeatureValueChoose() == true) {
			DynamicObject newfeatureVal = new DynamicObject(featureEntryEntityType, allfeatureVals);
			newfeatureVal.set("featuredefno", featureDef);
			newfeatureVal.set("entryvalue", featureValueObj.getFeatureValue());
			newfeatureVal.set("entryvaluename", featureValueObj.getFeatureValueName());

			newfeatureVal.set("seq", featureValueObj.getFeatureValueSeq());
			featureValColls.add(newfeatureVal);
		}
	}

	/**
	 * Checks run in order and the first failure stops the chain: the operation key first, then the
	 * stored record, then the option variables and the entity count. isExistVariableOfId can
	 * remove ids or cancel the operation, so it runs only for donothing_savefeaturelist.
	 */
	private boolean validate(String operationKey, DynamicObject[] dataEntities, BeforeOperationArgs e) {
		if (!StringUtils.equals("donothing_savefeaturelist", operationKey)) {
			return false;
		}
		if (!isExistVariableOfId(e)) {
			return false;
		}
		if (!validateOprationAndDataEntity(dataEntities)) {
			return false;
		}
		return true;
	}

	/**
	 * 校验操作与数据
	 * 
	 * @param dataEntities
	 * @return
	 */
	private boolean validateOprationAndDataEntity(DynamicObject[] dataEntities) {
		// 校验前置操作变量
		if (!validateOperationVarible()) {
			return false;
		}
		// An empty entity array returns false, which keeps the later dataEntities[0] access from
		// failing.
		if (0 >= dataEntities.length) {
			return false;
		}

		return true;
	}

	/**
	 * 校验操作变量
	 */
	private boolean validateOperationVarible() {
		// When ids and dataChanged are both set and dataChanged is not "true" (case-insensitive),
		// the existing record is left as it is. configtype "1" also skips the regeneration. A
		// missing variable never blocks it.
		boolean containsId = getOption().containsVariable("ids");
		boolean containsVariable = getOption().containsVariable("dataChanged");
		if (containsId && containsVariable) {
			if (!Boolean.parseBoolean(getOption().getVariableValue("dataChanged"))) {
				return false;
			}
		}
		boolean configtype = getOption().containsVariable("configtype");
		if (configtype) {
			if (StringUtils.equals("1", getOption().getVariableValue("configtype"))) {
				return false;
			}
		}
		return true;
	}

	// 如果传入的id已不存在则移除该变量; 已提交的产品配置清单不允许再次保存
	private boolean isExistVariableOfId(BeforeOperationArgs e) {
		// When ids names a stored record in status C, the operation is cancelled with a message.
		// When ids names no stored record, the variable is removed so the rest of the save treats
		// the bill as new: no old record is deleted and the duplicate check excludes no id. A
		// non-numeric ids value makes Long.parseLong throw.
		if (getOption().containsVariable("ids")) {
			String id = getOption().getVariableValue("ids");
			ORMImpl impl = new ORMImpl();
			QFilter qFilter = new QFilter("id", QCP.equals, Long.parseLong(id));
			boolean exists = impl.exists("pdm_productconfigure", new QFilter[] { qFilter });
			if (exists) {
				DynamicObject productConfigure = BusinessDataServiceHelper.loadSingle("pdm_productconfigure",
						"status", new QFilter[] { qFilter });
				String status = productConfigure.getString("status");
				if (StringUtils.equals("C", status)) {
					e.setCancel(true);
					e.setCancelMessage(ResManager.loadKDString("生成的产品配置清单已提交审核，不允许再次保存。", "ProductConfigureSaveOp_2",
							"mmc-pdm-opplugin"));
					return false;
				}
			} else {
				getOption().removeVariable("ids");
			}
		}
		return true;
	}

	/**
	 * For each component after the first, loads the formula and type of each rule row's
	 * chararuleno. Both lists are stored under the component's entry sequence and kept
	 * index-aligned, so element k of each belongs to rule row k. Index 0 is skipped; in lists
	 * built by getTreeBOMInfo it is the root placeholder. One loadSingle runs per rule row.
	 */
	private void getFeatureDefSeqOfFormula(Map<Object, List<String>> featureDefSeqOfFormula,
			Map<Object, List<String>> featureDefSeqOfFormulaType, List<SuperBomEntryNumberObj> newMaterialColls) {
		for (int i = 1; i < newMaterialColls.size(); i++) {
			SuperBomEntryNumberObj bomEntryNumberObj = newMaterialColls.get(i);
			DynamicObject dynamicObject = bomEntryNumberObj.getSuperBom();
			DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection("subentryentity");
			List<String> formulaList = new ArrayList<>();
			List<String> formulaTypeList = new ArrayList<>();
			for (DynamicObject subentryentity : subentryentitys) {
				DynamicObject chararuleno = subentryentity.getDynamicObject("chararuleno");

				DynamicObject newchararuleno = BusinessDataServiceHelper.loadSingle(chararuleno.getPkValue(),
						"pdm_chararule", "formula,type");
				String type = newchararuleno.getString("type");
				formulaTypeList.add(type);
				String formula = newchararuleno.getString("formula");
				formulaList.add(formula);
			}
			featureDefSeqOfFormula.put(bomEntryNumberObj.getEntrySeq(), formulaList);
			featureDefSeqOfFormulaType.put(bomEntryNumberObj.getEntrySeq(), formulaTypeList);
		}
	}

	/**
	 * Flattens the bill's super BOM into a component list: the root placeholder first, then every
	 * expanded entry depth-first with dotted sequences such as 1.1, 1.1.1, 1.2. The
	 * child-to-parent sequence map is stored as JSON in seqAndPseq, the variable read after the
	 * transaction. Without a super BOM the list is empty and nothing is stored. A cycle is
	 * reported through errorMap under superBomNumber.
	 */
	private List<SuperBomEntryNumberObj> getTreeBOMInfo(DynamicObject dataEntity, Map<String, String> errorMap) {
		DynamicObject superbom = dataEntity.getDynamicObject("superbom");
		if (null == superbom) {
			return new ArrayList<>();
		}
		DynamicObjectCollection entry = superbom.getDynamicObjectCollection("entry");
		DynamicObjectType dynamicObjectType = entry.getDynamicObjectType();
		DynamicObject material = superbom.getDynamicObject("materialid");
		List<SuperBomEntryNumberObj> newMaterialColls = new ArrayList<>();
		List<String> superBomPkValues = new ArrayList<>();
		setFirstComponentInfo(superbom, superBomPkValues, dynamicObjectType, newMaterialColls, material);

		String newMaterialSeq = "1";
		Map<String, String> seqAndPseq = new HashMap<>();
		setOtherComponentsInfos(superbom, superBomPkValues, entry, newMaterialColls, newMaterialSeq, seqAndPseq,
				errorMap);

		if (!seqAndPseq.isEmpty()) {
			getOption().setVariableValue("seqAndPseq", JSONObject.toJSONString(seqAndPseq));
		}
		return newMaterialColls;
	}

	/**
	 * Static count of entries placed during one expansion; setOtherComponentsInfos resets it, and
	 * it is only logged.
	 */
	private static int cycleCount = 0;

	/**
	 * Starts the recursive expansion below the root. entrySeqWithLength carries two values through
	 * the recursion: newMaterialSeq, the dotted sequence of the current parent, and sonLength, the
	 * depth of the last entry placed. Starting sonLength at "1" matches the root's depth.
	 * memoryCache lives for this one expansion.
	 */
	private void setOtherComponentsInfos(DynamicObject superbom, List<String> superBomPkValues,
			DynamicObjectCollection entry, List<SuperBomEntryNumberObj> newMaterialColls, String newMaterialSeq,
			Map<String, String> seqAndPseq, Map<String, String> errorMap) {
		// 非第一个组件, 从第二个开始
		String sonLength = "1";
		Map<String, String> entrySeqWithLength = new HashMap<>();
		entrySeqWithLength.put("newMaterialSeq", newMaterialSeq);
		entrySeqWithLength.put("sonLength", sonLength);

		// BOM展开, 缓存超级BOM, 按物料+创建组织来缓存
		Map<String, DynamicObject> memoryCache = new HashMap<>();

		cycleCount = 0;
		setOtherComponentsInfo(superbom, superBomPkValues, entry, newMaterialColls, entrySeqWithLength, seqAndPseq,
				errorMap, memoryCache);
		logger.warn(String.format("mmc-pdm-superbom-expand-cycleCount: %s", cycleCount));
	}

	/**
	 * 递归获取子组件
	 *
	 * @param superbom
	 *            当前物料清单
	 * @param superBomPkValues
	 *            当前超级BOM循环依赖集合
	 * @param entry
	 *            当前组件
	 * @param newMaterialColls
	 *            所有组件
	 * @param entrySeqWithLength
	 *            序列号与长度
	 * @param seqAndPseq
	 *            序列号与父序列号
	 * @param memoryCache
	 *            超级BOM递归缓存
	 */
	private void setOtherComponentsInfo(DynamicObject superbom, List<String> superBomPkValues,
			DynamicObjectCollection entry, List<SuperBomEntryNumberObj> newMaterialColls,
			Map<String, String> entrySeqWithLength, Map<String, String> seqAndPseq, Map<String, String> errorMap,
			Map<String, DynamicObject> memoryCache) {

		// newMaterialSeq is read once on entry. Recursive calls overwrite the map value, but the
		// siblings at this level keep this prefix.
		String newMaterialSeq = entrySeqWithLength.get("newMaterialSeq");

		DynamicObject createorg = superbom.getDynamicObject("createorg");
		String orgKey = String.valueOf(createorg.getPkValue());

		for (int i = 0; i < entry.size(); i++) {
			DynamicObject dynamicObject = entry.get(i);
			Object materialId = dynamicObject.getDynamicObject("entrymaterialid").getPkValue();
			String mKey = String.valueOf(materialId);
			logger.warn(String.format("mmc-pdm-superbom-expand-material: %s, newMaterialSeq: %s, size: %s", mKey,
					newMaterialSeq, entry.size()));

			String seq = String.valueOf(i + 1);

			String sonMaterialSeq = new StringBuilder(newMaterialSeq).append('.').append(seq).toString();

			String originalSonLength = entrySeqWithLength.get("sonLength");
			// sonLength is the depth of the new entry, e.g. 3 for 1.2.1. It is compared with the
			// depth of the last entry placed so that superBomPkValues stays the list of material
			// ids on the path from the root.
			int sonLength = sonMaterialSeq.split("\\.").length;

			// Example: after 1.1 is placed with no sub-BOM the stored depth is 2, so for 1.2 the
			// equal depth removes 1.1's material. If 1.1 expanded to 1.1.1, the stored depth is 3
			// and 1.2 cuts the list back to its first element, the root material. Entering 1.1
			// under the root keeps [root] as it is.
			if (Integer.parseInt(originalSonLength) == sonLength) {
				// 平级节点, 从循环依赖结合移除本节点
				superBomPkValues.remove(superBomPkValues.size() - 1);
			} else {
				// 层级变化, 截取当前层级之上的循环依赖集合
				superBomPkValues = superBomPkValues.subList(0, sonLength - 1);
			}

			// A material already on the path means the BOM refers back to one of its ancestors.
			// The current BOM number is recorded and this level stops, but callers up the stack
			// continue with their remaining entries.
			if (superBomPkValues.contains(mKey)) {
				String superBomNumber = superbom.getString("number");
				errorMap.put("superBomNumber", superBomNumber);
				return;
			}

			superBomPkValues.add(mKey);

			entrySeqWithLength.put("sonLength", String.valueOf(sonLength));
			// Each placed entry records its parent, e.g. "1.2.1" -> "1.2"; this map becomes the
			// seqAndPseq variable.
			seqAndPseq.put(sonMaterialSeq, newMaterialSeq);

			++cycleCount;

			// 加入所有组件
			SuperBomEntryNumberObj bomEntryNumber = new SuperBomEntryNumberObj();
			bomEntryNumber.setEntrySeq(sonMaterialSeq);
			bomEntryNumber.setSuperBom(dynamicObject);
			bomEntryNumber.setSuperBomNumber(superbom.getString("number"));
			bomEntryNumber.setSuperBomId(superbom.getPkValue().toString());
			bomEntryNumber.setSuperBomModifyTime(String.valueOf(superbom.getDate("modifytime").getTime()));
			newMaterialColls.add(bomEntryNumber);

			// 查询超级BOM
			QFilter sonMaterialId = new QFilter("materialid", QCP.equals, Long.parseLong(mKey));
			QFilter sonMaterialStatus = new QFilter("status", QCP.equals, "C");
			QFilter sonMaterialEnable = new QFilter("enable", QCP.equals, "1");
			QFilter sonMaterialOrg = new QFilter("createorg.id", QCP.equals, createorg.getPkValue());// 按创建组织过滤
			QFilter[] allDataFilter = { sonMaterialId, sonMaterialStatus, sonMaterialEnable, sonMaterialOrg };

			DynamicObject sonComponent;

			// The cache key is material id plus organization id. A null result is cached too, so a
			// material without a child BOM is queried once per expansion.
			String cacheKey = mKey + " - " + orgKey;
			if (memoryCache.containsKey(cacheKey)) {
				sonComponent = memoryCache.get(cacheKey);
			} else {
				sonComponent = BusinessDataServiceHelper.loadSingleFromCache("pdm_mftbom", getPropertiesWithQuerySuperBom(),
						allDataFilter);

				memoryCache.put(cacheKey, sonComponent);
			}

			if (sonComponent != null) {
				DynamicObjectCollection sonEntry = sonComponent.getDynamicObjectCollection("entry");

				// The child's dotted sequence becomes the parent prefix for the recursive call.
				// The child BOM's own createorg then drives the lookups of that call.
				entrySeqWithLength.put("newMaterialSeq", sonMaterialSeq);
				setOtherComponentsInfo(sonComponent, superBomPkValues, sonEntry, newMaterialColls, entrySeqWithLength,
						seqAndPseq, errorMap, memoryCache);
			}
		}

	}

	/**
	 * Field list for loading child BOMs. It holds the header fields the recursion reads (number,
	 * modifytime, createorg), the entry fields, and the rule rows with their chararuleno.
	 */
	private String getPropertiesWithQuerySuperBom() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",modifytime");
		sb.append(",entry.entrymaterialid");
		sb.append(",entry.entryqtytype");
		sb.append(",entry.entryscraprate");
		sb.append(",entry.entryinvaliddate");

		sb.append(",entry.entryunit");
		sb.append(",entry.entryfixscrap");
		sb.append(",entry.entryvaliddate");
		sb.append(",entry.entrytype");
		sb.append(",entry.entryqty");
		sb.append(",entry.entryqtynumerator");
		sb.append(",entry.entryqtydenominator");
		sb.append(",entry.opt");
		sb.append(",entry.entryversion");
		sb.append(",entry.entryauxproperty");
		sb.append(",entry.mutuexcopt");
		sb.append(",subentryentity");
		sb.append(",createorg");
		sb.append(",subentryentity.chararuleno");

		return sb.toString();
	}

	// 设置第一个组件信息
	private String setFirstComponentInfo(DynamicObject superbom, List<String> superBomPkValues,
			DynamicObjectType dynamicObjectType, List<SuperBomEntryNumberObj> materialColls, DynamicObject material) {
		// Builds the root placeholder entry: its id is the super BOM's primary key, its entryseq
		// and entry sequence are "1", and its material is the BOM's own material. Pushing that
		// material id onto superBomPkValues lets the recursion detect a component that refers back
		// to the root material. Returns the super BOM's primary key as text.
		DynamicObject newMaterial = new DynamicObject(dynamicObjectType);
		String superBOMPkValue = superbom.getPkValue().toString();
		superBomPkValues.add(material.getPkValue().toString());
		newMaterial.set("id", superBOMPkValue);
		newMaterial.set("entryseq", "1");
		newMaterial.set("entrymaterialid", material);
		SuperBomEntryNumberObj bomEntryNumberObj = new SuperBomEntryNumberObj();
		bomEntryNumberObj.setEntrySeq("1");
		bomEntryNumberObj.setSuperBom(newMaterial);
		materialColls.add(bomEntryNumberObj);
		return superBOMPkValue;
	}

	private Object runFormula(Map<String, Object> errorMap, SuperBomEntryNumberObj bomEntryNumberObj, int i,
			String formula, Map<String, Object> varValues, String formulaType) {
		// Runs one rule formula with the given variable values and checks the result against
		// formulaType. Type "3" needs text that CommonUtils.isNumber accepts, and type "2" needs
		// text contained in "true,false". A null or rejected result is recorded with a
		// NullPointerException, which selects the type-mismatch message, and null is returned.
		// Exceptions from the engine select the parse-failure message.
		Object result = null;
		try {
			result = FormulaEngine.runFormula(formula, varValues);
			String booleanString = "true,false";
			boolean resultTypeNotAllow;
			if (StringUtils.equals("3", formulaType) && (!CommonUtils.isNumber(result.toString()))) {
				resultTypeNotAllow = true;
			} else if (StringUtils.equals("2", formulaType) && (!booleanString.contains(result.toString()))) {
				resultTypeNotAllow = true;
			} else {
				resultTypeNotAllow = false;
			}

			if (null == result || resultTypeNotAllow) {
				setFormulaErrorMap(errorMap, bomEntryNumberObj, i, new NullPointerException(), formula);
				result = null;
			}
		} catch (Exception ex) {
			setFormulaErrorMap(errorMap, bomEntryNumberObj, i, ex, formula);
		}

		return result;
	}

	private void setFormulaErrorMap(Map<String, Object> errorMap, SuperBomEntryNumberObj bomEntryNumberObj, int i,
									Exception exception, String formula) {
		// Builds the message for rule row i of the component: the rule row supplies the rule name
		// and entrymaterial supplies the component number. The message goes into errorMap and,
		// together with the BOM id and modify time, into the exceptionMessage, errorSuperBomId and
		// errorSuperBomModifytime option variables.
		String superBomNumber = bomEntryNumberObj.getSuperBomNumber();
		DynamicObject component = bomEntryNumberObj.getSuperBom();
		String modifytime = bomEntryNumberObj.getSuperBomModifyTime();
		String superBomId = bomEntryNumberObj.getSuperBomId();
		DynamicObjectCollection componentFeatureRules = component.getDynamicObjectCollection("subentryentity");

		DynamicObject componentFeatureRule = componentFeatureRules.get(i);
		DynamicObject ruleId = componentFeatureRule.getDynamicObject("chararuleno");
		Object ruleName = ruleId.get("name");

		DynamicObject entrymaterial = component.getDynamicObject("entrymaterial");
		Object materialNumber = entrymaterial.get("number");
		logger.error(String.format("mmc-pdm-superbom-formula-error: bm: %s, m: %s, rn: %s, formula: %s",
				superBomNumber, materialNumber, ruleName, formula), exception);

		String exceptionMessage;
		if (exception instanceof NullPointerException) {
			exceptionMessage = String.format(ResManager.loadKDString(
					"超级BOM编码“%1$s”中组件编码 “%2$s” ,"
							+ " 公式 “%3$s” 返回结果与公式类型不一致, 请修改。",
					"ProductConfigureSaveOp_3", "mmc-pdm-opplugin"),
					superBomNumber, materialNumber, ruleName);
		} else {
			exceptionMessage = String.format(ResManager.loadKDString(
					"超级BOM编码“%1$s”中组件编码 “%2$s” ,"
							+ " 公式 “%3$s” 解析失败, 请修改。",
					"ProductConfigureSaveOp_4", "mmc-pdm-opplugin"),
					superBomNumber, materialNumber, ruleName);
		}
		errorMap.put("exceptionMessage", exceptionMessage);
		getOption().setVariableValue("exceptionMessage", exceptionMessage);
		getOption().setVariableValue("errorSuperBomId", superBomId);
		getOption().setVariableValue("errorSuperBomModifytime", modifytime);
	}

	/**
	 * Treats a non-null result as a quantity. Zero or more is written to the component's entryqty
	 * and recorded as true; a negative value is recorded as false and the quantity stays
	 * unchanged. E.g. "2.5" sets entryqty to 2.5, and "-1" adds false. A null result returns false
	 * and adds nothing, and text that is not a number makes the BigDecimal constructor throw.
	 */
	private boolean setFormulaResultForExpresstion(SuperBomEntryNumberObj bomEntryNumberObj, Object result,
			List<Boolean> validateResultForExpressions) {
		boolean validateResultForExpression;
		if (null == result) {
			return false;
		}
		BigDecimal resultValue = new BigDecimal(result.toString());
		validateResultForExpression = (resultValue.compareTo(BigDecimal.ZERO) >= 0) ? true : false;
		if (validateResultForExpression) {
			DynamicObject component = bomEntryNumberObj.getSuperBom();
			component.set("entryqty", resultValue);
		}
		validateResultForExpressions.add(validateResultForExpression);
		return validateResultForExpression;
	}

	/**
	 * Creates and stores the regenerated record. The new record is built, tagged with the feature
	 * string, numbered and trimmed by isFeatureTreeEntryShow. The old record named by ids is then
	 * deleted and the save operation runs with this operation's options. Success writes the new id
	 * back to ids; failure joins all error messages into a cancel message.
	 */
	private void saveProductConfig(DynamicObject dataEntity, DataSet proConfigDatSet,
			DynamicObjectCollection newfeatureDefs, DynamicObjectCollection newfeatureVals, BeforeOperationArgs e) {
		DynamicObject schemeObj = dataEntity.getDynamicObject("productconfigplan");
		String isrepeatbom = schemeObj.getString("isrepeatbom");
		DynamicObject prodMatObj = dataEntity.getDynamicObject("materielno");
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		String uniquestr = getProConfigResult(entryEntity);
		// isrepeatbom is compared as text, so only the value "true" turns on the duplicate check,
		// which cancels the save with the matching configuration number.
		if ("true".equals(isrepeatbom)) {
			String id = "";
			if (getOption().containsVariable("ids")) {
				id = getOption().getVariableValue("ids");
			}
			DynamicObject existConfigCodeObj = getTheSameConfig(uniquestr, prodMatObj, id);
			if (existConfigCodeObj != null) {
				String errorMsg = String.format(ResManager.loadKDString("产品[%1$s]存在配置号为[%2$s]的相同配置",
						"ProductConfigureOperation_1", "mmc-pdm-opplugin"), prodMatObj.getString("number"),
						existConfigCodeObj.getString("number"));
				e.setCancelMessage(errorMsg);
				e.setCancel(true);
				return;
			}
		}
		// The feature string is computed from the page's entryentity before the new record is
		// built and is stored in uniquestr_tag, the field the duplicate check queries.
		DynamicObject productConfig = getNewDynamicObject(dataEntity, proConfigDatSet, newfeatureDefs, newfeatureVals);
		productConfig.set("uniquestr_tag", uniquestr);
		createConfigNum(productConfig);
		isFeatureTreeEntryShow(productConfig);
		if (getOption().containsVariable("ids")) {
			DynamicObject loadSingle = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(Long.parseLong(getOption().getVariableValue("ids"))), "pdm_productconfigure");
			// The previous record is deleted before the new one is saved; a failing save cancels, and
			// the caller's rollback keeps the old record.
			BusinessDataServiceHelper.delete(productConfig.getDynamicObjectType(),
					new DynamicObject[] { loadSingle });
		}
		OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_productconfigure",
				new DynamicObject[] { productConfig }, getOption());
		// One entity is saved, so at most one id is joined here; that id is the record
		// afterExecuteOperationTransaction reloads.
		List<Object> successPkIds = executeOperate.getSuccessPkIds();
		if (!successPkIds.isEmpty()) {
			StringBuilder ids = new StringBuilder();
			for (Object successPkId : successPkIds) {
				ids.append(successPkId);
			}
			getOption().setVariableValue("ids", ids.toString());
		} else {
			// Error and validation messages are joined with spaces and the trailing space is
			// trimmed.
			StringBuilder errors = new StringBuilder();
			for (IOperateInfo errorInfo : executeOperate.getAllErrorOrValidateInfo()) {
				errors.append(errorInfo.getMessage()).append(' ');
			}
			e.setCancelMessage(String.format(ResManager.loadKDString("保存失败：%s", "ProductConfigureSaveOp_5",
					"mmc-fmm-formplugin"), errors.toString().trim()));
			e.setCancel(true);
		}
	}

	/**
	 * Looks for another record with the same feature string and product. An empty string finds
	 * nothing. When curId is set, that record is excluded so a bill does not match its own earlier
	 * save; with no product the filter uses id 0. Returns the match's masterconfigcode, which is
	 * null if it has none.
	 */
	private DynamicObject getTheSameConfig(String uniquestr, DynamicObject prodMatObj, String curId) {
		DynamicObject configcodeObj = null;
		if (uniquestr == null || "".equals(uniquestr)) {
			return configcodeObj;
		}
		QFilter filter = new QFilter("uniquestr_tag", QCP.equals, uniquestr);
		QFilter id = new QFilter("id", QCP.not_equals,
				(curId != null && !"".equals(curId)) ? Long.parseLong(curId) : 0L);
		QFilter prodMat = new QFilter("materielno", QCP.equals, prodMatObj == null ? 0L : prodMatObj.getLong("id"));
		if (curId != null && !"".equals(curId)) {
			filter = filter.and(id);
		}
		filter = filter.and(prodMat);
		DynamicObject proConfigListObj = BusinessDataServiceHelper.loadSingleFromCache("pdm_productconfigure",
				new QFilter[] { filter });
		if (proConfigListObj != null) {
			configcodeObj = proConfigListObj.getDynamicObject("masterconfigcode");
		}
		return configcodeObj;
	}

	/**
	 * 得到配置结果(特征定义id与特征值拼接后排序连接成的字符串)
	 * 
	 * @param featureList
	 *            特征值列表
	 * @return 配置结果(特征定义id与特征值拼接后排序连接成的字符串)
	 */
	private String getProConfigResult(DynamicObjectCollection featureList) {
		// Builds an order-independent key: each row gives its definition id followed by its value,
		// and the pieces are sorted as strings and joined. E.g. rows (20, "B") and (10, "A") give
		// "20B" and "10A", which sort to "10A20B". A row without a definition object uses id "0".
		// An empty list gives "", which disables the duplicate check.
		if (featureList == null || featureList.isEmpty())
			return "";
		List<String> list = new ArrayList<>(featureList.size());
		for (int i = 0; i < featureList.size(); i++) {
			DynamicObject obj = featureList.get(i);
			Object featureDefObj = obj.get("featureid");
			String featureId = "";
			if (featureDefObj instanceof DynamicObject) {
				featureId = ((DynamicObject) featureDefObj).getString("id");
			} else {
				featureId = "0";
			}
			String featureVal = obj.getString("featurevalue");
			String dataKey = featureId + featureVal;
			list.add(dataKey);
		}
		String[] retArray = list.toArray(new String[list.size()]);
		// 数组排序
		Arrays.sort(retArray);
		StringBuilder uniquestr = new StringBuilder();
		for (String dataKey : retArray) {
			uniquestr.append(dataKey);
		}
		return uniquestr.toString();
	}

	/**
	 * 是否展示特征树配置分录
	 * 
	 * @param productConfig
	 */
	private void isFeatureTreeEntryShow(DynamicObject productConfig) {
		// Clears all tree entries when the reloaded plan has configtype "2" and isdealresult off;
		// with no plan or other settings the entries stay. It runs after createConfigNum, so
		// numbering is done on the full tree first.
		if (productConfig == null) {
			return;
		}

		DynamicObject productConfigPlan = productConfig.getDynamicObject("productconfigplan");
		productConfigPlan = queryComplateConfigPlan(productConfigPlan);

		if (productConfigPlan == null) {
			return;
		}

		String fconfigType = productConfigPlan.getString("configtype");
		boolean dealResult = productConfigPlan.getBoolean("isdealresult");
		DynamicObjectCollection treeEntryDOC = productConfig.getDynamicObjectCollection("treeentryentity");

		if (StringUtils.equals("2", fconfigType) && (!dealResult) && (treeEntryDOC != null)) {
			treeEntryDOC.clear();
		}
	}

	/**
	 * 处理特征树分录数据
	 *
	 * @param productConfig
	 */
	private void hanlderFeatureTreeEntry(DynamicObject productConfig) {
		// For plans with configtype "2" and isdealresult on, keeps only tree entries whose
		// material has configproperties "2". Entries are indexed by material id, so when two
		// entries share a material only the later one can be kept, and kept entries follow the
		// order of the material query. Entries without a material are dropped when the tree is
		// rebuilt.
		if (productConfig == null) {
			return;
		}

		DynamicObject productConfigPlan = productConfig.getDynamicObject("productconfigplan");
		productConfigPlan = queryComplateConfigPlan(productConfigPlan);

		if (productConfigPlan == null) {
			return;
		}

		String fconfigType = productConfigPlan.getString("configtype");
		boolean dealResult = productConfigPlan.getBoolean("isdealresult");
		DynamicObjectCollection treeEntryDOC = productConfig.getDynamicObjectCollection("treeentryentity");

		if (StringUtils.equals("2", fconfigType) && dealResult) {

			if (treeEntryDOC == null) {
				return;
			}

			Set<Long> materialIDSet = new HashSet<>(8);
			Map<Long, DynamicObject> materialEntryMap = new HashMap<>(8);
			for (int i = 0; i < treeEntryDOC.size(); i++) {
				DynamicObject treeEntryDO = treeEntryDOC.get(i);
				if (treeEntryDO != null) {
					DynamicObject materialDO = treeEntryDO.getDynamicObject("entrymaterial");
					if (materialDO != null) {
						materialIDSet.add(materialDO.getLong("id"));
						materialEntryMap.put(materialDO.getLong("id"), treeEntryDO);
					}
				}
			}

			QFilter qFilter = new QFilter("id", QCP.in, materialIDSet);// 物料主键
			DynamicObjectCollection materialDOC = QueryServiceHelper.query("bd_material", "id,configproperties",
					new QFilter[] { qFilter });

			if (materialDOC != null) {

				treeEntryDOC.clear();

				for (int i = 0; i < materialDOC.size(); i++) {
					DynamicObject materialDO = materialDOC.get(i);
					String configProperties = materialDO.getString("configproperties");// 配置属性
					long materialPK = materialDO.getLong("id");

					if (StringUtils.equals("2", configProperties)) {
						treeEntryDOC.add(materialEntryMap.get(materialPK));
					}
				}
			}
		}
	}

	/**
	 * Loads the full pdm_proconfigscheme record for the referenced plan's id so configtype and
	 * isdealresult can be read; a null reference gives null.
	 */
	private DynamicObject queryComplateConfigPlan(DynamicObject productConfigPlan) {
		if (productConfigPlan == null) {
			return null;
		}

		long planPk = productConfigPlan.getLong("id");
		return BusinessDataServiceHelper.loadSingle(planPk, "pdm_proconfigscheme");
	}

	// 根据生成配置编码规则生成配置号
	private void createConfigNum(DynamicObject productConfig) {
		// Gives the tree configuration numbers. The root is the entry with pid "0"; when
		// masterconfigcode is empty, a number is generated for the root's seq and set on the
		// record. With the isMultipleConfigCode parameter on, each non-root entry without a code
		// gets its own number; with it off, all entries share the root's number. Only entries
		// whose material has configproperties "2" or "3" keep a number; the rest get 0.
		if (productConfig == null) {
			return;
		}
		// 根节点配置号编码
		DynamicObject masterConfigCode = productConfig.getDynamicObject("masterconfigcode");

		// 配置树集合列表
		DynamicObjectCollection treeentryentity = productConfig.getDynamicObjectCollection("treeentryentity");
		if (treeentryentity == null || treeentryentity.isEmpty()) {
			return;
		}

		// 获取根节点seq
		String rootSeq = getRootElement(treeentryentity);
		if (rootSeq == null || "".equals(rootSeq)) {
			return;
		}
		String configCode = "";
		// 如果已有配置编码，获取其id
		if (masterConfigCode != null) {
			configCode = String.valueOf(masterConfigCode.getPkValue());
		} else {
			Map<String, Object> params = new HashMap<>(10);
			// The number is generated for the root's seq and read from the returned JSON with that
			// seq as key, e.g. seq 1 reads key "1"; the value must parse as a long.
			params.put("ventryseq", Integer.parseInt(rootSeq));
			com.alibaba.fastjson.JSONObject configJSON = ConfigNumberGenerateUtils
					.autoGenerateConfigNumer(productConfig, "pdm_productconfigure", params);
			configCode = configJSON.getString(String.valueOf(rootSeq));
			productConfig.set("masterconfigcode", Long.parseLong(configCode));
		}
		// The root's number goes into the configcode option variable, whether it was already set
		// or just generated.
		getOption().setVariableValue("configcode", configCode);
		// 判断参数设置中是否开启了多配置号
		boolean isMultipleConfigCode = PdmParamSetHelper.getBooleanParamValue("isMultipleConfigCode");
		for (int i = 0; i < treeentryentity.size(); i++) {
			DynamicObject treeentryentityObj = treeentryentity.get(i);
			Object seq = treeentryentityObj.get("seq");
			String newEntryCode = "";
			if (isMultipleConfigCode) {
				// 开启多配置号
				DynamicObject entryCode = treeentryentityObj.getDynamicObject("configcode");
				// 如果配置号为空且不是根节点，则生成新的配置编码
				if (entryCode == null && !rootSeq.equals(seq.toString())) {
					Map<String, Object> params = new HashMap<>(10);
					params.put("ventryseq", seq);
					com.alibaba.fastjson.JSONObject configJSON = ConfigNumberGenerateUtils
							.autoGenerateConfigNumer(productConfig, "pdm_productconfigure", params);
					newEntryCode = configJSON.getString(String.valueOf(seq));
				} else if (rootSeq.equals(seq.toString())) {
					newEntryCode = configCode;
				} else {
					newEntryCode = "0";
				}
			} else {
				newEntryCode = configCode;
			}
			DynamicObject entryMatObj = treeentryentityObj.getDynamicObject("entrymaterial");
			String configProperties = entryMatObj == null ? ""
					: entryMatObj.getString("configproperties");// 配置属性
			if ("2".equals(configProperties) || "3".equals(configProperties)) {
				treeentryentityObj.set("configcode", Long.parseLong(newEntryCode));
			} else {
				treeentryentityObj.set("configcode", 0L);
			}

		}
	}

	/**
	 * 得到根元素的分录序列号
	 * 
	 * @return
	 */
	private String getRootElement(DynamicObjectCollection allTreeList) {
		// Returns the seq of the first entry whose pid text is "0", or "" when the tree is empty
		// or has no such entry; in that case createConfigNum leaves the numbers unset.
		String retSeq = "";
		// 没有分录时返回空
		if (allTreeList == null || allTreeList.isEmpty()) {
			return retSeq;
		}

		for (int i = 0; i < allTreeList.size(); i++) {
			DynamicObject entryObj = allTreeList.get(i);
			String pid = entryObj.getString("pid");
			String enrtySeq = entryObj.getString("seq");
			if ("0".equals(pid)) {// 如果pid=0,则为根元素
				retSeq = enrtySeq;
				break;
			}
		}
		return retSeq;
	}

	/**
	 * Builds a new pdm_productconfigure object from the bill's properties. Most values are copied
	 * as they are; orgfield is zeroed and createorg is reduced to its id. The tree is rebuilt from
	 * the engine rows, and the two feature entries are replaced by the merged collections. The
	 * result always ends with useorg 0 and status A.
	 */
	private DynamicObject getNewDynamicObject(DynamicObject dataEntity, DataSet proConfigDatSet,
			DynamicObjectCollection newfeatureDefs, DynamicObjectCollection newfeatureVals) {

		// Reading a DataSet consumes it, so the material lookup works on a copy and
		// createTreeEntry still reads the original from its first row.
		Map<Object, DynamicObject> matMap = searchMaterial(proConfigDatSet.copy());
		DynamicObject productConfig = BusinessDataServiceHelper.newDynamicObject("pdm_productconfigure");
		DataEntityPropertyCollection productConfigureProperties = dataEntity.getDynamicObjectType().getProperties();
		for (IDataEntityProperty iDataEntityProperty : productConfigureProperties) {
			if (StringUtils.equals("orgfield", iDataEntityProperty.getName())
					|| StringUtils.equals("orgfield_id", iDataEntityProperty.getName())) {
				productConfig.set("orgfield", 0L);
				productConfig.set("orgfield_id", 0L);
			} else if (StringUtils.equals("createorg_id", iDataEntityProperty.getName())
					|| StringUtils.equals("createorg", iDataEntityProperty.getName())) {
				DynamicObject createorg = (DynamicObject) dataEntity.get("createorg");
				// 将传入的创建组织 设置到新的动态对象中
				productConfig.set("createorg", createorg.getLong("id"));
				productConfig.set("createorg_id", createorg.getLong("id"));
			} else if (StringUtils.equals("treeentryentity", iDataEntityProperty.getName())) {
				createTreeEntry(proConfigDatSet, productConfig, matMap);
			} else if (StringUtils.equals("entryentity", iDataEntityProperty.getName())) {
				productConfig.set("entryentity", newfeatureDefs);
			} else if (StringUtils.equals("featuretreeentryentity", iDataEntityProperty.getName())) {
				productConfig.set("featuretreeentryentity", newfeatureVals);
			} else {
				Object value = iDataEntityProperty.getValue(dataEntity);
				productConfig.set(iDataEntityProperty, value);
			}
		}
		productConfig.set("useorg_id", 0L);
		productConfig.set("status", "A");
		return productConfig;
	}

	/**
	 * Collects the distinct entrymaterial_id values of the engine rows and loads those materials
	 * in one call, keyed by primary key. Returns null for a null set or when there are no rows.
	 */
	private Map<Object, DynamicObject> searchMaterial(DataSet proConfigDatSet) {
		if (proConfigDatSet == null) {
			return null;
		}
		Set<Long> matIdSet = new HashSet<>(100);
		while (proConfigDatSet.hasNext()) {
			Row row = proConfigDatSet.next();
			long matId = row.getLong("entrymaterial_id");
			matIdSet.add(matId);
		}

		if (matIdSet.isEmpty())
			return null;
		QFilter filter = new QFilter("id", QCP.in, matIdSet);
		return BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] { filter });
	}

	/**
	 * Adds one tree entry per engine row in data-set order: a row with pid "0" becomes the root,
	 * and every other row becomes a child.
	 */
	private void createTreeEntry(DataSet proConfigDatSet, DynamicObject productConfig,
			Map<Object, DynamicObject> matMap) {
		if (proConfigDatSet == null) {
			return;
		}

		DynamicObjectCollection treeEntityEntry = productConfig.getDynamicObjectCollection("treeentryentity");
		// Tree seq is assigned 1, 2, 3 in data-set order, independent of the engine's entry seq.
		int seq = 1;
		while (proConfigDatSet.hasNext()) {
			Row row = proConfigDatSet.next();
			String pid = row.getString("pid");
			DynamicObject treeEntryObj = treeEntityEntry.addNew();
			if ("0".equals(pid)) {// 没有上级的，为根节点
				createRootNode(treeEntryObj, row, seq++, matMap);
			} else {
				createChildNode(treeEntryObj, row, seq++, matMap);
			}
		}
	}

	/**
	 * Fills the root with fixed values: entryseq 1, quantity 1 as 1/1, no scrap, and the
	 * material's base unit. id and pid are copied from the engine row, which keeps the engine's
	 * parent links between rows. A material missing from matMap leaves both material and unit
	 * null.
	 */
	private void createRootNode(DynamicObject targetObj, Row sourceObj, int seq, Map<Object, DynamicObject> matMap) {
		DynamicObject entryMaterialObj = matMap.get(sourceObj.get("entrymaterial_id"));
		DynamicObject entryUnit = null;
		if (entryMaterialObj != null) {
			entryUnit = entryMaterialObj.getDynamicObject("baseunit");
		}
		targetObj.set("seq", seq);
		targetObj.set("entryseq", 1);
		targetObj.set("entrymaterial", entryMaterialObj);
		targetObj.set("entryunit", entryUnit);
		targetObj.set("entryscraprate", 0);
		targetObj.set("entryfixscrap", 0);
		targetObj.set("entryqty", 1);
		targetObj.set("entryqtydenominator", 1);
		targetObj.set("entryqtynumerator", 1);
		targetObj.set("pid", sourceObj.getLong("pid"));
		targetObj.set("id", sourceObj.getLong("id"));// 解决父级分录与子级分录 汇总问题
		targetObj.set("entrymaterial", entryMaterialObj);
	}

	/**
	 * Copies engine columns into a child entry. ProductConfigureListConst.getProperties maps each
	 * target field to a source column; the column named entrymaterialid is replaced by the loaded
	 * material object instead of the raw value. entryauxproperty is set again after the loop, so
	 * the source row's value wins over whatever the mapping wrote.
	 */
	private void createChildNode(DynamicObject targetObj, Row sourceObj, int seq, Map<Object, DynamicObject> matMap) {
		DynamicObject entryMaterialObj = matMap.get(sourceObj.get("entrymaterial_id"));
		targetObj.set("seq", seq);
		targetObj.set("entryseq", sourceObj.get("entryseq"));
		targetObj.set("pid", sourceObj.getLong("pid"));
		targetObj.set("id", sourceObj.getLong("id"));
		targetObj.set("superbomentryid", sourceObj.getLong("superbomentryid"));
		Set<Entry<String, String>> entrySet = ProductConfigureListConst.getProperties().entrySet();
		for (Iterator<Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
			Entry<String, String> next = iterator.next();
			String value = next.getValue();
			if ("entrymaterialid".equals(value)) {
				targetObj.set(next.getKey(), entryMaterialObj);
			} else {
				targetObj.set(next.getKey(), sourceObj.get(next.getValue()));
			}
		}

		logger.warn(String.format("mmc-pdm-copy-bomdatas mId: %s, auxProp: %s, srcAuxProp: %s",
				targetObj.get("entrymaterial"), targetObj.get("entryauxproperty"), sourceObj.get("entryauxproperty")));

		// 辅助属性取源数据的值
		targetObj.set("entryauxproperty", sourceObj.get("entryauxproperty"));

	}
}
