package kd.mmc.pdm.common.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 产品配置清单常量: how a row of the configuration engine's result fills a configuration-list tree row.
 */
public class ProductConfigureListConst {

	/**
	 * This class holds constants only.
	 */
	private ProductConfigureListConst() {
	}

	/**
	 * @return 配置清单树形分录字段 -> 配置引擎结果列; the column "entrymaterialid" stands for the loaded material
	 */
	public static Map<String, String> getProperties() {
		// A new map is built on each call, so callers may change it freely. LinkedHashMap keeps
		// the fields in the listed order.
		Map<String, String> properties = new LinkedHashMap<>(16);
		// This is the only field whose result column has a different name.
		properties.put("entrymaterial", "entrymaterialid");
		properties.put("entryunit", "entryunit");
		properties.put("entryversion", "entryversion");
		properties.put("entrytype", "entrytype");
		properties.put("entryqtytype", "entryqtytype");
		properties.put("entryqty", "entryqty");
		properties.put("entryqtynumerator", "entryqtynumerator");
		properties.put("entryqtydenominator", "entryqtydenominator");
		properties.put("entryscraprate", "entryscraprate");
		properties.put("entryfixscrap", "entryfixscrap");
		properties.put("entryvaliddate", "entryvaliddate");
		properties.put("entryinvaliddate", "entryinvaliddate");
		return properties;
	}
}
