package kd.mmc.pdm.common.constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置方案导入缓存: lookups shared by the configuration-scheme import, cleared before each file is parsed.
 */
public class ProconfigScheImConst {

	/** BOM展开配置, by number */
	public static final Map<String, Object> bomExpandMap = new ConcurrentHashMap<>();

	/** 物料, by number */
	public static final Map<String, Object> materialMap = new ConcurrentHashMap<>();

	/** 特征类下的特征定义, by feature type number */
	public static final Map<String, Object> featureTypeDefs = new ConcurrentHashMap<>();

	/** 特征类, by number */
	public static final Map<String, Object> featureTypeMap = new ConcurrentHashMap<>();

	/** 特征定义的特征值, by feature definition number */
	public static final Map<String, Object> featureDefVals = new ConcurrentHashMap<>();

	/** 特征定义, by number */
	public static final Map<String, Object> featureMap = new ConcurrentHashMap<>();

	/** 特征定义的特征值名称, by feature definition number */
	public static final Map<String, Object> featureDefValNames = new ConcurrentHashMap<>();

	/** 特征类信息, by row */
	public static final Map<String, Object> featureInfoMap = new ConcurrentHashMap<>();

	/** 特征类与特征定义的对应, by feature type number */
	public static final Map<String, Object> featureTypeDefMap = new ConcurrentHashMap<>();

	/**
	 * This class holds only static caches. ConcurrentHashMap throws NullPointerException on a null
	 * key or value, so callers must not put missing lookups.
	 */
	private ProconfigScheImConst() {
	}
}
