package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.CommonUtils;

/**
 * 配置引擎: turns the chosen feature values and the super BOM into the configured component list. A super BOM row
 * valid on the search date is kept unless one of its characteristic rules (pdm_chararule) says otherwise: a rule of
 * type "2" keeps or drops the row, a rule of type "3" gives its quantity.
 */
public class ParseFeatureListToMatListBusiness {

	/** 结果列: the tree rows read by the configuration list (ProductConfigureListConst names the copied ones) */
	private static final String[] RESULT_FIELDS = { "id", "pid", "entryseq", "superbomentryid", "entrymaterial_id",
			"entryunit", "entryversion", "entryauxproperty", "entrytype", "entryqtytype", "entryqty",
			"entryqtynumerator", "entryqtydenominator", "entryscraprate", "entryfixscrap", "entryvaliddate",
			"entryinvaliddate" };

	/** 超级BOM分录列, in the order of RESULT_FIELDS from entryunit on */
	private static final String[] BOM_ENTRY_FIELDS = { "entry.entryunit", "entry.entryversion",
			"entry.entryauxproperty", "entry.entrytype", "entry.entryqtytype", "entry.entryqty",
			"entry.entryqtynumerator", "entry.entryqtydenominator", "entry.entryscraprate", "entry.entryfixscrap",
			"entry.entryvaliddate", "entry.entryinvaliddate" };

	/**
	 * The AtomicLong keeps ids unique and rising across threads in this JVM. Seeding with ms×1000
	 * lets a start 5 ms later begin 5000 higher.
	 */
	private static final AtomicLong ID_SEED = new AtomicLong(System.currentTimeMillis() * 1000L);

	private final Date searchDate;

	/**
	 * @param bomVer 上阶BOM版本 (not used)
	 * @param searchDate 查询日期: the date the super BOM rows must be valid on
	 * @param qty 需求数量 (not used)
	 * @param matId 物料 (not used)
	 * @param isNeedProRoute 是否需要工艺路线 (not used)
	 */
	public ParseFeatureListToMatListBusiness(Object bomVer, Date searchDate, BigDecimal qty, long matId,
			boolean isNeedProRoute) {
		// A null date means the moment the object is built.
		this.searchDate = searchDate == null ? new Date() : searchDate;
	}

	/**
	 * @return 产品配置清单表头字段
	 */
	public static String getHeadFields() {
		return "id,number,materielno,productconfigplan,superbom,createorg,prodorgid,masterconfigcode";
	}

	/**
	 * @return 超级BOM查询字段: one row per entry row (and per characteristic rule of it)
	 */
	public static String getPropertiesWithQuerySuperBom(BigDecimal qty) {
		StringBuilder sb = new StringBuilder("id,number,modifytime,materialid,entry.id,entry.entrymaterialid,"
				+ "entry.entrymaterialid.number,entry.subentryentity.chararuleno");
		for (String field : BOM_ENTRY_FIELDS) {
			sb.append(',').append(field);
		}
		return sb.toString();
	}

