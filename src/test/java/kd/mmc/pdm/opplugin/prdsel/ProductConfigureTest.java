/*
 * Tests the configuration-list operations on entity pdm_productconfigure against an in-memory
 * store that is reloaded from prdsel.json before each test. A test loads a stored list by id
 * through `run`, passing operation variables as name/value pairs, and then reads back the stored
 * tree rows with `tree`. It compares their material numbers as one comma-joined string from
 * `materials`. Covered are saving from chosen features, saving a checked selection, generating
 * order BOMs, delete and unsubmit, each with its refusals. Tests that change a rule, scheme or
 * list save it before running, so the operation reads the changed record.
 */
package kd.mmc.pdm.opplugin.prdsel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

/**
 * The configuration-list jobs (entity pdm_productconfigure) on src/test/resources/prdsel/prdsel.json: a bike whose
 * super BOM holds a frame (kept when COLOR == 'red'), a wheel (quantity SIZE * 2), a seat (no rule) and an expired
 * part.
 */
class ProductConfigureTest {

	/**
	 * Entity number used for every list load and operation in these tests.
	 */
	static final String LIST = "pdm_productconfigure";

	/**
	 * Feature choices passed as the featureRows variable: COLOR is value-required with red chosen
	 * and blue not, and SIZE has 3 chosen. So the frame's rule holds and the wheel's quantity is 3
	 * * 2 = 6.
	 */
	static final String RED_SIZE_3 = "[{\"featureDefId\":\"221\",\"featureDefNumber\":\"COLOR\",\"featureIsValueMust\":true,"
			+ "\"featureValues\":[{\"featureValue\":\"red\",\"featureValueName\":\"Red\",\"featureValueChoose\":true,\"featureValueSeq\":1},"
			+ "{\"featureValue\":\"blue\",\"featureValueChoose\":false,\"featureValueSeq\":2}]},"
			+ "{\"featureDefId\":\"222\",\"featureDefNumber\":\"SIZE\",\"featureValues\":[{\"featureValue\":\"3\",\"featureValueChoose\":true}]}]";

