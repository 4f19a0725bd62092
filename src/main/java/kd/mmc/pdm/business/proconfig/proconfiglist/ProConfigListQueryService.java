/*
 * Answers a JSON request with the configured component tree of each configuration code. Each code
 * is matched to its product configuration list. That list's super BOM and chosen feature values go
 * to ParseFeatureListToMatListBusiness. The tree rows it returns become JSON, with the
 * configuration code set on configured materials. Each code gets its own status, so one failing
 * code does not stop the others; failures outside that per-code handling fail the whole answer.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.ExceptionUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置清单查询服务 (mmc/pdm/proConfigListQueryService): the configured tree rows of each configuration code, as the
 * configuration engine gives them for the features chosen on the configuration list holding that code.
 */
public class ProConfigListQueryService {

	/**
	 * @param params {"searchTime", "isNeedProRoute", "model", "configCodeList": {"configuration code id": ...},
	 *        "matId", "bomVer"}
	 * @return {"status": "success", "data": {"configuration code id": {"status", "errorMsg", "StackTrace",
	 *         "treeentryentity": [tree row]}}}
	 */
	public JSONObject getConfigBomForWorkOrder(String params) {
		JSONObject result = new JSONObject();
		JSONObject data = new JSONObject();
		// Parse errors, a missing configCodeList and a non-numeric key such as "abc" (rejected by
		// Long.parseLong) all land in the catch below. That fails the whole answer and drops any
		// codes already done.
		try {
			JSONObject paramJson = JSON.parseObject(params);
			JSONObject configCodeList = paramJson.getJSONObject("configCodeList");
			for (String configCodeId : configCodeList.keySet()) {
				data.put(configCodeId, getConfigCodeEntry(Long.parseLong(configCodeId), paramJson));
			}
		} catch (RuntimeException e) {
			result.put("status", "fail");
			result.put("msg", e.getMessage());
			return result;
		}
		result.put("status", "success");
		result.put("data", data);
		return result;
	}

