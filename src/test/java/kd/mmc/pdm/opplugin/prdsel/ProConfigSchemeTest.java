/*
 * Runs configuration-scheme jobs on pdm_proconfigscheme against the fixture from
 * ProductConfigureTest.data(), rebuilt before each test. scheme builds an unsaved scheme from a
 * JSON string made of HEAD, a material id and extra fields. save, ProductConfigureTest.run or
 * Main.importRows then push it through the pipeline, and ProductConfigureTest.messages turns
 * results into text for the assertions.
 */
package kd.mmc.pdm.opplugin.prdsel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.Main;
import kd.mmc.pdm.common.constants.ProconfigScheImConst;

/**
 * The configuration-scheme jobs (entity pdm_proconfigscheme): save, enable / disable / audit / unaudit, import.
 */
class ProConfigSchemeTest {

	static final String SCHEME = "pdm_proconfigscheme";

	/**
	 * Ends with ", " so the next field can follow directly: config type 2, enable 1, org 100.
	 */
	static final String HEAD = "\"configtype\": \"2\", \"enable\": \"1\", \"createorg\": {\"entity\": \"bos_org\", \"id\": 100}, ";

	/**
	 * Left unclosed so a caller can append subentryentity before the closing "}". replace("1,",
	 * "2,") matches only the seq, since "231}" has no comma, giving a second row for the same
	 * feature type.
	 */
	static final String FEATURE_CLASS = "{\"seq\": 1, \"featuretype\": {\"entity\": \"mpdm_featuretype\", \"id\": 231}";

	@BeforeEach
	void load() throws IOException {
		DataStore.fromJson(ProductConfigureTest.data());
	}

	/**
	 * rest is appended right after the masterid object, so it must be empty or start with ", ".
	 * The object is built in the store but not saved.
	 */
	static DynamicObject scheme(String number, String material, String rest) {
		return DataStore.current().newObject(SCHEME, JSON.parseObject("{\"number\": \"" + number + "\", " + HEAD
				+ "\"masterid\": {\"entity\": \"bd_material\", \"id\": " + material + "}" + rest + "}"));
	}

	/**
	 * All given schemes go through save as one batch.
	 */
	static OperationResult save(DynamicObject... schemes) {
		return OperationServiceHelper.executeOperate("save", SCHEME, schemes, OperateOption.create());
	}

