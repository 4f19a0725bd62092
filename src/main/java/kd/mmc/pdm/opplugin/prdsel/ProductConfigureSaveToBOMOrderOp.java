/*
 * Turns each product configuration entity into manufacturing BOM documents of type pdm_mftbom
 * inside a separate transaction. For each entity, classifyMap maps tree rows by id and builds a
 * parent-id to child-id list. It first replaces the rows from the configuration service when the
 * plan's configtype is "2", and it folds children of rows whose material has configproperties "3"
 * into their grandparent. setBomOrders builds one BOM per remaining parent row, and a shared
 * errorMap with "Cancel" and "CancelMessage" keys stops the work. The BOMs are saved in one batch:
 * a failed save deletes them and rolls back, and a successful one writes BOM and entry ids back
 * into the tree rows in seqColls order.
 */
package kd.mmc.pdm.opplugin.prdsel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 配置工单BOM的保存操作插件
 */
public class ProductConfigureSaveToBOMOrderOp extends AbstractOperationServicePlugIn {
	/**
	 * 定义日志
	 */
	private static Log logger = LogFactory.getLog(ProductConfigureSaveToBOMOrderOp.class);

	/**
	 * 准备字段
	 *
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Lists the properties that the later steps read from the configuration entity and its
		// tree rows, so that they are present on the data entities handed to
		// beforeExecuteOperationTransaction.
		e.getFieldKeys().add("enable");

		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("bomid");
		e.getFieldKeys().add("bomentryid");

		e.getFieldKeys().add("prodorgid");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("masterconfigcode");
		e.getFieldKeys().add("materielno");

		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("productconfigplan");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("superbom");
		e.getFieldKeys().add("entryauxproperty");
		e.getFieldKeys().add("entryversion");
		e.getFieldKeys().add("entryqtytype");
		e.getFieldKeys().add("entryqty");

		// Keys with the treeentryentity prefix name fields of each tree row; pid links a row to
		// its parent row's id, and classifyMap uses it to rebuild the hierarchy.
		e.getFieldKeys().add("treeentryentity.pid");
		e.getFieldKeys().add("treeentryentity.seq");
		e.getFieldKeys().add("treeentryentity.entryunit");

		// 损耗
		e.getFieldKeys().add("treeentryentity.entryfixscrap");
		e.getFieldKeys().add("treeentryentity.entryscraprate");

		e.getFieldKeys().add("treeentryentity.entrymaterial");
		e.getFieldKeys().add("treeentryentity.entryseq");
		e.getFieldKeys().add("treeentryentity.configcode");
		e.getFieldKeys().add("treeentryentity.entryversion");
		e.getFieldKeys().add("treeentryentity.entryauxproperty");
		e.getFieldKeys().add("treeentryentity.entryqtynumerator");
		e.getFieldKeys().add("treeentryentity.entryqtydenominator");
		e.getFieldKeys().add("treeentryentity.entryvaliddate");
		e.getFieldKeys().add("treeentryentity.entryinvaliddate");

		// bomid and bomentryid on the tree rows are the fields setBOMEntryidWhenSucess fills after
		// a successful save.
		e.getFieldKeys().add("treeentryentity.bomid");
		e.getFieldKeys().add("treeentryentity.bomentryid");
		e.getFieldKeys().add("treeentryentity.superbomentryid");

		e.getFieldKeys().add("treeentryentity.pmaterial");

		// 数量
		e.getFieldKeys().add("treeentryentity.entryqty");
		e.getFieldKeys().add("treeentryentity.pversion");
		// 跨层标识
		e.getFieldKeys().add("treeentryentity.entryisjumplevel");
		// 是否固定挂接
		e.getFieldKeys().add("treeentryentity.issolid");
		// 默认工作中心
		e.getFieldKeys().add("treeentryentity.workcenter");
		// 默认工位
		e.getFieldKeys().add("treeentryentity.workstation");
		// 工序投料数
		e.getFieldKeys().add("treeentryentity.workentryqty");

		e.getFieldKeys().add("treeentryentity.workentryid");
		e.getFieldKeys().add("treeentryentity.superbomid");

		// 取值优化
		e.getFieldKeys().add("treeentryentity.maxqtyopt");
		e.getFieldKeys().add("treeentryentity.minqtyopt");

		// 销售订单分录
		e.getFieldKeys().add("saleorderentity");
		// 销售订单分录内码
		e.getFieldKeys().add("saleorderentryid");
		// 销售订单分录行号
		e.getFieldKeys().add("saleorderentryseq");
		// 销售订单编号
		e.getFieldKeys().add("saleorderno");

		// 配置编码
		e.getFieldKeys().add("configcode");
	}

	/**
	 * 添加校验
	 *
	 * @param e
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ProductConfigureSaveToBOMOrderOpVal());
	}

	/**
	 * 在独立事务中生成订单BOM，生成失败时回滚
	 * 
	 * @param e
	 *            BeforeOperationArgs
	 */
	@SuppressWarnings("unused")
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// requiresNew gives BOM generation its own transaction. A failed save or any exception rolls
		// it back, and the exception is rethrown as a business error.
		try (TXHandle tx = TX.requiresNew("kd.mmc.pdm.opplugin.prdsel.ProductConfigureSaveToBOMOrderOp.saveBom")) {
			try {
				// saveBom returns true only when the batch save of generated BOMs fails. Entities
				// stopped by errorMap or by a service error only add messages to the operation
				// result and do not ask for rollback.
				boolean isFailed = saveBom(e);
				if (isFailed) {
					tx.setRollback(true);
				}
			} catch (Exception ex) {
				// Any exception lands here, including the KDBizException thrown by
				// setConfigTreeEntryFromService when the service call fails. The new transaction
				// is marked for rollback and the exception is wrapped once more with the generic
				// message.
				tx.markRollback();
				throw new KDBizException(ex, new ErrorCode("saveBom",
						ResManager.loadKDString("生成订单失败。", "ProductConfigureSaveToBOMOrderOp_0", "mmc-pdm-opplugin", new Object[0])),
						ex);
			}
		}
	}

	/**
	 * 遍历数据包最外层的对象
	 * 
	 * @param e
	 * @return
	 */
	public boolean saveBom(BeforeOperationArgs e) {
		// isFailed carries across entities. Once one entity's save fails it stays true, so the
		// whole requiresNew transaction rolls back, taking with it BOMs saved for earlier entities
		// in the same call, and later successes no longer set the result to success.
		boolean isFailed = false;
		// Each entity gets fresh maps and a fresh seqColls, so rows from one configuration are
		// never mixed into another's BOMs.
		for (DynamicObject dataEntity : e.getDataEntities()) {
			// 分录id与分录对象的映射
			Map<String, DynamicObject> idWithDynamicObject = new HashMap<>();
			// 一级下级关系集合，key值是父级id，value是：下级id集合（可以是逗号连接）
			Map<String, String> pidWithId = new HashMap<>();
			// 收集生成BOM子表行，保存成功生成的bomentryid
			List<DynamicObject> seqColls = new ArrayList<>();
			// 分类map
			boolean isSuccess = classifyMap(dataEntity, idWithDynamicObject, pidWithId);
			// classifyMap returns false only after a configuration-service error, which it has
			// already reported; the entity is then skipped without building any BOM.
			if (isSuccess) {
				// 业务校验不通过的逻辑
				Map<String, String> errorMap = new HashMap<>();
				DynamicObjectCollection bomOrders = new DynamicObjectCollection();
				// When pidWithId is empty, setBomOrders is skipped and the save below runs with an
				// empty bomOrders.
				if (!pidWithId.isEmpty()) {
					setBomOrders(idWithDynamicObject, pidWithId, errorMap, bomOrders, dataEntity, seqColls);
				}
				// errorMap holds the Cancel and CancelMessage of the first check that failed,
				// because each builder step returns as soon as the map is non-empty. Its message
				// becomes one error line, and nothing is saved for this entity.
				if (!errorMap.isEmpty()) {
					setErrorInfo(errorMap, e);
				} else {
					// All BOMs of this entity go to one save call with the plugin's operateOption,
					// so the save service validates them together.
					OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_mftbom",
							bomOrders.toArray(new DynamicObject[bomOrders.size()]), operateOption);
					// 删除保存失败的单据
					if (!executeOperate.isSuccess()) {
						// The same objects are passed to delete, so any of them stored by the
						// failed save are removed before the errors are copied into this
						// operation's result.
						OperationServiceHelper.executeOperate("delete", "pdm_mftbom",
								bomOrders.toArray(new DynamicObject[bomOrders.size()]), operateOption);
						// 工单BOM提交错误信息处理逻辑
						setErrorWhenOperationFailed(executeOperate, dataEntity);
						isFailed = true;
						getOperationResult().setSuccess(false);
					} else if (executeOperate.isSuccess()
							&& !executeOperate.getSuccessPkIds().isEmpty()) {
						// 成功时，BOM单据关联ID回写
						setBOMEntryidWhenSucess(dataEntity, seqColls, bomOrders, executeOperate);
						// 如果通过校验，确保后面有失败没有抛出时成功返回
						if (!isFailed) {
							// Only a save that reports at least one success pk reaches the
							// write-back; a successful save with an empty pk list changes nothing
							// on the configuration.
							getOperationResult().setSuccess(true);
						}
					}
				}
			}

		}

		return isFailed;
	}

	/**
	 * seqColls was filled per BOM as the parent row followed by its component rows, so one
	 * iterator walks it. Each loaded BOM consumes one row for bomid and then one row per entry for
	 * bomentryid. Example: seqColls [A, B, D] and one saved BOM with two entries give A.bomid the
	 * BOM pk, and B and D the two entry pks in entry order. After the write-back the configuration
	 * is saved and the new BOM numbers are published.
	 */
	private void setBOMEntryidWhenSucess(DynamicObject dataEntity, List<DynamicObject> seqColls,
			DynamicObjectCollection bomOrders, OperationResult executeOperate) {
		List<Object> successPkIds = executeOperate.getSuccessPkIds();
		DynamicObject[] successObjs = BusinessDataServiceHelper.load(successPkIds.toArray(new Object[successPkIds.size()]),
				bomOrders.get(0).getDynamicObjectType());
		Iterator<DynamicObject> iterator = seqColls.iterator();
		// The order of successObjs is taken from load(), not from bomOrders. The write-back
		// assumes both orders match the order in which seqColls was built.
		for (DynamicObject successObj : successObjs) {
			// 回写bom的主表ID
			Long successPkValue = Long.parseLong(successObj.getPkValue().toString());
			iterator.next().set("bomid", successPkValue);
			DynamicObjectCollection entrys = successObj.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				Long entryPkValue = Long.parseLong(entry.getPkValue().toString());

				iterator.next().set("bomentryid", entryPkValue);
			}
		}
		// 动态对象保存
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
		// The BOM numbers are joined with a comma after each one. For example, N1 and N2 give
		// "N1,N2,", and the substring drops the final comma to leave "N1,N2".
		StringBuilder builder = new StringBuilder();
		for (DynamicObject dynamicObject : successObjs) {
			builder.append(dynamicObject.getString("number")).append(',');
		}
		String bomNumbers = builder.toString().substring(0, builder.toString().length() - 1);
		// The joined numbers are appended as one element of the list from getSuccessPkIds, and
		// then that list's size and its elements joined by semicolons are stored as operateOption
		// variables. Example: a list holding 101 beforehand gives SuccssSize "2" and SuccssIds
		// "101;N1,N2;", with a trailing semicolon.
		List<Object> succssIds = getOperationResult().getSuccessPkIds();
		succssIds.add(bomNumbers);
		operateOption.setVariableValue("SuccssSize", String.valueOf(succssIds.size()));
		StringBuilder stringBuilder = new StringBuilder();
		for (Object succssId : succssIds) {
			stringBuilder.append(succssId).append(';');
		}
		operateOption.setVariableValue("SuccssIds", stringBuilder.toString());
	}

	// 工单BOM提交错误信息处理逻辑
	private void setErrorWhenOperationFailed(OperationResult executeOperate, DynamicObject dataEntity) {
		ValidateResultCollection validateResults = executeOperate.getValidateResult();
		List<ValidateResult> executeValidateErrors = validateResults.getValidateErrors();
		// number is only used as a message prefix; if it is null the prefix reads "null: ".
		Object number = dataEntity.get("number");
		// The operation's own errors and every validate result's messages are copied, each prefixed
		// with the configuration number; a failure with none of them gives its message.
		List<OperateErrorInfo> allErrorInfo = new ArrayList<>(executeOperate.getAllErrorInfo());
		for (ValidateResult validateResult : executeValidateErrors) {
			allErrorInfo.addAll(validateResult.getAllErrorInfo());
		}
		// An operation can fail with no error entries at all. A single blank error then carries
		// the result's overall message, so the user still sees one line.
		if (allErrorInfo.isEmpty()) {
			allErrorInfo.add(new OperateErrorInfo());
			allErrorInfo.get(0).setMessage(executeOperate.getMessage());
		}
		for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
			String message = operateErrorInfo.getMessage();
			OperateErrorInfo newError = new OperateErrorInfo();
			newError.setEntityKey("pdm_productconfigure");
			newError.setMessage(number + ": " + message);
			newError.setTitle(
					ResManager.loadKDString("生成订单BOM", "ProductConfigureSaveToBOMOrderOp_1", "mmc-pdm-opplugin"));
			newError.setErrorLevel(ErrorLevel.Error.name());
			getOperationResult().getAllErrorInfo().add(newError);
		}
	}

	/**
	 * 构造订单BOM的方法，使用保存服务实现继续校验
	 * 
	 * @param idWithDynamicObject
	 *            使用id与动态对象关联的map，主要用于根据id获取分录值，单分录copy
	 * @param pidWithId
	 *            一级下级关系集合，key值是父级id，value是：下级id集合（可以是逗号连接）
	 * @param errorMap
	 * @param bomOrders
	 * @param dataEntity
	 * @param seqColls
	 *            每张订单BOM的父项行及其子项行，按生成顺序
	 */
	private void setBomOrders(Map<String, DynamicObject> idWithDynamicObject, Map<String, String> pidWithId,
			Map<String, String> errorMap, DynamicObjectCollection bomOrders, DynamicObject dataEntity,
			List<DynamicObject> seqColls) {

		// prodorgid is the production org used for every material lookup and set as createorg on
		// each new BOM.
		DynamicObject orgfield = dataEntity.getDynamicObject("prodorgid");

		// firstRowId is the id list under the root key "0". It is the single top row's id, or
		// comma-joined ids when several rows have pid 0; in the latter case no pid equals it and
		// every BOM takes the lookup branch of copyMainProperties.
		String firstRowId = pidWithId.get("0");
		Set<Entry<String, String>> entrySet = pidWithId.entrySet();
		// A single key in pidWithId, whatever that key is, is treated as a tree that holds only
		// the main material, and it stops the entity with an error.
		if (entrySet.size() == 1) {
			String number = dataEntity.getString("number");
			// 直接设置errorMap的
			errorMap.put("Cancel", "mertiralSizeIsOne");
			errorMap.put("CancelMessage",
					String.format(ResManager.loadKDString("%1$s: 组件信息只有主物料，不允许生成订单BOM。",
							"ProductConfigureSaveToBOMOrderOp_2", "mmc-pdm-opplugin"), number));
			return;
		} else {
			// Iteration follows HashMap order. bomOrders and seqColls are both filled at the end
			// of each pass, which keeps them aligned in that order.
			for (Map.Entry<String, String> entry : entrySet) {
				String pid = entry.getKey();
				// The lookup runs before the root check; key "0" has no row and yields null, which
				// is never used because of the continue.
				DynamicObject parentObject = idWithDynamicObject.get(pid);

				// 如果key值为0，就要跳过了
				if (StringUtils.equals("0", pid)) {
					continue;
				}

				// 是否要生成子层级下的配置件的BOM单据
				DynamicObject matObj = parentObject.getDynamicObject("entrymaterial");
				// When the row has a material, a BOM is built for it only if configproperties is
				// "2".
				if (matObj != null) {
					String configproperties = matObj.getString("configproperties");
					/**
					 * 如果不是手配件，不生成BOM
					 */
					if (!"2".equals(configproperties)) {
						continue;
					}
				}

				// 新建一个订单BOM
				DynamicObject bomOrder = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
				// Any error stops the whole entity. BOMs already added to bomOrders stay
				// there, but errorMap being non-empty means they are never saved.
				setConstance(bomOrder, orgfield, dataEntity, errorMap);
				if (!errorMap.isEmpty()) {
					return;
				}
				DynamicObject materielno = parentObject.getDynamicObject("entrymaterial");

				setMaterial(dataEntity, materielno, bomOrder, errorMap, orgfield, "material");
				if (!errorMap.isEmpty()) {
					return;
				}
				copyMainProperties(dataEntity, firstRowId, pid, bomOrder, materielno, errorMap, parentObject);

				if (!errorMap.isEmpty()) {
					return;
				}

				copyComponentProperties(dataEntity, idWithDynamicObject, errorMap, orgfield, bomOrder, entry);

				if (!errorMap.isEmpty()) {
					return;
				}
				// A BOM is added only after every check has passed. Its parent row and then its
				// component rows, in the same split order, go to seqColls, matching the entry
				// order that copyComponentProperties created.
				bomOrders.add(bomOrder);
				seqColls.add(parentObject);
				for (String id : entry.getValue().split(",")) {
					seqColls.add(idWithDynamicObject.get(id));
				}
			}
		}
	}

	/**
	 * Adds one BOM entry per child id in the comma list, in list order. The first child that fails
	 * setMaterial stops the loop and leaves a half-filled entry, but that BOM is never added to
	 * bomOrders because errorMap is then non-empty.
	 */
	private void copyComponentProperties(DynamicObject dataEntity, Map<String, DynamicObject> idWithDynamicObject,
			Map<String, String> errorMap, DynamicObject orgfield, DynamicObject bomOrder,
			Entry<String, String> entry) {
		DynamicObjectCollection nowColls = bomOrder.getDynamicObjectCollection("entry");

		String[] ids = entry.getValue().split(",");
		// 从idWithDynamicObject中获取配置件的非主物料的分录，多个分录copy到BOMorder里面的分录里
		for (String id : ids) {
			DynamicObject sonObject = idWithDynamicObject.get(id);
			DynamicObject newComponent = nowColls.addNew();
			copyComponentPropertie(dataEntity, sonObject, newComponent, errorMap, orgfield);
			if (!errorMap.isEmpty()) {
				return;
			}
		}
	}

	/**
	 * 复制主属性
	 * 
	 * @param dataEntity
	 * @param firstRowId
	 * @param pid
	 * @param bomOrder
	 * @param materielno
	 * @param errorMap
	 * @param parentObject
	 */
	private void copyMainProperties(DynamicObject dataEntity, String firstRowId, String pid, DynamicObject bomOrder,
			DynamicObject materielno, Map<String, String> errorMap, DynamicObject parentObject) {
		// createorg is only used for the base-data filter of the BOM lookup on non-top rows, and
		// superbom only for the top row.
		DynamicObject createorg = dataEntity.getDynamicObject("createorg");
		DynamicObject superBom = dataEntity.getDynamicObject("superbom");
		String number = dataEntity.getString("number");
		DynamicObject productConfigPlanDO = dataEntity.getDynamicObject("productconfigplan");
		// 添加配置单据带入的配置编码
		bomOrder.set("configuredcode", parentObject.getDynamicObject("configcode"));

		// The top row takes version, auxproperty and yield rate from the configuration's own
		// superbom; any other parent row takes them from an existing BOM found for its material.
		if (StringUtils.equals(pid, firstRowId)) {
			copyFirstRowBOMProperties(number, superBom, bomOrder, errorMap, parentObject);
		} else {
			copyOtherRowBOMProperties(productConfigPlanDO, number, bomOrder, createorg, materielno, errorMap,
					parentObject);
		}
	}

	/**
	 * Copies version and auxproperty from the given BOM and checks its yield rate. Example:
	 * yieldrate 0.95 passes, which sets yieldrate, replaces auxproperty with the parent row's
	 * entryauxproperty and sets both quantity-option controls to 1. Yieldrate 0 or 1.2 fails,
	 * which leaves the source version and auxproperty on the BOM and fills errorMap. Both paths
	 * return the given BOM, and the callers ignore that result.
	 */
	private DynamicObject copyFirstRowBOMProperties(String number, DynamicObject superBom, DynamicObject bomOrder,
			Map<String, String> errorMap, DynamicObject parentObject) {

		DynamicObject version = superBom.getDynamicObject("version");
		DynamicObject auxproperty = superBom.getDynamicObject("auxproperty");
		DynamicObject entryauxproperty = parentObject.getDynamicObject("entryauxproperty");
		Object yieldrate = superBom.get("yieldrate");
		bomOrder.set("version", version);
		bomOrder.set("auxproperty", auxproperty);
		// yieldrate is converted through its string form, so the range test compares exact
		// decimals.
		BigDecimal bigDecimal = new BigDecimal(yieldrate.toString());
		// 判断yieldrate是否在(0,1]内
		if (bigDecimal.compareTo(BigDecimal.ONE) <= 0 && bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
			bomOrder.set("yieldrate", yieldrate);
			bomOrder.set("auxproperty", entryauxproperty);
			bomOrder.set("minqtyopt_optctl", BigDecimal.ONE);
			bomOrder.set("maxqtyopt_optctl", BigDecimal.ONE);
		} else {
			Object superBomNumber = superBom.get("number");
			errorMap.put("Cancel", "yieldrate");
			errorMap.put("CancelMessage", String.format(ResManager.loadKDString(
					"%1$s: 超级BOM编码“%2$s”字段”成品率”的值0E-10超出限定范围(0,1]。",
					"ProductConfigureSaveToBOMOrderOp_7", "mmc-pdm-opplugin"), number, superBomNumber));
			return superBom;
		}
		return superBom;
	}

	private DynamicObject copyOtherRowBOMProperties(DynamicObject productConfigPlanDO, String number,
			DynamicObject bomOrder, DynamicObject createorg, DynamicObject materielno, Map<String, String> errorMap,
			DynamicObject parentObject) {
		// BOM类型
		Long bomTypePk = 0L;
		if (productConfigPlanDO != null) {
			// 获取展开配置信息
			DynamicObject bomExpandConfig = productConfigPlanDO.getDynamicObject("bomexpandconfig");
			if (bomExpandConfig != null) {
				// The plan's bomexpandconfig reference is reloaded by pk as a full
				// mpdm_bomexpandconfig object before superbomtype is read from it.
				bomExpandConfig = BusinessDataServiceHelper.loadSingle(bomExpandConfig.getPkValue(),
						"mpdm_bomexpandconfig");
				// 获取上阶BOM类型
				DynamicObject bomTypeDO = bomExpandConfig.getDynamicObject("superbomtype");
				if (bomTypeDO != null) {
					bomTypePk = bomTypeDO.getLong("id");
				}

			}
		}

		DynamicObject verObj = parentObject.getDynamicObject("entryversion");
		// The lookup asks for one BOM of the parent material with status "C" and enable "1", and
		// with the row's version, or 0 when the row has none. It also requires replaceno 0,
		// auxproperty 0, the type chosen above, and data visible to the creating org.
		QFilter materialFilter = new QFilter("materialid", QCP.equals,
				Long.parseLong(materielno.getPkValue().toString()));
		QFilter statusFilter = new QFilter("status", QCP.equals, "C");
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		QFilter versionFilter = new QFilter("version", QCP.equals, verObj == null ? 0L : Long.parseLong(verObj.getPkValue().toString()));
		QFilter replaceNoFilter = new QFilter("replaceno", QCP.equals, 0L);
		QFilter auxPropertyFilter = new QFilter("auxproperty", QCP.equals, 0L);
		QFilter typeFilter = new QFilter("type", QCP.equals, bomTypePk);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",
				Long.parseLong(createorg.getPkValue().toString()));
		QFilter[] allDataFilter = { materialFilter, statusFilter, enableFilter, baseDataFilter, typeFilter, versionFilter, replaceNoFilter, auxPropertyFilter };
		// Only the three fields that copyFirstRowBOMProperties copies are loaded.
		DynamicObject superBom = BusinessDataServiceHelper.loadSingle("pdm_mftbom", "version, auxproperty, yieldrate",
				allDataFilter);
		// When no BOM matches, nothing is copied and no error is raised, so the new BOM goes to
		// save without a version or yield rate taken from a source BOM.
		if (superBom != null) {
			copyFirstRowBOMProperties(number, superBom, bomOrder, errorMap, parentObject);
		}
		return superBom;
	}

	/**
	 * 设置错误信息
	 * 
	 * @param errorMap
	 * @param e
	 */
	private void setErrorInfo(Map<String, String> errorMap, BeforeOperationArgs e) {
		setErrorInfo(errorMap);
	}

	private void setErrorInfo(Map<String, String> errorMap) {
		// Only CancelMessage reaches the user; the Cancel value just names which check failed.
		String message = errorMap.get("CancelMessage");
		OperateErrorInfo newError = new OperateErrorInfo();
		newError.setEntityKey("pdm_productconfigure");
		newError.setMessage(message);
		newError.setTitle(
				ResManager.loadKDString("生成订单BOM", "ProductConfigureSaveToBOMOrderOp_1", "mmc-pdm-opplugin"));
		newError.setErrorLevel(ErrorLevel.Error.name());
		getOperationResult().getAllErrorInfo().add(newError);
	}

	/**
	 * 构造单个分录
	 * 
	 * @param dataEntity
	 * @param sonObject
	 * @param newComponent
	 * @param errorMap
	 * @param orgfield
	 */
	private void copyComponentPropertie(DynamicObject dataEntity, DynamicObject sonObject,
			DynamicObject newComponent, Map<String, String> errorMap, DynamicObject orgfield) {

		// entrytype "A", the process sequence 0, operation number 10, owner type and validity
		// dates below are the same for every component, whatever the tree row holds.
		newComponent.set("entrytype", "A");
		DynamicObject materielno = sonObject.getDynamicObject("entrymaterial");
		// 检验分录的合法性，并带出物料生产信息
		setMaterial(dataEntity, materielno, newComponent, errorMap, orgfield, "entrymaterial");
		if (!errorMap.isEmpty()) {
			return;
		}

		BigDecimal fixScrap = sonObject.getBigDecimal("entryfixscrap");
		// setMaterial already set entrymaterialid to the mft info's masterid; this line sets it
		// again to the tree row's material, and that value is the one that stays.
		newComponent.set("entrymaterialid", materielno);
		newComponent.set("entryunit", sonObject.get("entryunit"));
		newComponent.set("entryversion", sonObject.get("entryversion"));
		newComponent.set("entryauxproperty", sonObject.get("entryauxproperty"));
		newComponent.set("entryqtytype", sonObject.get("entryqtytype"));
		newComponent.set("entryqtynumerator", sonObject.get("entryqtynumerator"));
		newComponent.set("entryqtydenominator", sonObject.get("entryqtydenominator"));
		newComponent.set("entryfixscrap", fixScrap);
		newComponent.set("entryscraprate", sonObject.get("entryscraprate"));
		// Validity starts at the current time from TimeServiceHelper and ends at a fixed constant
		// date built with the year-offset Date constructor.
		newComponent.set("entryvaliddate", TimeServiceHelper.now());
		newComponent.set("entryinvaliddate", new Date(129, 0, 1));
		newComponent.set("entryprocessseq", 0);
		newComponent.set("entryoperationnumber", 10);
		newComponent.set("entryownertype", "bos_org");
		// 子层级的配置编码集合
		newComponent.set("entryconfiguredcode", sonObject.get("configcode"));
		// 取值优化的最大、最小数量不大于0时取1
		BigDecimal maxQty = sonObject.getBigDecimal("maxqtyopt").compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE
				: sonObject.getBigDecimal("maxqtyopt");
		// Example: maxqtyopt 0 or -2 becomes 1, and 3 stays 3. minqtyopt follows the same rule on
		// its own.
		BigDecimal minQty = sonObject.getBigDecimal("minqtyopt").compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE
				: sonObject.getBigDecimal("minqtyopt");
		newComponent.set("maxqtyopt", maxQty);
		newComponent.set("minqtyopt", minQty);
	}

	/**
	 * 获取常量，以及经过校验
	 * 
	 * @param bomOrder
	 * @param orgfield
	 * @param dataEntity
	 * @param errorMap
	 */
	private void setConstance(DynamicObject bomOrder, DynamicObject orgfield, DynamicObject dataEntity,
			Map<String, String> errorMap) {
		// The current user's id from the request context becomes creator, and every new BOM starts
		// with status "A" and enable "1".
		long userId = Long.parseLong(RequestContext.get().getUserId());

		bomOrder.set("createorg", orgfield);
		bomOrder.set("creator", userId);
		bomOrder.set("createtime", new Date());
		bomOrder.set("status", "A");
		bomOrder.set("enable", "1");
		// 查询BOM类别,如果orderBOMType中有属性在下面属性中没有需要单独查询数据库
		DynamicObject productconfigplan = dataEntity.getDynamicObject("productconfigplan");
		DynamicObject orderBOMType = productconfigplan.getDynamicObject("orderbom");
		// The cache query uses id 0 when orderbom is empty. The null check below then fills
		// errorMap, so the query result is only used when a type is set.
		Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache("mpdm_bomtype",
				"id,number,name,issalebom,isversionvalid,isecnupdate,isversion,purpose,configtype",
				new QFilter[] { new QFilter("id", QCP.equals, orderBOMType == null ? 0L : orderBOMType.getLong("id")) });
		DynamicObject bomGroup = productconfigplan.getDynamicObject("bomgroup");
		bomOrder.set("group", bomGroup);
		if (null == orderBOMType) {
			String number = dataEntity.getString("number");
			// 直接设置errorMap的
			errorMap.put("Cancel", "orderBOMType");
			errorMap.put("CancelMessage", String.format(ResManager.loadKDString(
					"%1$s: 生成订单BOM需要填写配置方案中的订单类型。", "ProductConfigureSaveToBOMOrderOp_9", "mmc-pdm-opplugin"),
					number));
			return;
		}
		// The plan's reference is swapped for the cached mpdm_bomtype object with the listed
		// fields; if the cache has no entry for that id, the type becomes null.
		orderBOMType = typeMap.get(orderBOMType.getPkValue());

		bomOrder.set("type", orderBOMType);
	}

	/**
	 * 通过物料ID对象，获取物料生产信息，并按materielkey写入目标对象
	 * 
	 * @param dataEntity
	 * @param materielno
	 * @param bomOrder
	 * @param errorMap
	 * @param orgfield
	 * @param materielkey
	 */
	private void setMaterial(DynamicObject dataEntity, DynamicObject materielno, DynamicObject bomOrder,
			Map<String, String> errorMap, DynamicObject orgfield, String materielkey) {

		// 构造查询BD_MATERIALMFTINFO的过滤条件
		long org = orgfield.getLong("id");
		// orgNum only feeds the error message when no mft info is found.
		String orgNum = orgfield.getString("number");
		// The base-data filter limits bd_materialmftinfo to data the production org may use. It is
		// then narrowed to the material's master id, status "C" and enable "1", and loadSingle
		// returns one matching row.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org);
		QFilter materielFilter = new QFilter("masterid", "=", materielno.getPkValue());
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enbleFilter = new QFilter("enable", "=", "1");
		baseDataFilter.and(materielFilter).and(statusFilter).and(enbleFilter);
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo", getMaterialInfoField(),
				new QFilter[] { baseDataFilter });
		// 加载失败直接报错
		if (null == loadSingle) {
			String materielNumber = materielno.getString("number");
			String number = dataEntity.getString("number");
			// 直接设置errorMap的
			errorMap.put("Cancel", "materielNumber");
			errorMap.put("CancelMessage", String.format(
					ResManager.loadKDString(
							"%1$s: 物料编码 “%2$s” 在生产组织编码“【%3$s】”下不存在可用的物料生产信息。",
							"ProductConfigureSaveToBOMOrderOp_10", "mmc-pdm-opplugin"),
					number, materielNumber, orgNum));
			return;
		}

		String materialattr = loadSingle.getString("materialattr");
		// The mft info object itself is stored under materielkey: "material" for the BOM head and
		// "entrymaterial" for a component. The master material id goes to the matching id field.
		bomOrder.set(materielkey, loadSingle);
		if (StringUtils.equals("material", materielkey)) {
			bomOrder.set("materialid", loadSingle.get("masterid"));
		} else if ("entrymaterial".equals(materielkey)) {
			bomOrder.set("entrymaterialid", loadSingle.get("masterid"));
			bomOrder.set("entrymaterialattr", materialattr);
			// materialattr "10020" sets entryisjumplevel to true; any other value, null included,
			// sets it to false.
			if ("10020".equals(materialattr)) {
				bomOrder.set("entryisjumplevel", true);
			} else {
				bomOrder.set("entryisjumplevel", false);
			}
			DynamicObject supplyorg = (DynamicObject) loadSingle.get("supplyorgunitid");
			DynamicObject warehouse = (DynamicObject) loadSingle.get("warehouse");
			DynamicObject location = (DynamicObject) loadSingle.get("location");
			DynamicObject outstorageunit = (DynamicObject) loadSingle.get("outstorageunit");
			DynamicObject outwarehouse = (DynamicObject) loadSingle.get("outwarehouse");
			DynamicObject outwarelocation = (DynamicObject) loadSingle.get("outwarelocation");

			bomOrder.set("entryissuemode", loadSingle.getString("issuemode"));
			// Each referenced org, warehouse or location is stored as its pk, or as 0 when the mft
			// info leaves it empty.
			bomOrder.set("entrysupplyorg", supplyorg == null ? 0 : Long.parseLong(supplyorg.getPkValue().toString()));
			bomOrder.set("entrywarehouse", warehouse == null ? 0 : Long.parseLong(warehouse.getPkValue().toString()));
			bomOrder.set("entrylocation", location == null ? 0 : Long.parseLong(location.getPkValue().toString()));
			// iskeypart, isstockallot, isbulkmaterial and isbackflush are copied as their string
			// values.
			bomOrder.set("entryiskey", loadSingle.getString("iskeypart"));
			bomOrder.set("entryisstockalloc", loadSingle.getString("isstockallot"));
			bomOrder.set("entryoutorg",
					outstorageunit == null ? 0 : Long.parseLong(outstorageunit.getPkValue().toString()));
			// 领料仓
			if(outwarehouse == null) {
				bomOrder.set("entryoutwarehouse",0);
			}else {
				bomOrder.set("entryoutwarehouse", outwarehouse == null ? 0 : Long.parseLong(outwarehouse.getPkValue().toString()));
			}
			bomOrder.set("entryoutlocation",
					outwarelocation == null ? 0 : Long.parseLong(outwarelocation.getPkValue().toString()));

			bomOrder.set("entryisbulkmaterial", loadSingle.getString("isbulkmaterial"));
			bomOrder.set("entryisbackflush", loadSingle.getString("isbackflush"));

		}
	}

	/**
	 * 获取BD_MATERIALMFTINFO上查询的字段，调用者set方法要注意查找字段值
	 * 
	 * @return
	 */
	public String getMaterialInfoField() {

		// Keep this list in step with setMaterial: each field it reads from the loaded mft info,
		// such as issuemode or outwarehouse, has to be named here to be selected by loadSingle.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",masterid");
		sb.append(",masterid.isuseauxpty");
		sb.append(",masterid.configproperties");
		sb.append(",materialattr");
		sb.append(",issuemode");
		sb.append(",supplyorgunitid");
		sb.append(",warehouse");
		sb.append(",location");
		sb.append(",iskeypart");
		sb.append(",isstockallot");
		sb.append(",outstorageunit");
		sb.append(",outwarehouse");
		sb.append(",outwarelocation");
		sb.append(",isbulkmaterial");
		sb.append(",isbackflush");
		// 单据是否需要填写辅助属性值
		sb.append(",isbompauxattmust");
		return sb.toString();
	}

	/**
	 * 分类Map.
	 * <p>
	 * 所有的dynamicobject放到一个map，其key值为dynamicobject的id 再将一级下级关系提取出来存放在另一个map。 一级下级关系集合，key值是父级id，value是：下级id集合（可以是逗号连接）
	 * 
	 * @param dataEntity
	 * @param idWithDynamicObject
	 * @param pidWithId
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean classifyMap(DynamicObject dataEntity, Map<String, DynamicObject> idWithDynamicObject,
			Map<String, String> pidWithId) {
		// 从配置服务获取到的明细数据集合
		boolean isClassfyMap = setConfigTreeEntryFromService(dataEntity);
		// A false result means the configuration service reported an error, which has already been
		// added to the operation result.
		if (!isClassfyMap) {
			return false;
		}
		// Example: rows 1 (pid 0), 2 (pid 1), 3 (pid 1, configproperties "3") and 4 (pid 3) give
		// pidWithId {"0":"1", "1":"2", "3":"4"}. Row 3 is mapped by id but kept out of its
		// parent's list.
		DynamicObjectCollection originalColls = dataEntity.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject dynamicObject : originalColls) {
			// Ids and pids are handled as strings, so every key in both maps is the text form of a
			// row id.
			String pid = dynamicObject.get("pid").toString();
			String id = dynamicObject.get("id").toString();
			DynamicObject matObj = dynamicObject.getDynamicObject("entrymaterial");
			// The service's rows replace the stored rows before replenishDynamicData resolves their
			// entrymaterial ids, so no stored row loses its material there.
			String configproperties = matObj.getString("configproperties");

			// Every row, "3" rows included, goes into idWithDynamicObject so that the second pass
			// can find them as parents.
			idWithDynamicObject.put(id, dynamicObject);
			// 配置属性为配件不纳入pid和id关系集合
			if ("3".equals(configproperties)) {
				continue;
			}
			// Children are appended to their parent's list in collection order, joined by commas.
			String idString = pidWithId.get(pid);
			if (idString != null) {
				pidWithId.put(pid, idString + "," + id);
			} else {
				pidWithId.put(pid, dynamicObject.getPkValue().toString());
			}

		}

		// Map副本，便于删除元素
		Map<String, String> newPidWithId = mapCopy(pidWithId);
		// The loop walks a copy because it adds keys to pidWithId, and removals wait until after
		// it ends. Continuing the example: key "3" has parent row 3 with configproperties "3", so
		// row 4's quantity is multiplied by row 3's, row 4 is appended under row 3's parent to
		// give "1":"2,4", and key "3" is removed.
		Set<Entry<String, String>> entrySet = newPidWithId.entrySet();
		Set<String> removeSet = new HashSet<>(100);
		for (Map.Entry<String, String> entry : entrySet) {

			String pid = entry.getKey();
			DynamicObject pObj = idWithDynamicObject.get(pid);
			// The root key "0", and any pid without a row, is skipped here.
			if (pObj == null) {
				continue;
			}
			String ppid = pObj.get("pid").toString();
			// 父父级的分录行
			String pidString = pidWithId.get(ppid);
			DynamicObject matObj = pObj.getDynamicObject("entrymaterial");
			String configproperties = matObj.getString("configproperties");

			if ("3".equals(configproperties)) {
				String idString = pidWithId.get(pid);
				// 计算子级数量，并挂到父父级下
				calcFeatureEntrySonQty(pObj, idWithDynamicObject, idString);

				if (pidString != null) {
					pidWithId.put(ppid, pidString + "," + idString);
				} else {
					pidWithId.put(ppid, idString);
				}

				removeSet.add(pid);
			}
		}

		for (String pid : removeSet) {
			pidWithId.remove(pid);
		}

		return true;
	}

	/**
	 * 计算子级的数量
	 * 
	 * @param pObj
	 * @param idWithDynamicObject
	 * @param idString
	 */
	private void calcFeatureEntrySonQty(DynamicObject pObj, Map<String, DynamicObject> idWithDynamicObject,
			String idString) {
		if (pObj == null) {
			return;
		}
		// Each listed child's fraction is multiplied by the parent's, numerator by numerator and
		// denominator by denominator, rounding half up to the child's existing scale. Example:
		// parent 0.5 over 1 and child 3 over 4 at scale 0 give 1.5, rounded to 2, over 4.
		BigDecimal pNumer = pObj.getBigDecimal("entryqtynumerator");
		BigDecimal pDenomin = pObj.getBigDecimal("entryqtydenominator");
		String[] split = idString.split(",");
		for (String id : split) {
			// sonDO is changed in place, so the row later copied into a BOM entry already carries
			// the scaled quantity.
			DynamicObject sonDO = idWithDynamicObject.get(id);
			BigDecimal sonNumer = sonDO.getBigDecimal("entryqtynumerator");
			BigDecimal sonDenomin = sonDO.getBigDecimal("entryqtydenominator");
			// 分子，分母分别相乘并设值
			BigDecimal numerQty = pNumer.multiply(sonNumer).setScale(sonNumer.scale(), BigDecimal.ROUND_HALF_UP);
			BigDecimal denominQty = pDenomin.multiply(sonDenomin).setScale(sonDenomin.scale(), BigDecimal.ROUND_HALF_UP);
			sonDO.set("entryqtynumerator", numerQty);
			sonDO.set("entryqtydenominator", denominQty);
		}

	}

	/**
	 * 组织treeentryentity数据
	 * 
	 * @param dataEntity
	 * @return 是否执行成功
	 */
	private boolean setConfigTreeEntryFromService(DynamicObject dataEntity) {

		boolean isSuccess = true;
		DynamicObject proConfigPlanDO = dataEntity.getDynamicObject("productconfigplan");
		// With no plan, the query runs for id 0.
		long planPkValue = proConfigPlanDO != null ? proConfigPlanDO.getLong("id") : 0L;
		DynamicObject planDO = QueryServiceHelper.queryOne("pdm_proconfigscheme", "id,isdealresult,configtype",
				new QFilter[] { new QFilter("id", "=", planPkValue) });
		// 获取该配置方案是否处理过
		boolean isDealResult = planDO.getBoolean("isdealresult");
		String configType = planDO.getString("configtype");
		// The service is called only for configtype "2", and then only when the plan has not been
		// processed yet or the entity has no tree rows; otherwise the stored rows are used as they
		// are.
		if (!"2".equals(configType)
				|| (isDealResult && !dataEntity.getDynamicObjectCollection("treeentryentity").isEmpty())) {
			return isSuccess;
		}
		DynamicObjectCollection originalColls = dataEntity.getDynamicObjectCollection("treeentryentity");
		// 获取配置编码，调用服务获取明细信息
		DynamicObject configCode = dataEntity.getDynamicObject("masterconfigcode");
		JSONObject params = getDispatchServiceParams(dataEntity);
		try {
			JSONObject entryJson = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm",
					"proConfigListQueryService", "getConfigBomForWorkOrder", new Object[] { params.toString() });
			// A null reply, a missing data object or no entry for the master config code all keep
			// the stored rows and count as success.
			if (entryJson == null) {
				return isSuccess;
			}
			String serviceStatus = entryJson.getString("status");
			// 调用service查询成功
			if (!"success".equals(serviceStatus)) {
				// A non-success service status reports msg as an error and returns false, so
				// saveBom skips this entity.
				String msg = entryJson.getString("msg");
				setServiceErrorInfo("serviceExeFail", msg);
				return false;
			}
			// 调用data,返回字符串集合，data封装了明细集合
			if (entryJson.get("data") == null) {
				return isSuccess;
			}
			JSONObject data = (JSONObject) entryJson.get("data");
			// The reply's data is looked up by the master config code id, or 0 when the entity has
			// none, which is the single key sent in configCodeList.
			Object configCodeInfoObj = data.get(configCode == null ? 0L : configCode.getLong("id"));
			if (configCodeInfoObj == null) {
				return isSuccess;
			}
			JSONObject configCodeEntry = (JSONObject) configCodeInfoObj;
			String status = configCodeEntry.get("status") == null ? "" : configCodeEntry.get("status").toString();
			// 查询是否成功
			if ("success".equals(status)) {
				// 查询成功，往treeentryentity写明细数据
				originalColls.clear();
				// The stored tree rows are cleared first, so afterwards the entity holds only the
				// rows that the service returned.
				writeProConfDetail(configCodeEntry, originalColls, configCode);
			} else {
				// 报错返回
				String errorMsg = configCodeEntry.getString("errorMsg");
				setServiceErrorInfo("configDetailFail", errorMsg);
				// The service's stack-trace text goes to the info log, while errorMsg is what the
				// user sees.
				logger.info(configCodeEntry.getString("StackTrace"));
				return false;
			}
		} catch (Exception e) {
			// 这边服务可能返回异常
			logger.error(e.getCause());
			// The exception leaves this method and saveBom; beforeExecuteOperationTransaction
			// catches it, marks rollback and wraps it again.
			throw new KDBizException(new ErrorCode("get_entry_error", e.getMessage()), e);
		}

		return isSuccess;

	}

	/**
	 * @param cancelField
	 * @param msg
	 */
	private void setServiceErrorInfo(String cancelField, String msg) {
		// Service failures use the same errorMap shape, so they are reported through the same
		// setErrorInfo as the BOM checks.
		Map<String, String> errorMap = new HashMap<>(2);
		errorMap.put("Cancel", cancelField);
		errorMap.put("CancelMessage", msg);
		setErrorInfo(errorMap);
	}

	/**
	 * 构造调用配置服务的参数
	 * 
	 * @param dataEntity
	 * @return
	 */
	private JSONObject getDispatchServiceParams(DynamicObject dataEntity) {
		// 调用服务输入参数
		// "configCodeList":{"165147098406605824":0, "165147238508978176":0,
		// "192439715945511936":3 }
		// 需要将数据包请求到的参数传入服务中
		JSONObject codeObj = new JSONObject();

		// 获取主配置编码信息
		DynamicObject configCode = dataEntity.getDynamicObject("masterconfigcode");
		// Example: master config code id 123 and material id 456 give configCodeList {"123":0} and
		// matId 456; a missing code or material sends 0 instead. searchTime is the current time
		// and bomVer is null.
		DynamicObject materialNo = dataEntity.getDynamicObject("materielno");
		Long configCodePk = 0L;
		Long materialNoPk = 0L;
		if (configCode != null) {
			configCodePk = configCode.getLong("id");
		}
		if (materialNo != null) {
			materialNoPk = materialNo.getLong("id");
		}

		// Only the master config code is sent, with value 0, and setConfigTreeEntryFromService
		// reads the reply under the same id.
		codeObj.put(configCodePk.toString(), 0L);
		// 构造参数
		JSONObject params = new JSONObject();
		// 查询时间
		params.put("searchTime", new Date());
		params.put("isNeedProRoute", false);
		// 源单模式
		params.put("model", "model_pdm");
		// 源单配置编码集合
		params.put("configCodeList", codeObj);
		// 源单母数据物料
		params.put("matId", materialNoPk);
		// 上阶母版本号
		params.put("bomVer", null);

		return params;
	}

	/**
	 * 往treeentryentity集合写数据
	 * 
	 * @param configCodeEntry
	 * @param originalColls
	 * @param configCode
	 */
	private void writeProConfDetail(JSONObject configCodeEntry, DynamicObjectCollection originalColls,
			DynamicObject configCode) {

		if (configCodeEntry == null || originalColls == null) {
			return;
		}
		// 写数据
		Object treeentryentity = configCodeEntry.get("treeentryentity");
		// Each tree-row property whose name appears as a key in a JSON element is copied into a
		// new row. JSON keys that the row type lacks are ignored, and a reply whose
		// treeentryentity is not an array adds no rows.
		DataEntityPropertyCollection properties = originalColls.getDynamicObjectType().getProperties();
		if (treeentryentity instanceof JSONArray) {

			// 获取bd_bomversion字段集合，bd_flexauxprop字段集合，bd_material字段集合
			List<Long> materialPkList = new ArrayList<>(8);
			List<Long> attrPkList = new ArrayList<>(8);
			List<Long> versionPkList = new ArrayList<>(8);

			for (int i = 0; i < ((JSONArray) treeentryentity).size(); i++) {
				Object entryInfo = ((JSONArray) treeentryentity).get(i);
				// Null array elements are skipped, so the number of rows can be smaller than the
				// array.
				if (entryInfo == null) {
					continue;
				}
				// 添加明细对象数据
				DynamicObject treeEntry = originalColls.addNew();
				for (int j = 0; j < properties.size(); j++) {
					IDataEntityProperty property = properties.get(j);
					if (!((JSONObject) entryInfo).containsKey(property.getName())) {
						continue;
					}
					Object value = ((JSONObject) entryInfo).get(property.getName());
					// 基础资料下属字段值需要单独处理
					if ("entrymaterial".equals(property.getName())) {
						// This branch runs only when the element has an entrymaterial key. The
						// value then comes from entrymaterial_id and is stored as the raw id, and
						// replenishDynamicData swaps in the loaded object later.
						value = ((JSONObject) entryInfo).get("entrymaterial_id");
						// Only ids whose text matches the all-digits pattern are collected for
						// loading.
						if (value != null && Pattern.matches("^[0-9]*$", value.toString())) {
							materialPkList.add(Long.parseLong(value.toString()));
						}
						treeEntry.set("entrymaterial", value);
						continue;
					}
					if ("entryauxproperty".equals(property.getName())) {
						if (value != null && Pattern.matches("^[0-9]*$", value.toString())) {
							attrPkList.add(Long.parseLong(value.toString()));
						}
					} else if ("entryversion".equals(property.getName())) {
						if (value != null && Pattern.matches("^[0-9]*$", value.toString())) {
							versionPkList.add(Long.parseLong(value.toString()));
						}
					} else if ("configcode".equals(property.getName())) {
						// configcode ends up as the entity's master config code object whenever
						// the element carries a positive id, whatever that id is; zero, negative
						// or non-numeric values leave it unset.
						long configCodePk = 0L;
						if (value instanceof Long) {
							configCodePk = (Long) value;
						} else if (value != null && Pattern.matches("^[0-9]*$", value.toString())) {
							configCodePk = Long.parseLong(value.toString());
						}
						if (configCodePk > 0L) {
							treeEntry.set(property, configCode);
						}
						continue;
					}

					// Every other matching property is set from the raw JSON value, including
					// entryauxproperty and entryversion, which are replaced with loaded objects
					// afterwards.
					treeEntry.set(property, value);
				}
			}
			// 补充基础资料下属字段值
			replenishDynamicData(materialPkList, attrPkList, versionPkList, originalColls, configCode);
			return;
		}

	}

	/**
	 * 补充动态字段值
	 * 
	 * @param materialPkList
	 * @param attrPkList
	 * @param versionPkList
	 * @param originalColls
	 * @param configCode
	 */
	private void replenishDynamicData(List<Long> materialPkList, List<Long> attrPkList, List<Long> versionPkList,
			DynamicObjectCollection originalColls, DynamicObject configCode) {

		if (originalColls == null) {
			return;
		}

		// The collected ids are loaded from the cache in three batches, from bd_material,
		// bd_flexauxprop and bd_bomversion, each keyed by pk.
		String materialTableName = "bd_material";
		String attrPkTableName = "bd_flexauxprop";
		String versionPkTableName = "bd_bomversion";

		// 获取明细集合
		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper
				.loadFromCache(materialPkList.toArray(new Long[materialPkList.size()]), materialTableName);

		Map<Object, DynamicObject> auxPropMap = BusinessDataServiceHelper
				.loadFromCache(attrPkList.toArray(new Long[attrPkList.size()]), attrPkTableName);

		Map<Object, DynamicObject> versionMap = BusinessDataServiceHelper
				.loadFromCache(versionPkList.toArray(new Long[versionPkList.size()]), versionPkTableName);

		// 调用方法前，明细集合已经赋值完成了，要对动态字段单独做配置
		for (int i = 0; i < originalColls.size(); i++) {
			DynamicObject original = originalColls.get(i);
			// At this point each row's three fields still hold the raw values written by
			// writeProConfDetail.
			Object materialInfoPk = original.get("entrymaterial");

			Object auxPropPk = original.get("entryauxproperty");
			Object versionPk = original.get("entryversion");
			// 动态具体对象赋值
			if (materialInfoPk instanceof Long && materialMap != null) {
				// A Long material id that is missing from the map leaves the raw id in place,
				// while any non-Long value clears the material.
				DynamicObject mftInfoDO = materialMap.get((Long) materialInfoPk);
				if (mftInfoDO != null) {
					original.set("entrymaterial", mftInfoDO);
				}
			} else {
				original.set("entrymaterial", null);
			}
			// For the aux property and the version, a Long id missing from the map clears the
			// field, and so does any non-Long value.
			if (auxPropPk instanceof Long && auxPropMap != null) {
				original.set("entryauxproperty", auxPropMap.get((Long) auxPropPk));
			} else {
				original.set("entryauxproperty", null);
			}
			if (versionPk instanceof Long && versionMap != null) {
				original.set("entryversion", versionMap.get((Long) versionPk));
			} else {
				original.set("entryversion", null);
			}
		}

	}

	public Map<String, String> mapCopy(Map<String, String> dataMap) {
		// Entries are copied into a new HashMap, so classifyMap can add to and remove from the
		// source while iterating the copy; a null or empty source gives an empty map.
		Map<String, String> retMap = new HashMap<>(100);
		if (dataMap == null || dataMap.isEmpty()) {
			return retMap;
		}
		Set<Entry<String, String>> set = dataMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			retMap.put(entry.getKey(), entry.getValue());
		}
		return retMap;
	}

}