	/**
	 * Builds one code's entry. The list head is looked up before the try, so a failure there fails
	 * the whole request, not just this code.
	 */
	private JSONObject getConfigCodeEntry(long configCodeId, JSONObject paramJson) {
		JSONObject entry = new JSONObject();
		QFilter codeFilter = new QFilter("masterconfigcode", QCP.equals, configCodeId);
		DataSet headDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_productconfigure",
				ParseFeatureListToMatListBusiness.getHeadFields(), new QFilter[] { codeFilter }, null);
		// No list carries this code, so the entry fails with the code id in its message; the next
		// code is still processed.
		if (!headDataSet.hasNext()) {
			entry.put("status", "fail");
			entry.put("errorMsg", String.format(ResManager.loadKDString("配置号[%s]没有对应的产品配置清单。",
					"ProConfigListQueryService_0", "mmc-pdm-business"), configCodeId));
			return entry;
		}
		// If several lists carry the code, only the first row returned is used.
		Row head = headDataSet.next();
		try {
			DynamicObject configList = BusinessDataServiceHelper.loadSingle(head.getLong("id"), "pdm_productconfigure");
			DynamicObject superBomObj = configList.getDynamicObject("superbom");
			// Without a super BOM the query filters on id 0. When no BOM has that id, the engine
			// receives no rows and returns only the root row.
			DataSet superBom = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_mftbom",
					ParseFeatureListToMatListBusiness.getPropertiesWithQuerySuperBom(BigDecimal.ONE),
					new QFilter[] { new QFilter("id", QCP.equals, superBomObj == null ? 0L : superBomObj.getLong("id")) },
					null);
			// The engine keeps only the search time from these arguments. A missing searchTime
			// arrives as null, and the engine then uses the current date.
			ParseFeatureListToMatListBusiness parseBusiness = new ParseFeatureListToMatListBusiness(
					paramJson.get("bomVer"), paramJson.getDate("searchTime"), BigDecimal.ONE, -1L,
					paramJson.getBooleanValue("isNeedProRoute"));
			DynamicObject prodOrg = configList.getDynamicObject("prodorgid");
			DataSet treeRows = parseBusiness.parase(head, superBom, getFeatureValMap(configList),
					getFeatureDefList(configList), OperateOption.create(), true, head.getLong("productconfigplan"),
					prodOrg == null ? "0" : prodOrg.getPkValue().toString());
			entry.put("treeentryentity", toTreeEntryJson(treeRows, configCodeId));
			entry.put("status", "success");
		} catch (RuntimeException e) {
			entry.put("status", "fail");
			entry.put("errorMsg", e.getMessage());
			entry.put("StackTrace", ExceptionUtils.stringifyException(e));
		}
		return entry;
	}

	/**
	 * 清单上选中的特征值, by feature definition id
	 */
	private Map<String, List<Map<String, Object>>> getFeatureValMap(DynamicObject configList) {
		Map<String, List<Map<String, Object>>> featureValMap = new HashMap<>(8);
		// Values are grouped by feature definition id as a string. A row without a definition goes
		// under "0" with an empty featureNum, which the engine skips when it builds its variables.
		for (DynamicObject featureVal : configList.getDynamicObjectCollection("featuretreeentryentity")) {
			DynamicObject featureDef = featureVal.getDynamicObject("featuredefno");
			long featureDefId = featureDef == null ? 0L : featureDef.getLong("id");
			Map<String, Object> featureMap = new HashMap<>(8);
			featureMap.put("featuredefno", featureDefId);
			featureMap.put("featureNum", featureDef == null ? "" : featureDef.getString("number"));
			featureMap.put("entryvalue", featureVal.get("entryvalue"));
			featureMap.put("entryvaluename", featureVal.get("entryvaluename"));
			featureValMap.computeIfAbsent(String.valueOf(featureDefId), k -> new ArrayList<>(4)).add(featureMap);
		}
		return featureValMap;
	}

	private List<Map<String, Object>> getFeatureDefList(DynamicObject configList) {
		DynamicObjectCollection featureDefs = configList.getDynamicObjectCollection("entryentity");
		List<Map<String, Object>> featureDefList = new ArrayList<>(featureDefs.size());
		// The engine reads featureid as a feature definition object and declares its number as a
		// variable, null until a value is chosen.
		for (DynamicObject featureDef : featureDefs) {
			Map<String, Object> defMap = new HashMap<>(4);
			defMap.put("featureid", featureDef.get("featureid"));
			defMap.put("itemselector", featureDef.get("itemselector"));
			featureDefList.add(defMap);
		}
		return featureDefList;
	}

	/**
	 * 树形分录行: the engine's columns, the material under "entrymaterial_id", and the configuration code on the
	 * rows whose material is a configured ("2") or feature ("3") part.
	 */
	private JSONArray toTreeEntryJson(DataSet treeRows, long configCodeId) {
		String[] fieldNames = treeRows.getRowMeta().getFieldNames();
		JSONArray rows = new JSONArray();
		Set<Long> materialIds = new HashSet<>(8);
		int seq = 0;
		while (treeRows.hasNext()) {
			Row row = treeRows.next();
			JSONObject rowJson = new JSONObject();
			for (String fieldName : fieldNames) {
				rowJson.put(fieldName, row.get(fieldName));
			}
			// The material is repeated under "entrymaterial", and seq numbers the rows from 1 in
			// engine order, root first.
			rowJson.put("entrymaterial", row.get("entrymaterial_id"));
			rowJson.put("seq", ++seq);
			materialIds.add(row.getLong("entrymaterial_id"));
			rows.add(rowJson);
		}
		// Materials are loaded once for all rows; a second pass then sets configcode. For example,
		// a row whose material has configproperties "2" gets the requested code id, while a
		// material that is not found or is of another kind gets 0.
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(new Long[0]),
				"bd_material");
		for (int i = 0; i < rows.size(); i++) {
			JSONObject rowJson = rows.getJSONObject(i);
			DynamicObject material = materials.get(rowJson.get("entrymaterial_id"));
			String configProperties = material == null ? "" : material.getString("configproperties");
			boolean isConfigured = "2".equals(configProperties) || "3".equals(configProperties);
			rowJson.put("configcode", isConfigured ? configCodeId : 0L);
		}
		return rows;
	}
}