	/**
	 * Reads the whole fixture as UTF-8 text on each call, so a test can edit the text before
	 * loading it. The resource must be on the test classpath.
	 */
	static String data() throws IOException {
		try (InputStream in = ProductConfigureTest.class.getResourceAsStream("/prdsel/prdsel.json")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@BeforeEach
	void load() throws IOException {
		// Each test starts from the fixture, so saves made by one test never reach another.
		DataStore.fromJson(data());
	}

	/**
	 * Variables are read in pairs, name then value, so an odd count throws at vars[i + 1]. The
	 * bill is loaded from the store at call time, so changes saved just before are seen.
	 */
	static OperationResult run(String op, String entity, long id, String... vars) {
		OperateOption option = OperateOption.create();
		for (int i = 0; i < vars.length; i += 2) {
			option.setVariableValue(vars[i], vars[i + 1]);
		}
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
		return OperationServiceHelper.executeOperate(op, entity, new DynamicObject[] { bill }, option);
	}

	static String messages(OperationResult result) {
		List<String> all = new ArrayList<>();
		// String.valueOf turns a null top message into the text "null" instead of throwing. Every
		// message is joined with "|" so a contains check can match any one of them.
		all.add(String.valueOf(result.getMessage()));
		result.getAllErrorOrValidateInfo().forEach(info -> all.add(info.getMessage()));
		return String.join("|", all);
	}

	/**
	 * Reloads the list on each call, so the rows reflect what the last operation stored.
	 */
	static DynamicObjectCollection tree(long id) {
		return BusinessDataServiceHelper.loadSingle(id, LIST).getDynamicObjectCollection("treeentryentity");
	}

	static String materials(DynamicObjectCollection rows) {
		// Keeps the stored row order, so a result such as "BIKE,FRAME,WHEEL,SEAT" also checks the
		// order.
		return rows.stream().map(r -> r.getDynamicObject("entrymaterial").getString("number")).collect(Collectors.joining(","));
	}

	@Test
	void saveFeatureListKeepsTheRowsWhoseRulesHoldUnderOneRoot() {
		OperationResult result = run("donothing_savefeaturelist", LIST, 500, "featureRows", RED_SIZE_3);
		assertTrue(result.isSuccess(), messages(result));

		DynamicObjectCollection rows = tree(500);
		// The expired part is dropped, and the seat, which has no rule, is kept.
		assertEquals("BIKE,FRAME,WHEEL,SEAT", materials(rows));
		DynamicObject root = rows.get(0);
		// Only the root has pid 0. Every other row points at the root's primary key, which gives a
		// single root.
		assertEquals(0L, root.getLong("pid"));
		for (DynamicObject row : rows.subList(1, rows.size())) {
			assertEquals(root.getPkValue(), row.getLong("pid"));
		}
		assertEquals("1,2,3,4", rows.stream().map(r -> r.getString("seq")).collect(Collectors.joining(",")));
		// compareTo ignores scale, so a stored 6.00 still equals 6, which is SIZE 3 * 2.
		assertEquals(0, new BigDecimal("6").compareTo(rows.get(2).getBigDecimal("entryqty")));
		// The wheel row keeps the id of the super BOM entry it came from.
		assertEquals(302L, rows.get(2).getLong("superbomentryid"));
		// a new config code for the product, on the rows whose material is a configured part
		DynamicObject code = BusinessDataServiceHelper.loadSingle(500L, LIST).getDynamicObject("masterconfigcode");
		assertEquals("BIKE-0003", code.getString("number"));
		// Row 3 is the seat. It takes the list's master config code, while the frame in row 1 gets
		// none.
		assertEquals(code.getPkValue(), rows.get(3).getDynamicObject("configcode").getPkValue());
		assertNull(rows.get(1).getDynamicObject("configcode"));
		// The chosen COLOR value is also kept in the feature tree entry.
		assertEquals("red", BusinessDataServiceHelper.loadSingle(500L, LIST)
				.getDynamicObjectCollection("featuretreeentryentity").get(0).getString("entryvalue"));
	}

	@Test
	void changedFeaturesGiveAnotherTreeAndReplaceTheList() {
		// the only list in the store, so no other list shows the store which fields are references
		BusinessDataServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(LIST).getDynamicObjectType(),
				BusinessDataServiceHelper.load(new Object[] { 510L, 520L, 530L, 540L }, BusinessDataServiceHelper.newDynamicObject(LIST).getDynamicObjectType()));
		// First save with red and size 3, so the second save has an existing tree to replace.
		run("donothing_savefeaturelist", LIST, 500, "featureRows", RED_SIZE_3, "ids", "500");
		// Each replace must match RED_SIZE_3 exactly, or it changes nothing and the test would
		// save red again. The result unchooses red, chooses blue and sets SIZE to -1.
		String blue = RED_SIZE_3.replace("\"red\",\"featureValueName\":\"Red\",\"featureValueChoose\":true",
				"\"red\",\"featureValueChoose\":false").replace("\"blue\",\"featureValueChoose\":false", "\"blue\",\"featureValueChoose\":true")
				.replace("\"3\"", "\"-1\"");
		// The dataChanged variable marks the features as changed, so the stored tree is rebuilt
		// from the new choices.
		OperationResult result = run("donothing_savefeaturelist", LIST, 500, "featureRows", blue, "ids", "500", "dataChanged", "true");
		assertTrue(result.isSuccess(), messages(result));
		// no red frame, and a negative quantity drops the wheel
		assertEquals("BIKE,SEAT", materials(tree(500)));
	}

	@Test
	void multipleConfigCodesGiveEachConfiguredRowItsOwnCode() throws IOException {
		// Puts a params object in front of the first "session" key of the fixture, turning on
		// isMultipleConfigCode before the store loads.
		DataStore.fromJson(data().replaceFirst("\"session\"", "\"params\": {\"isMultipleConfigCode\": true}, \"session\""));
		run("donothing_savefeaturelist", LIST, 500, "featureRows", RED_SIZE_3);
		DynamicObjectCollection rows = tree(500);
		DynamicObject rootCode = rows.get(0).getDynamicObject("configcode");
		assertEquals("BIKE-0003", rootCode.getString("number"));
		// With that flag the seat row gets its own code rather than the root's code, and the frame
		// still gets none.
		assertNotEquals(rootCode.getPkValue(), rows.get(3).getDynamicObject("configcode").getPkValue());
		assertNull(rows.get(1).getDynamicObject("configcode"));
	}

	@Test
	void saveFeatureListRefusals() {
		String noColor = "[{\"featureDefId\":\"221\",\"featureDefNumber\":\"COLOR\",\"featureIsValueMust\":true,\"featureValues\":[]}]";
		// A value-required COLOR with an empty value list is refused with a message that names
		// COLOR.
		assertTrue(messages(run("donothing_savefeaturelist", LIST, 500, "featureRows", noColor)).contains("COLOR"));
		// without featureRows the definition's own "value required" decides
		assertTrue(messages(run("donothing_savefeaturelist", LIST, 500)).contains("特征定义“COLOR”需要选择特征值"));
		// Naming list 540 in ids is refused with the message that the list was already submitted
		// for audit.
		assertTrue(messages(run("donothing_savefeaturelist", LIST, 500, "featureRows", RED_SIZE_3, "ids", "540"))
				.contains("已提交审核"));
		// a rule of type 2 whose formula is not true/false
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(241L, "pdm_chararule");
		// Makes rule 241's formula a plain feature reference, which is not a true/false
		// expression.
		rule.set("formula", "COLOR");
		SaveServiceHelper.save(new DynamicObject[] { rule });
		OperationResult result = run("donothing_savefeaturelist", LIST, 500, "featureRows", RED_SIZE_3);
		// The failed save names rule R-RED and stores no tree rows at all.
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("R-RED"), result.getMessage());
		assertTrue(tree(500).isEmpty());
	}

