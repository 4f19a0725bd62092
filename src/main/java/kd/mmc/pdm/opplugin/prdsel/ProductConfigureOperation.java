/*
 * Handles the "donothing_savelist" operation on a product selection list by rebuilding its product
 * configuration list (pdm_productconfigure) from the tree rows the user ticked. Before the
 * transaction, it refuses the operation when the existing list is locked for editing, submitted,
 * or built from a component-reference plan. It then copies the ticked rows, assigns configuration
 * codes, checks for an identical configuration, deletes the old list and saves the new one in a
 * separate transaction. The stages share state only through OperateOption variables: "ids" and
 * "seqAndPseq", set during the before stage, let the after stage reload the saved list and link
 * each row to its parent.
 */
package kd.mmc.pdm.opplugin.prdsel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.util.ConfigNumberGenerateUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Operation plugin; beforeExecuteOperationTransaction builds and saves the new list, and
 * afterExecuteOperationTransaction repairs its parent links, relying on the variables the first
 * one stored.
 */
public class ProductConfigureOperation extends AbstractOperationServicePlugIn {
    public ProductConfigureOperation() {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProductConfigureOperationVal());
    }

    /**
     * Runs only for donothing_savelist and only when both "ids" (the key of the saved list) and
     * "seqAndPseq" (child and parent seq pairs) are present; without either the saved rows keep
     * the pid values they were saved with.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        OperateOption operateOption = this.getOption();
        if (!StringUtils.equals("donothing_savelist", operationKey)) {
            return;
        }

        boolean containsIds = operateOption.containsVariable("ids");
        boolean containsSeqAndPseq = operateOption.containsVariable("seqAndPseq");
        if (!containsIds || !containsSeqAndPseq) {
            return;
        }

        // 保存成功后，设置父子结点ID
        setFinalDymicObject(operateOption);
    }

    /**
     * Reloads the saved list by its key and sets each listed row's pid to the primary key of its
     * parent row in that same list, because the keys of the newly saved rows only exist after the
     * save.
     */
    private void setFinalDymicObject(OperateOption operateOption) {
        String variableValue = operateOption.getVariableValue("ids");
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(variableValue)),
            "pdm_productconfigure");
        DynamicObjectCollection dynamicObjectCollection =
            loadSingle.getDynamicObjectCollection("treeentryentity");

        // 创建一个HashMap保存每个结点的seq和主键ID
        Map<Object, Object> seqAndIdMap = new HashMap<>();
        // Both maps are keyed by the seq value as stored, which the lookups below treat as an
        // Integer; a repeated seq keeps only its last row.
        Map<Object, DynamicObject> seqAndTreeMap = new HashMap<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Object seq = dynamicObject.get("seq");
            seqAndIdMap.put(seq, dynamicObject.getPkValue());
            seqAndTreeMap.put(seq, dynamicObject);
        }

        // 遍历每个ID设置父子关系
        String seqAndPseq = operateOption.getVariableValue("seqAndPseq");
        // Example: "3,1;4,3;" splits into "3,1" and "4,3"; String.split drops the trailing empty
        // piece, so no empty pair is processed.
        String[] seqAndPseqArray = seqAndPseq.split(";");
        List<DynamicObject> updateObj = new ArrayList<>(50);
        for (int i = 0; i < seqAndPseqArray.length; i++) {
            String seqAndPseqItem = seqAndPseqArray[i];
            String[] split = seqAndPseqItem.split(",");
            String seq = split[0];
            // For the pair "3,1" this picks row seq 3 and gives it the primary key of row seq 1 as
            // pid.
            DynamicObject dynamicObject = seqAndTreeMap.get(Integer.valueOf(seq));
            String pseq = split[1];
            Object pid = seqAndIdMap.get(Integer.valueOf(pseq));
            dynamicObject.set("pid", pid);
            updateObj.add(dynamicObject);
        }
        // update
        SaveServiceHelper.update(updateObj.toArray(new DynamicObject[0]));
    }

    /**
     * Runs before the transaction: first the edit-lock check, then validateOperation as a gate,
     * then, for each entity, the plan check, the row selection and the save of the replacement
     * list.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        OperateOption operateOption = this.getOption();
        if (operateOption.containsVariable("ids")) {
            String id = operateOption.getVariableValue("ids");
            QFilter ids = new QFilter("objectid", "=", id);
            QFilter entityKey = new QFilter("entitykey", "=", "pdm_productconfigure");
            QFilter operationKeyF = new QFilter("operationkey", "=", "modify");
            // A bos_datalock record for this list with operation key "modify" means the list is
            // open for editing, so the save is cancelled before anything is deleted.
            if (QueryServiceHelper.exists("bos_datalock", new QFilter[] {ids, entityKey, operationKeyF})) {
                e.setCancelMessage(ResManager.loadKDString("保存失败：对应配置清单正在被编辑，请关闭后再次尝试。",
                    "ProductConfigureOperation_2", "mmc-pdm-opplugin"));
                e.setCancel(true);
                return;
            }
        }
        // A false result either means a cancel set inside validateOperation or that there is
        // nothing to do (another operation key, or an unchanged tree); in the latter case the
        // operation goes on without rebuilding the list.
        if (!this.validateOperation(operationKey, operateOption, e)) {
            return;
        } else {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                // 若选型清单的配置方案的配置方式为“组件引用”，则不允许重复进行配置操作
                if (!isComponentMatch(dataEntity)) {
                    e.setCancelMessage(ResManager.loadKDString("生成的产品配置清单已提交审核，不允许再次保存。", "ProductConfigureOperation_0",
                        "mmc-pdm-opplugin"));
                    e.setCancel(true);
                    return;
                }

                // 获取前端传过来的勾选行号
                String[] indexs = new String[0];
                // "selectTreeList" holds comma-separated 1-based row numbers, such as "1,3,4".
                if (operateOption.containsVariable("selectTreeList")) {
                    String treeentryentityids = operateOption.getVariableValue("selectTreeList");
                    indexs = treeentryentityids.split(",");
                }
                DynamicObjectCollection selectedTreeList = new DynamicObjectCollection();
                // Splitting an empty string gives one blank element, so that case counts as no
                // selection; selectedTreeList then stays empty and the configuration key becomes
                // "".
                if (indexs.length > 1 || (indexs.length == 1 && !StringUtils.isBlank(indexs[0]))) {
                    getNewTreeList(indexs, selectedTreeList, dataEntity, operateOption);
                }

                // The delete of the old list and the save of the new one share a transaction, which a
                // cancel rolls back.
                try (TXHandle tx = TX.requiresNew("kd.mmc.pdm.opplugin.prdsel.ProductConfigureOperation.saveNewDynamicObject")) {
                    saveNewDynamicObject(operateOption, dataEntity, selectedTreeList, e);
                    if (e.isCancel()) {
                        tx.markRollback();
                    }
                }

            }
        }
    }

    /**
     * Sets uniquestr_tag on the selection list, optionally rejects a duplicate configuration,
     * deletes the previous list, saves the replacement through the "save" operation and stores the
     * new key in "ids" for the after stage; any failure is reported by cancelling e.
     */
    private void saveNewDynamicObject(OperateOption operateOption, DynamicObject dataEntity,
        DynamicObjectCollection selectedTreeList, BeforeOperationArgs e) {

        // 配置方案的“是否重复生成配置”字段为true时进行相同配置校验
        DynamicObject schemeObj = dataEntity.getDynamicObject("productconfigplan");
        // Compared as the string "true" below, so any other value, including null, skips the
        // duplicate check.
        String isrepeatbom = schemeObj.getString("isrepeatbom");

        // 得到物料
        DynamicObject prodMatObj = dataEntity.getDynamicObject("materielno");
        // 得到配置结果
        String uniquestr = getProConfigResult(selectedTreeList);

        // 求配置后的tag值并进行相同配置校验
        if ("true".equals(isrepeatbom)) {
            // 获取配置清单id，如果存在说明是修改配置
            String id = "";
            // The current list's id is passed so that it is not reported as a duplicate of itself.
            if (operateOption.containsVariable("ids")) {
                id = operateOption.getVariableValue("ids");
            }
            // 得到相同配置的配置号
            DynamicObject existConfigCodeObj = getTheSameConfig(uniquestr, prodMatObj, id);
            // 不允许重复
            if (existConfigCodeObj != null) {
                // The message names the product's number and the number of the configuration code
                // found on the matching list.
                String errorMsg = String.format(ResManager.loadKDString("产品[%1$s]存在配置号为[%2$s]的相同配置",
                    "ProductConfigureOperation_1", "mmc-pdm-opplugin", new Object[] {}),
                    prodMatObj.getString("number"), existConfigCodeObj.getString("number"));
                e.setCancelMessage(errorMsg);
                e.setCancel(true);
                return;
            } else {
                dataEntity.set("uniquestr_tag", uniquestr);
            }
        } else {
            dataEntity.set("uniquestr_tag", uniquestr);
        }

        // 删除当前已生成的对应配置清单，生成新的配置清单作为替换
        if (operateOption.containsVariable("ids")) {
            String id = operateOption.getVariableValue("ids");
            // "ids" must hold a single numeric key here, or parseLong throws.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id)),
                "pdm_productconfigure");
            // The existing list is deleted before the replacement is saved; if the save below
            // fails, the caller's rollback keeps the old list.
            BusinessDataServiceHelper.delete(loadSingle.getDynamicObjectType(), new DynamicObject[] {loadSingle});
        }

        // 调用保存
        DynamicObject newDynamicObject = this.getNewProductConfigListObject(dataEntity, selectedTreeList);
        // Passes the same OperateOption on, so the nested save sees every variable set so far,
        // including "configcode".
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_productconfigure",
            new DynamicObject[] {newDynamicObject}, operateOption);

        // Keys are appended with no separator, so a single saved list, as here, leaves "ids" set
        // to exactly its key, for example "123456".
        List<Object> successPkIds = executeOperate.getSuccessPkIds();
        if (!successPkIds.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Object successPkId : successPkIds) {
                ids.append(successPkId);
            }
            operateOption.setVariableValue("ids", ids.toString());
        } else {
            // Gathers the general operation errors together with the messages of each failed
            // validator.
            List<OperateErrorInfo> errorList = executeOperate.getAllErrorInfo();
            ValidateResultCollection errorCol = executeOperate.getValidateResult();
            List<ValidateResult> valResList = errorCol.getValidateErrors();
            for (ValidateResult res : valResList) {
                List<OperateErrorInfo> valErrorList = res.getAllErrorInfo();
                errorList.addAll(valErrorList);
            }

            // Every error is appended to the one cancel message.
            StringBuilder sb =
                new StringBuilder(ResManager.loadKDString("保存失败:", "ProductConfigureOperation_1",
                    "mmc-pdm-opplugin", new Object[] {}));
            for (OperateErrorInfo errorInfo : errorList) {
                sb.append(errorInfo.getMessage()).append(' ');
            }
            e.setCancelMessage(sb.toString().trim());
            e.setCancel(true);
        }
    }

    /**
     * 配置结果求tag
     * 
     * @param selectedTreeList
     * @return
     */
    private String getProConfigResult(DynamicObjectCollection selectedTreeList) {
        // Builds one key per selected row from material id, version id, auxiliary property id
        // (each "0" when the reference is absent), numerator and denominator. Example: material
        // 10, no version, auxiliary property 7, numerator 2 and denominator 1 give "100721". The
        // keys are then sorted and joined, so the order in which the rows were ticked does not
        // change the result. With no rows the result is "".
        if ((selectedTreeList != null) && (!selectedTreeList.isEmpty())) {

            List<String> list = new ArrayList<>(selectedTreeList.size());

            for (int i = 0; i < selectedTreeList.size(); i++) {
                DynamicObject obj = selectedTreeList.get(i);

                Object entryMat = obj.get("entrymaterial");
                Object entryVer = obj.get("entryversion");
                Object entryAuxp = obj.get("entryauxproperty");
                BigDecimal entryqtynumerator = obj.getBigDecimal("entryqtynumerator");
                BigDecimal entryqtydenominator = obj.getBigDecimal("entryqtydenominator");

                String entryMatId = "0";
                if (entryMat instanceof DynamicObject) {
                    entryMatId = ((DynamicObject)entryMat).getString("id");
                }

                String entryVerId = "0";
                if (entryVer instanceof DynamicObject) {
                    entryVerId = ((DynamicObject)entryVer).getString("id");
                }

                String entryAuxpId = "0";
                if (entryAuxp instanceof DynamicObject) {
                    entryAuxpId = ((DynamicObject)entryAuxp).getString("id");
                }

                String dataKey = entryMatId + entryVerId + entryAuxpId + entryqtynumerator.toString()
                    + entryqtydenominator.toEngineeringString();

                list.add(dataKey);
            }

            // 从小到大重新排序
            String[] retArray = list.toArray(new String[list.size()]);
            // This is string order, not numeric order: "21" sorts after "100".
            Arrays.sort(retArray);

            // 每个拼在一起
            StringBuilder uniquestr = new StringBuilder();
            for (String dataKey : retArray) {
                uniquestr.append(dataKey);
            }

            return uniquestr.toString();
        }

        return "";
    }

    /**
     * 判断是否有相同配置
     * 
     * @param uniquestr 配置结果
     * @param prodMatObj 物料
     * @param curId 当前配置清单id
     * @return 相同配置的配置号
     */
    private DynamicObject getTheSameConfig(String uniquestr, DynamicObject prodMatObj, String curId) {
        // 相同配置的配置号
        DynamicObject configcodeObj = null;

        // An empty key, as produced when no rows are selected, never matches, so no duplicate is
        // reported.
        if (uniquestr == null || "".equals(uniquestr)) {
            return configcodeObj;
        }

        // 查询条件
        QFilter filter = new QFilter("uniquestr_tag", "=", uniquestr);
        // The "!=" condition is built with 0 when there is no current id, but it is only added to
        // the filter below when an id is present.
        QFilter id = new QFilter("id", "!=", (curId == null || "".equals(curId)) ? 0L : Long.parseLong(curId));
        // With no product material the filter looks for material id 0.
        QFilter prodMat = new QFilter("materielno", "=", prodMatObj == null ? 0L : prodMatObj.getLong("id"));

        // 是否需要不同的ID
        if (curId != null && !"".equals(curId)) {
            filter = filter.and(id);
        }
        // 物料是否一样
        filter = filter.and(prodMat);

        // Looks for another list of the same material with the same key; only the first match is
        // used.
        DynamicObject proConfigListObj = BusinessDataServiceHelper.loadSingleFromCache("pdm_productconfigure",
            new QFilter[] {filter});

        if (proConfigListObj != null) {
            // The match's masterconfigcode can itself be null, in which case the caller treats it
            // as no duplicate and the save goes ahead.
            configcodeObj = proConfigListObj.getDynamicObject("masterconfigcode");
        }
        return configcodeObj;
    }

    /**
     * 如果“产品选型清单”选择的配置方案是“组件引用”类型不允许再次生成配置
     * @param dataEntity 产品选型清单
     * @return 是否允许生成配置
     */
    private boolean isComponentMatch(DynamicObject dataEntity) {
        // Returns true only when a plan is set and its configtype is not "2"; a missing plan also
        // gives false.
        DynamicObject productconfigplan = dataEntity.getDynamicObject("productconfigplan");
        if (null != productconfigplan) {
            Object configtype = productconfigplan.get("configtype");
            if (StringUtils.equals("2", configtype.toString())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only for donothing_savelist when the referenced list is not in status "C" and
     * the tree is new or flagged as changed. If the referenced list no longer exists, "ids" is
     * removed, so the rest of the run treats the save as a new list: nothing is deleted and no id
     * is excluded from the duplicate check.
     */
    private boolean validateOperation(String operationKey, OperateOption operateOption, BeforeOperationArgs e) {
        // 非保存清单操作不处理
        if (!StringUtils.equals("donothing_savelist", operationKey)) {
            return false;
        }
        // 保存前 校验是否在前端删除了之前生成的清单
        if (operateOption.containsVariable("ids")) {
            String id = operateOption.getVariableValue("ids");
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(id));
            DynamicObject productConfigure =
                BusinessDataServiceHelper.loadSingleFromCache("pdm_productconfigure", "status", new QFilter[] {qFilter});
            if (productConfigure == null) {
                operateOption.removeVariable("ids");
            } else {
                String status = productConfigure.getString("status");
                // Status "C" blocks the save, and this is the only false result here that also
                // cancels.
                if (StringUtils.equals("C", status)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("生成的产品配置清单已提交审核，不允许再次保存。", "ProductConfigureOperation_0",
                        "mmc-pdm-opplugin"));
                    return false;
                }
            }
        }
        boolean containsIds = operateOption.containsVariable("ids");
        boolean containsDataChanged = operateOption.containsVariable("dataChanged");
        // 修改情况下树形未发生变化不单独处理
        if (containsIds && containsDataChanged) {
            // Boolean.parseBoolean is true only for "true", ignoring case; any other value ends
            // processing without a cancel.
            if (!Boolean.parseBoolean(operateOption.getVariableValue("dataChanged"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies every property of the selection list onto a new pdm_productconfigure object by
     * matching names, so both types must share property names. Tree rows, sale order rows and the
     * creating org are handled separately.
     */
    private DynamicObject getNewProductConfigListObject(DynamicObject dataEntity,
        DynamicObjectCollection selectedTreeList) {
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("pdm_productconfigure");
        IDataEntityType dataEntityType = newDynamicObject.getDynamicObjectType();

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty iDataEntityProperty : properties) {
            if (StringUtils.equals("treeentryentity", iDataEntityProperty.getName())) {
                // The selected rows replace the tree entries as a whole collection, not row by
                // row.
                newDynamicObject.set("treeentryentity", selectedTreeList);
                continue;
            }
            if (StringUtils.equals("saleorderentity", iDataEntityProperty.getName())) {
                // 防止变精简后销售订单没了
                DynamicObjectCollection col = newDynamicObject.getDynamicObjectCollection("saleorderentity");
                DynamicObjectCollection colTmp = dataEntity.getDynamicObjectCollection("saleorderentity");
                // Only the sale order entry id, entry seq and order number are carried over for
                // each sale order row.
                for (int i = 0; i < colTmp.size(); i++) {
                    DynamicObject obj = col.addNew();
                    obj.set("saleorderentryid", colTmp.get(i).get("saleorderentryid"));
                    obj.set("saleorderentryseq", colTmp.get(i).get("saleorderentryseq"));
                    obj.set("saleorderno", colTmp.get(i).get("saleorderno"));
                }
                continue;
            }
            // 分配给产品组织字段用法问题，所以要传ID
            if (StringUtils.equals("createorg", iDataEntityProperty.getName())) {
                DynamicObject createorg = (DynamicObject)dataEntity.get("createorg");
                // The org's id is set rather than the object; the same is done for createorg_id.
                newDynamicObject.set(iDataEntityProperty.getName(), Long.valueOf(createorg.getLong("id")));
                continue;
            }
            if (StringUtils.equals("createorg_id", iDataEntityProperty.getName())) {
                DynamicObject createorg = (DynamicObject)dataEntity.get("createorg");
                newDynamicObject.set(iDataEntityProperty.getName(), Long.valueOf(createorg.getLong("id")));
                continue;
            }
            newDynamicObject.set(iDataEntityProperty.getName(), dataEntity.get(iDataEntityProperty.getName()));
        }
        // Set after the loop so that these values override whatever was copied: use org 0 and
        // status "A".
        newDynamicObject.set("useorg_id", Long.valueOf(0L));
        newDynamicObject.set("status", "A");
        return newDynamicObject;
    }

    /**
     * 通过选择的seq判断，生成新的treelist
     * 
     * @param indexs
     * @param selectedTreeList
     * @param dataEntity
     * @param operateOption
     */
    private void getNewTreeList(String[] indexs, DynamicObjectCollection selectedTreeList, DynamicObject dataEntity,
        OperateOption operateOption) {
        // Copies each ticked row into selectedTreeList, assigns row configuration codes, stores
        // the master code in "configcode", and records child and parent seq pairs in "seqAndPseq".
        DynamicObjectCollection allTreeList = dataEntity.getDynamicObjectCollection("treeentryentity");
        // 为设置pid属性，创建一个hashMap保存取出的动态对象
        Map<Object, DynamicObject> selectedTreeMap = new HashMap<>(indexs.length);
        Map<Object, Object> selectedTreeSeq = new HashMap<>(indexs.length);

        DynamicObject masterConfigCode = dataEntity.getDynamicObject("masterconfigcode");

        // The root is the first row whose pid is "0"; without one nothing is selected and the list
        // saves with no rows.
        String rootSeq = getRootElement(allTreeList);

        if ("".equals(rootSeq) || rootSeq == null) {
            return;
        }
        String configCode = "";

        // 主配置编码存在，则复用之
        if (masterConfigCode != null) {
            // The existing master code's primary key is reused as the code for the root row.
            configCode = String.valueOf(masterConfigCode.getPkValue());
        } else {
            // 主配置编码不存在，则自动生成
            Map<String, Object> params = new HashMap<>(10);
            // 主配置编码使用，参数为seq
            params.put("ventryseq", Integer.parseInt(rootSeq));

            // The generator returns a JSON object keyed by the seq passed in; the value for the
            // root seq is parsed as a long and set as the master code reference.
            JSONObject configJSON = ConfigNumberGenerateUtils.autoGenerateConfigNumer(dataEntity, "", params);
            // param seq作为key 生成的配置编码作为value 范围json对象
            configCode = configJSON.getString(String.valueOf(rootSeq));
            dataEntity.set("masterconfigcode", Long.valueOf(Long.parseLong(configCode)));
        }

        operateOption.setVariableValue("configcode", configCode);
        // This system parameter decides whether rows can get their own codes or all share the
        // master code.
        boolean isMultipleConfigCode = PdmParamSetHelper.getBooleanParamValue("isMultipleConfigCode");
        for (String index : indexs) {
            String newEntryCode = "";
            // Row numbers are 1-based: index "1" selects the first tree row.
            DynamicObject selectedTree = allTreeList.get(Integer.parseInt(index) - 1);
            DynamicObjectType dataEntityType = selectedTree.getDynamicObjectType();
            DynamicObject newTree = new DynamicObject(dataEntityType);

            // 数据属性拷贝
            readPropertity(selectedTree, newTree);

            // 获取entryseq、seq、pid属性
            Object seq = selectedTree.get("seq");
            // The full copy above fills every field; for seq 1, readFristPropertity then blanks
            // the type fields, resets the denominator and fills null values, while other rows are
            // copied again without id and pid.
            if (StringUtils.equals("1", seq.toString())) {
                readFristPropertity(selectedTree, newTree);
            } else {
                readPropertity(selectedTree, newTree);
            }

            // 处理行配置编码
            if (isMultipleConfigCode) {
                DynamicObject entryCode = selectedTree.getDynamicObject("configcode");
                // Three cases: a non-root row with no code gets a new one from the generator keyed
                // by its seq, the root row gets the master code, and a non-root row that already
                // has a code gets "0".
                if (entryCode == null && !rootSeq.equals(seq.toString())) {
                    // entryCode不存在且非根节点，则从号码服务获取
                    Map<String, Object> params = new HashMap<>(10);
                    // entryCode使用参数
                    params.put("ventryseq", seq);

                    JSONObject configJSON = ConfigNumberGenerateUtils.autoGenerateConfigNumer(dataEntity, "", params);
                    newEntryCode = configJSON.getString(String.valueOf(seq));
                } else if (rootSeq.equals(seq.toString())) {// 如果为根节点，则新的配置号和主配置编码一致
                    newEntryCode = configCode;
                } else {// 如果entryCode存在，但不是根节点，赋值为0
                    newEntryCode = "0";
                }
            } else {
                newEntryCode = configCode;
            }

            // 判断配置属性 entrycode
            DynamicObject entryMatrialDO = newTree.getDynamicObject("entrymaterial");
            String configProperties = (entryMatrialDO == null) ? "" : entryMatrialDO.getString("configproperties");
            // Only materials whose configproperties is "2" or "3" keep a code; for example "0" is
            // stored as 0, and all other materials get 0 whatever code was chosen.
            if ("2".equals(configProperties) || "3".equals(configProperties)) {
                newTree.set("configcode", Long.valueOf(Long.parseLong(newEntryCode)));
            } else {
                newTree.set("configcode", 0L);
            }

            // 加入到新treelist
            selectedTreeList.add(newTree);
            Object pid = selectedTree.get("pid");

            // Remembers old primary key to row and seq to old pid, so each row's parent can be
            // found by its old key in the next loop.
            selectedTreeMap.put(selectedTree.getPkValue(), selectedTree);
            selectedTreeSeq.put(seq, pid);
        }

        StringBuilder seqAndPseq = new StringBuilder();
        Set<Map.Entry<Object, Object>> entrySet = selectedTreeSeq.entrySet();

        for (Map.Entry<Object, Object> entry : entrySet) {
            Object seq = entry.getKey();
            Object pid = entry.getValue();

            // A parent that was not ticked is skipped, so that row gets no pair; for example, rows
            // 3 and 1 both ticked, with row 3 under row 1, give "3,1;".
            DynamicObject selectedTree = selectedTreeMap.get(pid);
            if (null == selectedTree) {
                continue;
            }
            Object pseq = selectedTree.get("seq");

            seqAndPseq.append(seq).append(',').append(pseq).append(';');
        }
        // "seqAndPseq" is set only when at least one pair was built, and otherwise keeps any
        // earlier value.
        if (!seqAndPseq.toString().trim().isEmpty()) {
            operateOption.setVariableValue("seqAndPseq", seqAndPseq.toString());
        }

    }

    /**
     * 获取根节点
     */
    private String getRootElement(DynamicObjectCollection allTreeList) {
        // Returns the seq of the first row whose pid reads as "0", or "" for a null or empty list
        // or when no row has that pid.
        String retSeq = "";
        if ((allTreeList == null) || (allTreeList.isEmpty())) {
            return retSeq;
        }
        for (int i = 0; i < allTreeList.size(); i++) {
            DynamicObject entryObj = allTreeList.get(i);
            String pid = entryObj.getString("pid");
            String enrtySeq = entryObj.getString("seq");
            if ("0".equals(pid)) {
                retSeq = enrtySeq;
                break;
            }
        }
        return retSeq;
    }

    /**
     * 根节点处理：拷贝指定字段，并清空或初始化部分字段
     * 
     * @param selectedTree
     * @param newTree
     */
    private void readFristPropertity(DynamicObject selectedTree, DynamicObject newTree) {
        // Copies six fixed fields, including pid, from the root row, then clears entrytype and
        // entryqtytype, sets the denominator to 1, skips id, and gives each remaining field that
        // is null on the source 0L for reference, date and long types or 0 for others.
        IDataEntityType mainType = newTree.getDataEntityType();
        DataEntityPropertyCollection properties = mainType.getProperties();

        // 拷贝这些字段
        List<String> buffer = new ArrayList<>();
        buffer.add("entryseq");
        buffer.add("seq");
        buffer.add("pid");
        buffer.add("entrymaterial");
        buffer.add("entryvaliddate");
        buffer.add("entryinvaliddate");

        for (String propName : buffer) {
            IDataEntityProperty iDataEntityProperty = properties.get(propName);
            Object propValue = selectedTree.get(iDataEntityProperty);
            newTree.set(iDataEntityProperty.getName(), propValue);
        }

        // 部分字段需要清空或者初始化
        for (IDataEntityProperty iDataEntityProperty : properties) {
            if (StringUtils.equals("entrytype", iDataEntityProperty.getName())
                || StringUtils.equals("entryqtytype", iDataEntityProperty.getName())) {
                newTree.set(iDataEntityProperty.getName(), "");
                continue;
            }
            if (StringUtils.equals("id", iDataEntityProperty.getName())) {
                continue;
            }
            if (StringUtils.equals("entryqtydenominator", iDataEntityProperty.getName())) {
                newTree.set(iDataEntityProperty.getName(), Integer.valueOf(1));
                continue;
            }

            Object propValue = selectedTree.get(iDataEntityProperty);
            if (null == propValue) {
                String typeName = iDataEntityProperty.getPropertyType().getSimpleName();
                if ("DynamicObject".equals(typeName) || "Date".equals(typeName) || "Long".equals(typeName)) {
                    newTree.set(iDataEntityProperty.getName(), 0L);
                } else {
                    newTree.set(iDataEntityProperty.getName(), 0);
                }
            }
        }

    }

    /**
     * Copies every property except id and pid: id is left out so the copy gets a key of its own,
     * and pid is left out because it refers to rows of the old list, which are linked again
     * through "seqAndPseq" after the save.
     */
    private void readPropertity(DynamicObject selectedTree, DynamicObject newTree) {
        IDataEntityType mainType = newTree.getDataEntityType();
        DataEntityPropertyCollection properties = mainType.getProperties();
        for (IDataEntityProperty iDataEntityProperty : properties) {
            if (StringUtils.equals(iDataEntityProperty.getName(), "id")) {
                continue;
            } else if (StringUtils.equals(iDataEntityProperty.getName(), "pid")) {
                continue;
            }
            Object propValue = selectedTree.get(iDataEntityProperty);
            newTree.set(iDataEntityProperty.getName(), propValue);
        }
    }
}