	@Test
	void saveListsEveryFeatureOfTheFeatureClass() {
		// The scheme names only feature 222 with value 2.5, yet the saved row lists two features:
		// SIZE, then COLOR with seq 2. Save therefore fills in the feature class's other features
		// and sets the component material to SEAT.
		OperationResult result = save(scheme("CS3", "204", ", \"featureinfo\": [" + FEATURE_CLASS
				+ ", \"subentryentity\": [{\"seq\": 1, \"featureid\": {\"entity\": \"mpdm_featuredef\", \"id\": 222}, \"featurevalue\": \"2.5\"}]}]"));
		assertTrue(result.isSuccess(), ProductConfigureTest.messages(result));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), SCHEME);
		DynamicObjectCollection features = saved.getDynamicObjectCollection("featureinfo").get(0)
				.getDynamicObjectCollection("subentryentity");
		assertEquals(2, features.size());
		assertEquals("SIZE", features.get(0).getDynamicObject("featureid").getString("number"));
		assertEquals("COLOR", features.get(1).getDynamicObject("featureid").getString("number"));
		assertEquals(2, features.get(1).getInt("seq"));
		assertEquals("SEAT", saved.getDynamicObject("materielnum").getString("number"));
	}

	@Test
	void saveRefusals() {
		// One batch of five schemes, each built to trip one rule. CS4 uses config type 1 with
		// bomopentype 1. CS5 uses material 202. CS6 repeats feature class 231. CS7 gives 2.55 for
		// SIZE. CS8 uses bike 201.
		String message = ProductConfigureTest.messages(save(
				scheme("CS4", "204", ", \"configtype\": \"1\", \"bomopentype\": \"1\""),
				scheme("CS5", "202", ", \"featureinfo\": [" + FEATURE_CLASS + "}]"),
				scheme("CS6", "204", ", \"featureinfo\": [" + FEATURE_CLASS + "}, " + FEATURE_CLASS.replace("1,", "2,") + "}]"),
				scheme("CS7", "204", ", \"featureinfo\": [" + FEATURE_CLASS
						+ ", \"subentryentity\": [{\"featureid\": {\"entity\": \"mpdm_featuredef\", \"id\": 222}, \"featurevalue\": \"2.55\"}]}]"),
				scheme("CS8", "201", "")));
		assertTrue(message.contains("配置方式等于组件时，不可选择不展开"), message);
		assertTrue(message.contains("配置类的特征类只允许分配给配置属性为配置件和特征件的物料"), message);
		assertTrue(message.contains("第1行与第2行特征类[FT1]存在重复"), message);
		assertTrue(message.contains("特征定义[SIZE]的[特征值类型]为数值且精度为1，[特征值]精度有误"), message);
		// the other schemes' errors do not skip the uniqueness check of the bike's scheme in the same batch
		assertTrue(message.contains("物料：[Bike]已经存在可用的配置方案"), message);
		// the bike already has an enabled scheme in org 1
		assertTrue(ProductConfigureTest.messages(save(scheme("CS8", "201", ""))).contains("物料：[Bike]已经存在可用的配置方案"));
		// The refused batch adds no scheme, so the count stays at four.
		assertEquals(4, QueryServiceHelper.query(SCHEME, "id", null).size());
		// The same uniqueness rule refuses auditing scheme 264.
		assertTrue(ProductConfigureTest.messages(ProductConfigureTest.run("audit", SCHEME, 264)).contains("已经存在可用的配置方案"));
	}

	@Test
	void saveWithoutMaterial() {
		// A scheme with no masterid still saves.
		OperationResult result = save(DataStore.current().newObject(SCHEME, JSON.parseObject("{\"number\": \"CS11\", " + HEAD
				+ "\"featureinfo\": [" + FEATURE_CLASS + "}]}")));
		assertTrue(result.isSuccess(), ProductConfigureTest.messages(result));
	}

	@Test
	void disableEnableAuditUnauditStampUserAndTime() {
		// Disable sets disabletor and disabletime and leaves enabletor empty. Enable then audit
		// set enabletor, clear disabletime and set audittime. Unaudit clears auditor and audittime
		// and returns status to A.
		ProductConfigureTest.run("disable", SCHEME, 263);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(263L, SCHEME);
		assertEquals("Admin", scheme.getDynamicObject("disabletor").getString("name"));
		assertNotNull(scheme.getDate("disabletime"));
		assertNull(scheme.get("enabletor"));
		ProductConfigureTest.run("enable", SCHEME, 263);
		ProductConfigureTest.run("audit", SCHEME, 263);
		scheme = BusinessDataServiceHelper.loadSingle(263L, SCHEME);
		assertEquals("Admin", scheme.getDynamicObject("enabletor").getString("name"));
		assertNull(scheme.get("disabletime"));
		assertNotNull(scheme.getDate("audittime"));
		ProductConfigureTest.run("unaudit", SCHEME, 263);
		scheme = BusinessDataServiceHelper.loadSingle(263L, SCHEME);
		assertNull(scheme.get("auditor"));
		assertNull(scheme.get("audittime"));
		assertEquals("A", scheme.getString("status"));
	}

	@Test
	void importClearsTheCachesAndSavesTheRowsThroughTheSaveOperation() {
		// Fills both import caches with stale entries to show that the import clears them before
		// reading rows.
		ProconfigScheImConst.materialMap.put("BIKE", "left from an earlier file");
		ProconfigScheImConst.featureMap.put("COLOR", "left from an earlier file");
		// CS10 repeats feature class 231 and is refused, while CS9 in the same import is saved
		// through the save operation, so its feature list is filled out to two and exactly one pk
		// succeeds.
		OperationResult result = Main.importRows(SCHEME, new DynamicObject[] {
				scheme("CS9", "204", ", \"featureinfo\": [" + FEATURE_CLASS
						+ ", \"subentryentity\": [{\"featureid\": {\"entity\": \"mpdm_featuredef\", \"id\": 222}}]}]"),
				scheme("CS10", "204", ", \"featureinfo\": [" + FEATURE_CLASS + "}, " + FEATURE_CLASS.replace("1,", "2,") + "}]") });
		assertTrue(ProconfigScheImConst.materialMap.isEmpty());
		assertTrue(ProconfigScheImConst.featureMap.isEmpty());
		assertTrue(ProductConfigureTest.messages(result).contains("第1行与第2行特征类[FT1]存在重复"));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), SCHEME);
		assertEquals("CS9", saved.getString("number"));
		assertEquals(2, saved.getDynamicObjectCollection("featureinfo").get(0).getDynamicObjectCollection("subentryentity").size());
		assertEquals(1, result.getSuccessPkIds().size());
	}
}