	@Test
	void saveListKeepsTheSelectedRowsLinkedToTheirParents() {
		// Keeps the rows at seq 1, 2 and 4, which are BIKE, FRAME and SEAT.
		OperationResult result = run("donothing_savelist", LIST, 510, "selectTreeList", "1,2,4");
		assertTrue(result.isSuccess(), messages(result));
		DynamicObjectCollection rows = tree(510);
		assertEquals("BIKE,FRAME,SEAT", materials(rows));
		Object rootPk = rows.get(0).getPkValue();
		// The root gets a new primary key instead of the old 511, so the tree is rebuilt rather
		// than trimmed.
		assertNotEquals(511L, rootPk);
		assertEquals(0L, rows.get(0).getLong("pid"));
		assertEquals("", rows.get(0).getString("entrytype"));
		assertEquals(rootPk, rows.get(1).getLong("pid"));
		assertEquals(rootPk, rows.get(2).getLong("pid"));
		DynamicObject code = BusinessDataServiceHelper.loadSingle(510L, LIST).getDynamicObject("masterconfigcode");
		assertEquals(code.getPkValue(), rows.get(2).getDynamicObject("configcode").getPkValue());
		assertNull(rows.get(1).getDynamicObject("configcode"));
	}

	@Test
	void saveListRefusesASelectionAnotherListOfTheProductHolds() {
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(261L, "pdm_proconfigscheme");
		// isrepeatbom on scheme 261 turns on the check for an identical configuration.
		scheme.set("isrepeatbom", true);
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		assertTrue(run("donothing_savelist", LIST, 510, "selectTreeList", "1,2,4").isSuccess());
		// list 510 now holds BIKE, FRAME, SEAT; the same rows chosen for a new list
		OperationResult result = run("donothing_savelist", LIST, 510, "selectTreeList", "1,2,3");
		assertEquals("产品[BIKE]存在配置号为[BIKE-0003]的相同配置", result.getMessage());
	}

	@Test
	void saveListRefusals() {
		// the single-select parent BIKE with none of its single-select children checked
		DynamicObject list = BusinessDataServiceHelper.loadSingle(510L, LIST);
		// Unchecks the row in memory and runs on that object without saving it, so the operation
		// takes the selection from the checkbox values rather than from selectTreeList.
		list.getDynamicObjectCollection("treeentryentity").get(1).set("checkbox", false);
		OperationResult result = OperationServiceHelper.executeOperate("donothing_savelist", LIST,
				new DynamicObject[] { list }, OperateOption.create());
		assertTrue(messages(result).contains("父项[BIKE].选项控制为单选"), messages(result));
		// Naming list 510 itself in ids is refused because that list is being edited.
		assertTrue(messages(run("donothing_savelist", LIST, 510, "selectTreeList", "1,2", "ids", "510")).contains("正在被编辑"));
		assertTrue(messages(run("donothing_savelist", LIST, 520, "selectTreeList", "1,2", "ids", "540")).contains("已提交审核"));
		// None of these refusals changed list 510's four stored rows.
		assertEquals(4, tree(510).size());
	}

