/*
 * Handles unsubmit of change bills under the "unsubmit" key, and other keys pass through
 * untouched. Inside the transaction it moves each entry's change-BOM dates back by its change
 * type's day count, mirroring the forward shift done on submit. After the transaction it sets the
 * status of every linked pdm_ecobom record to "A".
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;

/**
 * 工程变更单新的反提交操作服务。
 */
public class ECNNewUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the fields listed here can be read by the later steps; ecotype.trandatetoday and
        // ecobomid feed the date rollback and the status reset.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.bomtype");
        e.getFieldKeys().add("pentry.ecotype");
        e.getFieldKeys().add("pentry.ecotype.trandatetoday");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.entryversioncontrol");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryvaliddate");
        e.getFieldKeys().add("pentry.pentryinvaliddate");
        e.getFieldKeys().add("pentry.entryisbulkmaterial");
        e.getFieldKeys().add("pentry.proentrymaterial");
        e.getFieldKeys().add("pentry.proentrymaterialid");
        e.getFieldKeys().add("pentry.pentryexecmode");
        e.getFieldKeys().add("pentry.pentryexecdate");
        e.getFieldKeys().add("pentry.pentryexecstatus");
        e.getFieldKeys().add("pentry.pentrymaterialmodel");
        e.getFieldKeys().add("pentry.pentryreplaceno");
        e.getFieldKeys().add("pentry.pentryecreason");
        e.getFieldKeys().add("pentry.ecobomid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntity = e.getDataEntities();
        List<DynamicObject> successData = new ArrayList<>();
        String key = e.getOperationKey();
        if (StringUtils.isBlank(key)) {
            // A blank key cancels the operation, and no unsubmit work follows because a blank key
            // cannot equal "unsubmit".
            e.setCancelOperation(true);
        }
        if (StringUtils.equals("unsubmit", key)) {
            String selectsic = EcoUtils.getEcoBomSic();
            for (int j = 0; j < dataEntity.length; j++) {
                DynamicObject dObject = dataEntity[j];
                DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                for (int i = 0; i < pentrys.size(); i++) {
                    DynamicObject entry = pentrys.get(i);
                    DynamicObject ecoType = entry.getDynamicObject("ecotype");
                    if (ecoType != null) {
                        Long ecoBomId = entry.getLong("ecobomid");
                        int tranDateToDay = ecoType.getInt("trandatetoday");
                        // Example: a change type with trandatetoday 3 moves the dates back 3 days,
                        // undoing submit's shift. Unlike submit, the record is loaded only when a
                        // shift is due.
                        if (tranDateToDay > 0) {
                            DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom", selectsic);
                            ECNNewUtil.updateEcoBomTransDate(ecoBom, 0 - tranDateToDay);  //日期回退N天
                        }
                    }
                }
                // Every bill is kept, so the data entities are reset to the same bills.
                successData.add(dObject);
            }
            e.setDataEntities(successData.toArray(new DynamicObject[successData.size()]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        if (!StringUtils.equals("unsubmit", key)) {
            return;
        }
        List<Long> list = new ArrayList<>(16);
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
            for (DynamicObject pentry : pentrys) {
                // ecobomid is read as a string and parsed, so each entry must hold a numeric
                // change-BOM id or parseLong throws.
                String ecobomid = pentry.getString("ecobomid");
                list.add(Long.parseLong(ecobomid));
            }
        }
        QFilter qfilter = new QFilter("id", "in", list);
        // Only id and status are loaded, since status is the only field changed, and all records
        // are saved in one batch.
        DynamicObject[] col = BusinessDataServiceHelper.load("pdm_ecobom", "id,status", new QFilter[]{qfilter});
        for (DynamicObject sub : col) {
            sub.set("status", "A");
        }
        SaveServiceHelper.save(col);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Adds nothing beyond the base class behaviour.
        super.endOperationTransaction(e);
    }
}
