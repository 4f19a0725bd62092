/*
 * Runs the audit of change request documents and pushes the result onto the change engineering
 * BOMs (pdm_ecobom) they reference. Inside the operation transaction, each document stamps its
 * referenced BOMs, audits the BOMs of entries with version control D, runs ECNNewUtil.exeECNOp,
 * and then sets each BOM entry's estimate status from the entry's change type. A document that
 * throws is rolled back and dropped from the operation's entities, and the collected error text is
 * raised with success and failure counts. After the transaction, entries whose change type has
 * autoupdateorder create stock changes, and any failure text is saved into the document's errormsg
 * field.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;

/**
 * 变更申请单审核操作
 */
public class ECNNewAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ECNNewAuditOp.class);

    /**
     * 字段预加载
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The later methods read every field listed here, including pentry.ecotype (for statustype
        // and autoupdateorder) and errormsg (which is written after the transaction), so each must
        // be preloaded or those reads find no data.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");//库存组织
        e.getFieldKeys().add("billno");//单据编号
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("type");//变更类型
        e.getFieldKeys().add("errormsg");

        e.getFieldKeys().add("pentry.bomtype");//分组
        e.getFieldKeys().add("pentry.entryversioncontrol");//版本控制类型
        e.getFieldKeys().add("pentry.pentrynewversion");//新版本
        e.getFieldKeys().add("pentry.pentryoldversion");//旧版本
        e.getFieldKeys().add("pentry.pentryvaliddate");//变更生效日期
        e.getFieldKeys().add("pentry.pentryinvaliddate");//变更失效日期
        e.getFieldKeys().add("pentry.proentrymaterial");//产品
        e.getFieldKeys().add("pentry.proentrymaterialid");//产品ID
        e.getFieldKeys().add("pentry.pentryexecmode");//执行方式
        e.getFieldKeys().add("pentry.pentryexecdate");//执行日期
        e.getFieldKeys().add("pentry.pentryexecstatus");//执行状态

        e.getFieldKeys().add("pentry.pentrymaterialmodel");//物料编码
        e.getFieldKeys().add("pentry.pentryreplaceno");//物料编码
        e.getFieldKeys().add("pentry.pentryecreason");//变更原因
        e.getFieldKeys().add("pentry.ecobomid");//变更工程BOM
        e.getFieldKeys().add("pentry.ecotype");//变更类型

    }

    /**
     * 添加校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ECNNewAuditValidator());
    }

    /**
     * Does the change work document by document, so that one bad document does not stop the others
     * in the batch.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dyncol = e.getDataEntities();
        String opName = e.getOperationKey();
        // A blank key sets the cancel flag, and the equals check below then also returns, because
        // a blank key never equals "audit".
        if (StringUtils.isBlank(opName)) {
            e.setCancelOperation(true);
        }
        if (!StringUtils.equals("audit", opName)) {
            return;
        }

        StringBuilder errors = new StringBuilder();
        // Starts with every processed document and loses the ones that throw; it later replaces
        // the operation's entities, so later steps see only documents whose changes went through.
        List<DynamicObject> newObjList = new ArrayList<>(10);
        // Built once and used only for its type, so pentryAudit can load pdm_ecobom records
        // without rebuilding the type for each document.
        DynamicObject submitObjTem = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");

        for (int j = 0; j < dyncol.length; j++) {
            DynamicObject dObject = dyncol[j];
            newObjList.add(dObject);
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            // Each document gets its own handle, so a failure marks only this document's work for
            // rollback.
            TXHandle txHandle = TX.required();
            try {
                // The set drops duplicates when several entries point at the same change BOM; only
                // entries with a change type are counted.
                Set<Long> ecoBomIdSet = new HashSet<>(16);
                for (DynamicObject obj : pentrys) {
                    DynamicObject ecoType = obj.getDynamicObject("ecotype");
                    if (ecoType != null) {
                        Long ecoBomId = obj.getLong("ecobomid");
                        ecoBomIdSet.add(ecoBomId);
                    }
                }
                if (!ecoBomIdSet.isEmpty()) {
                    EcoUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
                }
                // 审核版本控制类型为D的分录对应的变更工程BOM
                pentryAudit(pentrys, submitObjTem);
                // 执行变更，再根据变更类型更新评估状态：A-评估完成，其他-重置评估
                String errorMMsg = ECNNewUtil.exeECNOp(dObject, true, opName);
                updateEstimateStatus(dObject);
                // Text returned by exeECNOp is added to the errors even when nothing was thrown,
                // and such a document stays in newObjList, so it still counts as a success.
                errors.append(errorMMsg);
            } catch (Exception ex) {
                // Removing the document keeps it out of the entity set written back below and out
                // of the success count.
                newObjList.remove(dObject);
                logger.error(ex);
                String errorMsg = ex.getMessage();
                // Some exceptions carry no message, so the full exception string is used instead
                // and the reason is never lost.
                if (errorMsg == null || "".equals(errorMsg)) {
                    errorMsg = PlatformUtils.getExceptionString(ex);
                }
                errors.append(errorMsg);
                // Rolls back the BOM updates, the BOM audit and the change work already done for
                // this document before the handle closes in finally.
                txHandle.markRollback();
            } finally {
                if (txHandle != null) {
                    txHandle.close();
                }
            }
        }
        e.setDataEntities(newObjList.toArray(new DynamicObject[0]));
        if (errors.length() > 0) {
            // Example: three documents, one throws; newObjList holds 2, so the message reports 2
            // successes, 3 - 2 = 1 failure and the joined reasons.
            throw new KDBizException(String.format(ResManager.loadKDString("变更完成，成功%1$s条，失败：%2$s条，原因：%3$s", "ECNNewAuditOp_1", "mmc-pdm-opplugin", new Object[0]), newObjList.size(), dyncol.length - newObjList.size(), errors.toString()));
        }
    }

    /**
     * Runs after the audit is committed, so a failure while creating stock changes is only
     * recorded on the document and the audit stays in place.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String opName = e.getOperationKey();
        if (StringUtils.isBlank(opName)) {
            return;
        }
        if (!StringUtils.equals("audit", opName)) {
            return;
        }
        DynamicObject[] dyncol = e.getDataEntities();
        List<DynamicObject> updateDataList = new ArrayList<>(16);
        for (int j = 0; j < dyncol.length; j++) {
            DynamicObject dObject = dyncol[j];
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            Set<Long> updateOrderPentryIdSet = new HashSet<>(16);
            for (DynamicObject obj : pentrys) {
                DynamicObject ecoType = obj.getDynamicObject("ecotype");
                // Only entries whose change type turns on autoupdateorder need affected orders
                // updated; a document with none of them is skipped entirely.
                if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                    updateOrderPentryIdSet.add(obj.getLong("id"));
                }
            }
            if (updateOrderPentryIdSet.isEmpty()) {
                continue;
            }
            String errorMsg = "";
            try {
                // The helper reports failure through the "errormsg" key of its result map; a
                // missing key counts as success.
                Map<String, Object> returnMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeByPentryId(updateOrderPentryIdSet);
                errorMsg = returnMap.get("errormsg") == null ? "" : returnMap.get("errormsg").toString();
            } catch (Exception ex) {
                logger.error(ex);
                errorMsg = PlatformUtils.getSimpleExceptionString(ex);
            }
            // Documents with no error text are not saved again, so only failed ones are updated
            // below.
            if (errorMsg == null || "".equals(errorMsg)) {
                continue;
            }
            // Keeps at most 1900 characters for the errormsg field; for example, a 2500-character
            // message keeps its first 1900.
            if (errorMsg.length() > 1900) {
                errorMsg = errorMsg.substring(0, 1900);
            }
            dObject.set("errormsg", errorMsg);
            updateDataList.add(dObject);
        }
        if (!updateDataList.isEmpty()) {
            // All failed documents are saved in one batch rather than one by one.
            SaveServiceHelper.update(updateDataList.toArray(new DynamicObject[updateDataList.size()]), OperateOption.create());
        }
    }

    /**
     * Audits, as one batch, the change BOMs of entries whose version control type is D; ecobomid
     * must hold a number, or Long.parseLong throws.
     */
    private void pentryAudit(DynamicObjectCollection pentrys, DynamicObject submitObjTem) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject obj : pentrys) {
            String controlVersion = obj.getString("entryversioncontrol");
            if ("D".equals(controlVersion)) {
                String ecobomid = obj.getString("ecobomid");
                list.add(Long.parseLong(ecobomid));
            }
        }
        if (list.size() > 0) {
            DynamicObject[] col = BusinessDataServiceHelper.load(list.toArray(new Object[list.size()]), submitObjTem.getDynamicObjectType());
            OperationResult result = OperationServiceHelper.executeOperate("audit", "pdm_ecobom", col, null);
            List<IOperateInfo> subInfoList = result.getAllErrorOrValidateInfo();
            // Only the first error or validation message is reported; the exception it raises is
            // caught in beginOperationTransaction, which rolls back the whole document.
            if (!subInfoList.isEmpty()) {
                String msg = ResManager.loadKDString(subInfoList.get(0).toString(),"ECNNewSubmitOp_0", "ECNNewAuditOp_0");
                throw new KDBizException(new ErrorCode("pdm-bom-eco", msg));
            }
        }
    }

    /**
     * Sets the estimate status of every entry of the referenced change BOMs from the statustype of
     * each document entry's change type; entries with no change type or a blank statustype are
     * left unchanged.
     */
    private void updateEstimateStatus(DynamicObject dObject) {
        DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
        List<Long> completeIdList = new ArrayList<>();
        List<Long> resetIdList = new ArrayList<>();
        for (DynamicObject obj : pentrys) {
            DynamicObject ecoType = obj.getDynamicObject("ecotype");
            if (ecoType == null) {
                continue;
            }
            String ecoTypeStatusType = ecoType.getString("statustype");
            if (ecoTypeStatusType == null || "".equals(ecoTypeStatusType)) {
                continue;
            }
            String ecobomid = obj.getString("ecobomid");
            Long ecoBomIdLong = Long.parseLong(ecobomid);
            // Statustype A marks the BOM's assessment as complete; any other non-blank value
            // resets it, so one document can add to both lists.
            if ("A".equals(ecoTypeStatusType)) {
                completeIdList.add(ecoBomIdLong);
            } else {
                resetIdList.add(ecoBomIdLong);
            }
        }

        if (!completeIdList.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", completeIdList.toArray());
            String selectProperties = "id,entry,entry.estimatestatus,entry.esremark";
            String esremark = ResManager.loadKDString("变更单审核时依据变更类型自动完成评估。", "ECNNewSubmitValidator_61", "mmc-pdm-opplugin", new Object[0]);
            DynamicObject[] col = BusinessDataServiceHelper.load("pdm_ecobom", selectProperties, new QFilter[]{qFilter});
            for (DynamicObject ecoBom : col) {
                DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
                int collSize = coll.size();
                for (int i = 0; i < collSize; i++) {
                    DynamicObject ecoBomEntry = coll.get(i);
                    // Every entry of the loaded BOM gets status C and the automatic-completion
                    // remark, whatever its current status.
                    ecoBomEntry.set("estimatestatus", "C");
                    ecoBomEntry.set("esremark", esremark);
                }
            }
            // The load selects only id and the entry status fields, so only those are carried into
            // this update.
            SaveServiceHelper.update(col);
        }

        if (!resetIdList.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", resetIdList.toArray());
            String selectProperties = "id,entry,entry.estimatestatus,entry.esremark";
            DynamicObject[] col = BusinessDataServiceHelper.load("pdm_ecobom", selectProperties, new QFilter[]{qFilter});
            for (DynamicObject ecoBom : col) {
                DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
                int collSize = coll.size();
                for (int i = 0; i < collSize; i++) {
                    DynamicObject ecoBomEntry = coll.get(i);
                    // A reset puts every entry back to status A and clears the remark left by an
                    // earlier automatic completion.
                    ecoBomEntry.set("estimatestatus", "A");
                    ecoBomEntry.set("esremark", "");
                }
            }
            SaveServiceHelper.update(col);
        }
    }
}