	@Test
	void orderBomPerConfiguredParentWithItsRowsPointingAtIt() {
		OperationResult result = run("donothing_createorderbom", LIST, 520);
		assertTrue(result.isSuccess(), messages(result));
		// Rows keyed by id: 521 is BIKE, 522 is SEAT with its own BOM, 523 sits under SEAT, and
		// 524 is WHEEL.
		Map<Long, DynamicObject> rows = tree(520).stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
		DynamicObject bikeBom = BusinessDataServiceHelper.loadSingle(rows.get(521L).getLong("bomid"), "pdm_mftbom");
		DynamicObject seatBom = BusinessDataServiceHelper.loadSingle(rows.get(522L).getLong("bomid"), "pdm_mftbom");
		assertEquals("BIKE", bikeBom.getDynamicObject("materialid").getString("number"));
		assertEquals("Admin", bikeBom.getDynamicObject("creator").getString("name"));
		assertEquals("SEAT", seatBom.getDynamicObject("materialid").getString("number"));
		DynamicObjectCollection bikeEntries = bikeBom.getDynamicObjectCollection("entry");
		// BIKE's order BOM has two entries, SEAT then WHEEL, and each row's bomentryid points at
		// its entry.
		assertEquals(2, bikeEntries.size());
		assertEquals(bikeEntries.get(0).getPkValue(), rows.get(522L).getLong("bomentryid"));
		assertEquals(bikeEntries.get(1).getPkValue(), rows.get(524L).getLong("bomentryid"));
		assertEquals("WHEEL", bikeEntries.get(1).getDynamicObject("entrymaterialid").getString("number"));
		assertEquals(seatBom.getDynamicObjectCollection("entry").get(0).getPkValue(), rows.get(523L).getLong("bomentryid"));
		// The entry for row 523 in the seat BOM is flagged as a jump level.
		assertTrue(seatBom.getDynamicObjectCollection("entry").get(0).getBoolean("entryisjumplevel"));
	}

