package kd.mmc.pdm.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 配置号生成: creates and saves a configuration code (配置号) for the product of a configuration list.
 */
public class ConfigNumberGenerateUtils {

	/** 配置号 */
	public static final String CONFIGCODE_ENTITY = "bd_configuredcode";

	private ConfigNumberGenerateUtils() {
	}

	/**
	 * Saves a new configuration code for the bill's product material (materielno), numbered
	 * "material number-running number".
	 *
	 * @param bill 产品配置清单
	 * @param entityKey 单据标识 (empty for the bill's own entity)
	 * @param params "ventryseq": the tree row seq the code is made for
	 * @return {"ventryseq": "new configuration code id"}
	 */
	public static JSONObject autoGenerateConfigNumer(DynamicObject bill, String entityKey, Map<String, Object> params) {
		DynamicObject material = bill.getDynamicObject("materielno");
		// Without a material, the id is 0 and the prefix is just "-".
		long materialId = material == null ? 0L : material.getLong("id");
		String prefix = (material == null ? "" : material.getString("number")) + "-";
		DynamicObjectCollection codes = QueryServiceHelper.query(CONFIGCODE_ENTITY, "number",
				new QFilter[] { new QFilter("material", "=", materialId) });
		int maxNo = 0;
		for (DynamicObject code : codes) {
			String number = code.getString("number");
			// Numbers with another prefix are skipped. With prefix "M01-", the number "M01-0007"
			// gives 7.
			String suffix = number == null || !number.startsWith(prefix) ? "" : number.substring(prefix.length());
			if (CommonUtils.isNumber(suffix)) {
				maxNo = Math.max(maxNo, Integer.parseInt(suffix));
			}
		}
		DynamicObject configCode = BusinessDataServiceHelper.newDynamicObject(CONFIGCODE_ENTITY);
		// The suffix is padded to four digits, so the example above gives "M01-0008". Past 9999 it
		// widens.
		configCode.set("number", prefix + String.format("%04d", maxNo + 1));
		configCode.set("material", material);
		configCode.set("createorg", bill.getDynamicObject("createorg"));
		configCode.set("status", "C");
		configCode.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] { configCode });
		JSONObject result = new JSONObject();
		// The key is the ventryseq as text; a missing ventryseq gives the key "null".
		result.put(String.valueOf(params.get("ventryseq")), String.valueOf(configCode.getPkValue()));
		return result;
	}
}