	/**
	 * 解析特征, 生成配置清单
	 *
	 * @param head 产品配置清单表头 (getHeadFields)
	 * @param superBom 超级BOM (getPropertiesWithQuerySuperBom)
	 * @param featureValMap 特征定义id -> chosen values {featuredefno, featureNum, entryvalue, entryvaluename}
	 * @param featureDefList 特征定义 {featureid, itemselector}
	 * @param option receives "seqAndPseq", the child entryseq -> parent entryseq map as JSON
	 * @return the tree rows: the root (pid 0) and the kept super BOM rows under it
	 */
	public DataSet parase(Row head, DataSet superBom, Map<String, List<Map<String, Object>>> featureValMap,
			List<Map<String, Object>> featureDefList, OperateOption option, boolean isFirst, long configPlanId,
			String baseOrgId) {
		Map<String, Object> varValues = getFeatureVarValues(featureValMap, featureDefList);

		// 超级BOM分录, 按分录id归集其特征规则
		Map<Long, Object[]> bomEntries = new LinkedHashMap<>();
		Map<Long, List<Long>> entryRules = new LinkedHashMap<>();
		Object[] bomHead = new Object[3];
		while (superBom.hasNext()) {
			Row row = superBom.next();
			Long entryId = row.getLong("entry.id");
			// A row with no entry carries only the header and adds nothing.
			if (entryId == null || entryId == 0L) {
				continue;
			}
			// Only the last row read is kept as the header; it is used just for error messages.
			bomHead = new Object[] { row.get("id"), row.get("number"), row.get("modifytime") };
			// The query gives one row per rule of an entry. An entry's values come from its first
			// row, and later rows only add rules.
			if (!bomEntries.containsKey(entryId)) {
				// Layout: [0] material id, [1] material number, then BOM_ENTRY_FIELDS in order. So
				// [12] is the valid date and [13] the invalid date.
				Object[] values = new Object[BOM_ENTRY_FIELDS.length + 2];
				values[0] = row.getLong("entry.entrymaterialid");
				values[1] = row.getString("entry.entrymaterialid.number");
				for (int i = 0; i < BOM_ENTRY_FIELDS.length; i++) {
					values[i + 2] = row.get(BOM_ENTRY_FIELDS[i]);
				}
				bomEntries.put(entryId, values);
				entryRules.put(entryId, new ArrayList<>(2));
			}
			Long ruleId = row.getLong("entry.subentryentity.chararuleno");
			if (ruleId != null && ruleId != 0L) {
				entryRules.get(entryId).add(ruleId);
			}
		}

		List<Object[]> resultRows = new ArrayList<>(bomEntries.size() + 1);
		long rootId = ID_SEED.incrementAndGet();
		// Indexes follow RESULT_FIELDS: 0 id, 1 pid, 2 entryseq, 3 superbomentryid, 4 material,
		// 10–12 qty, numerator and denominator. The root counts 1/1.
		Object[] root = new Object[RESULT_FIELDS.length];
		root[0] = rootId;
		root[1] = 0L;
		root[2] = "1";
		root[3] = 0L;
		root[4] = head.getLong("materielno");
		root[10] = BigDecimal.ONE;
		root[11] = BigDecimal.ONE;
		root[12] = BigDecimal.ONE;
		resultRows.add(root);

		Map<String, String> seqAndPseq = new LinkedHashMap<>();
		int sonSeq = 0;
		for (Map.Entry<Long, Object[]> bomEntry : bomEntries.entrySet()) {
			Object[] values = bomEntry.getValue();
			// Rows that are not valid on the search date are dropped before any rule runs, so
			// their rules are never loaded.
			if (!isValid((Date) values[12], (Date) values[13])) {
				continue;
			}
			Object[] son = new Object[RESULT_FIELDS.length];
			// Copies BOM_ENTRY_FIELDS into RESULT_FIELDS from entryunit (index 5) on. For example,
			// values[7] (entryqty) lands in son[10].
			System.arraycopy(values, 2, son, 5, BOM_ENTRY_FIELDS.length);
			if (!runRules(entryRules.get(bomEntry.getKey()), varValues, son, bomHead, (String) values[1], option)) {
				continue;
			}
			// Only kept rows are counted, so a dropped row leaves no gap: "1.1", "1.2", and so on.
			String entrySeq = "1." + (++sonSeq);
			son[0] = ID_SEED.incrementAndGet();
			son[1] = rootId;
			son[2] = entrySeq;
			son[3] = bomEntry.getKey();
			son[4] = values[0];
			resultRows.add(son);
			seqAndPseq.put(entrySeq, "1");
		}
		// When no row is kept, seqAndPseq is not set on the option at all.
		if (!seqAndPseq.isEmpty()) {
			option.setVariableValue("seqAndPseq", JSONObject.toJSONString(seqAndPseq));
		}
		return createResultDataSet(resultRows);
	}

	/**
	 * 特征编号 -> 特征值: every feature on the list is a variable, null until a value is chosen; a feature with
	 * several chosen values gives their list.
	 */
	private Map<String, Object> getFeatureVarValues(Map<String, List<Map<String, Object>>> featureValMap,
			List<Map<String, Object>> featureDefList) {
		Map<String, Object> varValues = new LinkedHashMap<>();
		for (Map<String, Object> featureDef : featureDefList) {
			Object featureDefObj = featureDef.get("featureid");
			if (featureDefObj instanceof DynamicObject) {
				// A feature definition whose featureid is not a DynamicObject gives no variable.
				varValues.put(((DynamicObject) featureDefObj).getString("number"), null);
			}
		}
		for (List<Map<String, Object>> featureVals : featureValMap.values()) {
			for (Map<String, Object> featureVal : featureVals) {
				String featureNum = (String) featureVal.get("featureNum");
				// A chosen value without a feature number is ignored.
				if (StringUtils.isEmpty(featureNum)) {
					continue;
				}
				Object value = featureVal.get("entryvalue");
				// A feature chosen as "A" and then "B" ends up as the list [A, B].
				Object oldValue = varValues.get(featureNum);
				if (oldValue instanceof List) {
					((List<Object>) oldValue).add(value);
				} else if (oldValue != null) {
					List<Object> values = new ArrayList<>(2);
					values.add(oldValue);
					values.add(value);
					varValues.put(featureNum, values);
				} else {
					varValues.put(featureNum, value);
				}
			}
		}
		return varValues;
	}