	@Test
	void orderBomOfAFeatureListComesFromTheListQueryService() {
		OperationResult result = run("donothing_createorderbom", LIST, 530);
		assertTrue(result.isSuccess(), messages(result));
		DynamicObjectCollection rows = tree(530);
		assertEquals("BIKE,FRAME,WHEEL,SEAT", materials(rows));
		DynamicObject bom = BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("bomid"), "pdm_mftbom");
		// The feature list's BOM takes config code 700, and the wheel entry has quantity 6 as in
		// the saved feature list.
		assertEquals(700L, bom.getDynamicObject("configuredcode").getPkValue());
		DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
		assertEquals(0, new BigDecimal("6").compareTo(entries.get(1).getBigDecimal("entryqtynumerator")));
		assertEquals(entries.get(2).getPkValue(), rows.get(3).getLong("bomentryid"));
	}

	@Test
	void orderBomsOfFeatureListsAreGeneratedAgainAfterTheirDeletion() {
		Object[] ids = { 530L, 550L };
		DynamicObjectType listType = BusinessDataServiceHelper.newDynamicObject(LIST).getDynamicObjectType();
		// Reads bomid again from the trees on each call, so after regeneration it follows the new
		// BOMs.
		Supplier<List<DynamicObject>> boms = () -> Arrays.stream(ids).map(id -> BusinessDataServiceHelper
				.loadSingle(tree((Long) id).get(0).getLong("bomid"), "pdm_mftbom")).collect(Collectors.toList());
		// Builds "list rows;list rows|BOM entries;BOM entries" for lists 530 and 550, where each
		// entry is written material*quantity.
		Supplier<String> rows = () -> Arrays.stream(ids).map(id -> materials(tree((Long) id))).collect(Collectors.joining(";"))
				+ boms.get().stream().map(bom -> bom.getDynamicObjectCollection("entry").stream().map(e -> e.getDynamicObject("entrymaterialid")
						.getString("number") + "*" + e.getBigDecimal("entryqtynumerator").stripTrailingZeros()).collect(Collectors.joining(",")))
						.collect(Collectors.joining(";", "|", ""));
		assertTrue(OperationServiceHelper.executeOperate("donothing_createorderbom", LIST,
				BusinessDataServiceHelper.load(ids, listType), OperateOption.create()).isSuccess());
		String first = rows.get();
		assertEquals("BIKE,FRAME,WHEEL,SEAT;BIKE,WHEEL,SEAT|FRAME*1,WHEEL*6,SEAT*1;WHEEL*2,SEAT*1", first);
		// Deletes both generated BOMs, and the next run has to generate them again.
		assertTrue(OperationServiceHelper.executeOperate("delete", "pdm_mftbom", boms.get().toArray(new DynamicObject[0]),
				OperateOption.create()).isSuccess());
		OperationResult result = OperationServiceHelper.executeOperate("donothing_createorderbom", LIST,
				BusinessDataServiceHelper.load(ids, listType), OperateOption.create());
		assertTrue(result.isSuccess(), messages(result));
		assertEquals(first, rows.get());
		// Two BOMs come from the fixture and two are regenerated, so the count is 4 and no deleted
		// BOM remains.
		assertEquals(4, QueryServiceHelper.query("pdm_mftbom", "id", null).size());
	}

	@Test
	void orderBomRefusals() {
		// List 510 is not in the audited state, and list 540 already has order BOM OB-OLD.
		assertTrue(messages(run("donothing_createorderbom", LIST, 510)).contains("审核可用状态的才可生成订单BOM"));
		assertTrue(messages(run("donothing_createorderbom", LIST, 540)).contains("已经生成过订单BOM【OB-OLD】"));
		// audited list 510 has no super BOM: its failure comes after list 520's BOMs were saved, and undoes them
		DynamicObject list = BusinessDataServiceHelper.loadSingle(510L, LIST);
		// Audits list 510 by saving status C, so it passes the status check and fails later for
		// lack of a super BOM.
		list.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { list });
		// List 520 comes first in the batch, so its BOMs exist before list 510 fails.
		assertTrue(messages(OperationServiceHelper.executeOperate("donothing_createorderbom", LIST, BusinessDataServiceHelper.load(
				new Object[] { 520L, 510L }, list.getDynamicObjectType()), OperateOption.create())).contains("生成订单失败"));
		// The rollback clears 520's bomid and leaves only the fixture's two BOMs.
		assertEquals(0L, tree(520).get(0).getLong("bomid"));
		assertEquals(2, QueryServiceHelper.query("pdm_mftbom", "id", null).size());
	}

	@Test
	void deleteKeepsListsWhoseConfigCodeIsReferenced() {
		OperationResult result = OperationServiceHelper.executeOperate("delete", LIST,
				BusinessDataServiceHelper.load(new Object[] { 540L, 530L, 510L }, BusinessDataServiceHelper.newDynamicObject(LIST).getDynamicObjectType()),
				OperateOption.create());
		// List 540 is refused because its config code BIKE-0002 is referenced elsewhere, while 530
		// and 510 in the same batch are deleted.
		assertTrue(messages(result).contains("产品配置清单[PC-540]的配置号[BIKE-0002]已被其他单据引用"), messages(result));
		assertTrue(QueryServiceHelper.exists(LIST, new QFilter[] { new QFilter("id", "=", 540L) }));
		assertFalse(QueryServiceHelper.exists(LIST, new QFilter[] { new QFilter("id", "in", List.of(530L, 510L)) }));
	}

	@Test
	void unsubmitIsRefusedWhileOrderBomsExist() {
		// List 540 has an order BOM and is refused, while list 520 goes back to status A.
		assertTrue(messages(run("unsubmit", LIST, 540)).contains("已经生成订单BOM的配置清单不允许撤销"));
		assertTrue(run("unsubmit", LIST, 520).isSuccess());
		assertEquals("A", BusinessDataServiceHelper.loadSingle(520L, LIST).getString("status"));
	}
}
