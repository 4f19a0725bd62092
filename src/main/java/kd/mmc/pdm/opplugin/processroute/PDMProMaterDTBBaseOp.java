/*
 * Checks submitted production structure records so that no two records with the same BOM, process
 * route and creating organization have overlapping effective periods. On submit, checkDate first
 * compares the submitted records with each other. It reports every record that clashes and drops
 * it from the operation's valid list. It then checks each remaining record against stored records
 * through checkDates. Only records that pass both stages stay in the operation, and if none do,
 * the operation is cancelled.
 */
package kd.mmc.pdm.opplugin.processroute;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.VersionDataObj;
import kd.mmc.pdm.opplugin.prodatatpl.PDMBaseTplOp;

/**
 * 生产结构数据表-联动验证
 */
public class PDMProMaterDTBBaseOp extends PDMBaseTplOp{

    /**
     * Entity number that PDMBaseTplOp passes to loadSingle when it reloads records to stamp the
     * enable and audit fields.
     */
    @Override
    public String getEntityKeyImpl() {
        return "pdm_promaterdtb";
    }

    /**
     * Adds the key and date fields used by the overlap checks to the base class's fields, so
     * getLong and getDate can read them from the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bom.id");
        e.getFieldKeys().add("processroute.id");
        e.getFieldKeys().add("createorg.id");
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("invaliddate");
    }

    /**
     * Only the submit operation is checked here; every other operation key does nothing in this
     * method.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        switch (operationKey){
            case "submit":
                checkDate(e,validExtDataEntities);
                break;
            default:
        }
    }

    /**
     * Runs the two-stage duplicate check over the submit batch and narrows the valid entity list
     * to the records that pass both stages.
     */
    private void checkDate(BeforeOperationArgs e, List<ExtendedDataEntity> validExtDataEntities) {
        int size = validExtDataEntities.size();
        // Holds only records with both dates set, so a record missing a date is never used as the
        // other side of a comparison.
        Map<DynamicObject,VersionDataObj> map = new HashMap(size);
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            DynamicObject dataEntity = validExtDataEntity.getDataEntity();
            Date effectDate = dataEntity.getDate("effectdate");
            Date invalidDate = dataEntity.getDate("invaliddate");
            if(effectDate != null && invalidDate != null){
                map.put(dataEntity,new VersionDataObj(null,effectDate,invalidDate));
            }

        }
        Map<ExtendedDataEntity,List<DynamicObject>> errorMap = new HashMap<>(size);
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            DynamicObject dataEntity = validExtDataEntity.getDataEntity();
            Date effectDate = dataEntity.getDate("effectdate");
            Date invalidDate = dataEntity.getDate("invaliddate");
            // The three ids are joined with underscores into one key, and only records with equal
            // keys are compared by date. For example, bom 10, route 20 and org 30 give "10_20_30".
            long bomId = dataEntity.getLong("bom.id");
            long processRouteId = dataEntity.getLong("processroute.id");
            long createOrgId = dataEntity.getLong("createorg.id");
            // 主键字段
            String dataKey = bomId + "_" + processRouteId + "_" + createOrgId;
            // A record missing either date is compared with no other, either side.
            if(effectDate == null || invalidDate == null){
                continue;
            }
            List<DynamicObject> errorLs = new ArrayList<>(size);
            for (Map.Entry<DynamicObject, VersionDataObj> entry : map.entrySet()) {
                DynamicObject otherDataEntity = entry.getKey();
                // 排除本身
                if(otherDataEntity.equals(dataEntity)){
                    continue;
                }
                // 获取主键字段-比较
                long bomId_ot = otherDataEntity.getLong("bom.id");
                long processRouteId_ot = otherDataEntity.getLong("processroute.id");
                long createOrgId_ot = otherDataEntity.getLong("createorg.id");
                String dataKey_ot = bomId_ot + "_" + processRouteId_ot + "_" + createOrgId_ot;
                if(dataKey.equals(dataKey_ot)){
                    // 如果主键重复，判断日期
                    VersionDataObj value = entry.getValue();
                    Date effectDate_ot = value.getEffectDate();
                    Date invalidDate_ot = value.getInvalidDate();
                    // The strict comparisons mean that periods which only touch at an end do not
                    // clash. For 1 Jan–1 Mar against 1 Mar–1 Jun, the first test is true but the
                    // second is false, because 1 Mar is not after 1 Mar, so neither record is
                    // flagged.
                    if(effectDate.before(invalidDate_ot) && invalidDate.after(effectDate_ot)){
                        errorLs.add(otherDataEntity);
                    }
                }
            }
            // The overlap test is symmetric, so both records of a clashing pair land in errorMap
            // and each gets its own error.
            if(!errorLs.isEmpty()){
                errorMap.put(validExtDataEntity,errorLs);
                continue;
            }
        }
        // Each record that clashes within the batch gets one message, however many other records
        // it overlaps.
        for (Map.Entry<ExtendedDataEntity, List<DynamicObject>> entry : errorMap.entrySet()) {
            ExtendedDataEntity key = entry.getKey();
            String tip = ResManager.loadKDString("“BOM编码”、“工艺路线”、“生效区间” 的组合值与其他表单重复，请至少修改一项。","PDMProMaterDTBBaseOp_0","mmc-pdm-opplugin",new Object[0]);
            addErrMessage(key,tip);
        }
        Set<ExtendedDataEntity> extendedDataEntities = errorMap.keySet();
        // Records that clash within the batch are removed first, so they are not queried against
        // stored data and do not get a second message.
        validExtDataEntities.removeAll(extendedDataEntities);
        List<ExtendedDataEntity> newExtendedDataEntitys = new ArrayList<>(size);
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            String tip = ResManager.loadKDString(" “BOM编码”、“工艺路线”、“生效区间” 的组合值与其他表单重复，请至少修改一项。","PDMProMaterDTBBaseOp_1","mmc-pdm-opplugin",new Object[0]);
            // 当前数据是否有重复
            boolean isOk = checkDates(validExtDataEntity);
            // A record that clashes with stored data gets the same wording under a different
            // resource key and is left out of the new valid list.
            if(isOk){
                newExtendedDataEntitys.add(validExtDataEntity);
            }else{
                addErrMessage(validExtDataEntity,tip);
            }
        }
        // If no record survives, the whole operation is cancelled. Otherwise the valid list is
        // replaced, so later steps see only the passing records.
        if(newExtendedDataEntitys.isEmpty()){
            e.setCancel(true);
        }else{
            e.getValidExtDataEntities().clear();
            e.getValidExtDataEntities().addAll(newExtendedDataEntitys);
        }
    }


    /**
     * 日期校验
     */
    private boolean checkDates(ExtendedDataEntity validExtDataEntity){
        // Compares one record with stored records that have the same BOM, route and organization
        // and a status other than "A". When the record already has an id, the record itself is
        // excluded; a new record has id 0, so no id filter is added. Returns false on any strict
        // date overlap, and true when the record lacks either date.
        DynamicObject dataEntity = validExtDataEntity.getDataEntity();
        // 主键字段
        long bomId = dataEntity.getLong("bom.id");
        long processRouteId = dataEntity.getLong("processroute.id");
        long createOrgId = dataEntity.getLong("createorg.id");
        long id = dataEntity.getLong("id");
        Object effectDate = dataEntity.get("effectdate");
        Object invalidDate = dataEntity.get("invaliddate");
        List<QFilter> qfs = new ArrayList(4);
        QFilter bomQf = new QFilter("bom.id","=",bomId);
        QFilter prQf = new QFilter("processroute.id","=",processRouteId);
        QFilter coQf = new QFilter("createorg.id","=",createOrgId);
        QFilter status = new QFilter("status","!=","A");
        qfs.add(bomQf);
        qfs.add(prQf);
        qfs.add(coQf);
        qfs.add(status);
        if(id != 0){
            QFilter idQf = new QFilter("id","!=",id);
            qfs.add(idQf);
        }
        // 得到其他实体
        QFilter[] qFilters = qfs.toArray(new QFilter[qfs.size()]);
        String algoKey = "QueryPDMPro";
        Map<Long, VersionDataObj> map = new HashMap<>(16);
        // The data set is closed by try-with-resources. Rows are collected by id, so each stored
        // record is compared once.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pdm_promaterdtb", "id,effectdate,invaliddate", qFilters, null)) {
            dataSet.forEach(row -> {
              map.put(row.getLong("id"), new VersionDataObj(row.getLong("id"), row.getDate("effectdate"), row.getDate("invaliddate")));
            });
        }
        boolean isOk = true;
        if(effectDate instanceof Date && invalidDate instanceof Date){
            Date efDate = (Date)effectDate;
            Date inDate = (Date)invalidDate;
            for (Map.Entry<Long, VersionDataObj> entry : map.entrySet()) {
                VersionDataObj value = entry.getValue();
                Date effectDate_ot = value.getEffectDate();
                Date invalidDate_ot = value.getInvalidDate();
                // Stored rows with a missing date are skipped. The loop continues after a clash,
                // but once isOk is false it stays false.
                if(effectDate_ot != null && invalidDate_ot != null && efDate.before(invalidDate_ot) && inDate.after(effectDate_ot)){
                    isOk = false;
                }
            }
        }
        return isOk;
    }

    /**
     * Builds an error-level validation entry for the whole record, with row index 0, the loaded
     * date-check title and the given message, and adds it to the operation result.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "PDMProMaterDatesCheckError",
                ResManager.loadKDString("生失效日期检查 ","PDMProMaterDTBBaseOp_2","mmc-pdm-opplugin",new Object[0]),
                errMsg, errorLevel);
        operationResult.addErrorInfo(errInfo);
    }
}