	private boolean isValid(Date validDate, Date invalidDate) {
		// The valid date is inclusive and the invalid date exclusive. A search date equal to the
		// invalid date drops the row, and a null date on either end leaves that end open.
		return (validDate == null || !validDate.after(searchDate))
				&& (invalidDate == null || invalidDate.after(searchDate));
	}

	/**
	 * 运行组件的特征规则: false drops the row; a quantity rule sets entryqty, entryqtynumerator and
	 * entryqtydenominator (1) of the row.
	 */
	private boolean runRules(List<Long> ruleIds, Map<String, Object> varValues, Object[] son, Object[] bomHead,
			String materialNumber, OperateOption option) {
		for (Long ruleId : ruleIds) {
			// One load per rule per row, with no cache.
			DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "pdm_chararule", "name,formula,type");
			String formula = rule.getString("formula");
			String type = rule.getString("type");
			Object result;
			try {
				// The formula error replaces the engine's exception, and the cause is not
				// attached.
				result = FormulaEngine.runFormula(formula, varValues);
			} catch (Exception ex) {
				throw formulaError(bomHead, materialNumber, rule, option, ResManager.loadKDString(
						"超级BOM编码“%1$s”中组件编码 “%2$s” , 公式 “%3$s” 解析失败, 请修改。",
						"ParseFeatureListToMatListBusiness_1", "mmc-pdm-business"));
			}
			// A type "2" rule must return exactly "true" or "false", and a type "3" rule must
			// return a number. A rule of any other type is only checked for null and has no
			// effect.
			boolean typeNotAllow = result == null
					|| ("3".equals(type) && !CommonUtils.isNumber(result.toString()))
					|| ("2".equals(type) && !"true".equals(result.toString()) && !"false".equals(result.toString()));
			if (typeNotAllow) {
				throw formulaError(bomHead, materialNumber, rule, option, ResManager.loadKDString(
						"超级BOM编码“%1$s”中组件编码 “%2$s” , 公式 “%3$s” 返回结果与公式类型不一致, 请修改。",
						"ParseFeatureListToMatListBusiness_0", "mmc-pdm-business"));
			}
			// The first rule that gives false drops the row, and the rules after it do not run.
			if ("2".equals(type) && !Boolean.parseBoolean(result.toString())) {
				return false;
			}
			if ("3".equals(type)) {
				BigDecimal qty = new BigDecimal(result.toString().trim());
				// A negative quantity drops the row; zero is kept.
				if (qty.signum() < 0) {
					return false;
				}
				// When several quantity rules apply, the last one wins.
				son[10] = qty;
				son[11] = qty;
				son[12] = BigDecimal.ONE;
			}
		}
		return true;
	}

	private KDBizException formulaError(Object[] bomHead, String materialNumber, DynamicObject rule,
			OperateOption option, String message) {
		String exceptionMessage = String.format(message, bomHead[1], materialNumber, rule.getString("name"));
		// The details go on the option so the caller can tell which super BOM failed. The modify
		// time is given in epoch milliseconds, or "" when it is not a Date.
		option.setVariableValue("exceptionMessage", exceptionMessage);
		option.setVariableValue("errorSuperBomId", String.valueOf(bomHead[0]));
		option.setVariableValue("errorSuperBomModifytime",
				bomHead[2] instanceof Date ? String.valueOf(((Date) bomHead[2]).getTime()) : "");
		return new KDBizException(exceptionMessage);
	}

	private DataSet createResultDataSet(List<Object[]> resultRows) {
		// 结果行的RowMeta取自配置清单树形分录 (1 = 2 returns no rows)
		StringBuilder fields = new StringBuilder();
		for (String field : RESULT_FIELDS) {
			// The material is queried under the alias entrymaterial_id so that the column names
			// match RESULT_FIELDS.
			String source = "entrymaterial_id".equals(field) ? "entrymaterial" : field;
			fields.append(fields.length() == 0 ? "" : ",").append("treeentryentity.").append(source).append(' ')
					.append(field);
		}
		DataSet metaDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_productconfigure",
				fields.toString(), new QFilter[] { new QFilter("1", QCP.equals, 2) }, null);
		// Rows are appended by position, so each row array must follow the RESULT_FIELDS order
		// that built this meta.
		DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(metaDataSet.getRowMeta());
		for (Object[] resultRow : resultRows) {
			builder.append(resultRow);
		}
		return builder.build();
	}
}
