/*
 * Removes records tied to an engineering change bill when the bill is deleted. onPreparePropertys
 * makes the operation load the product-entry fields read later, including version control, the new
 * version and ecobomid. After the operation, for each deleted bill, it collects the new-version
 * ids of version-control "B" entries and the ecobomid of every entry. It then deletes them from
 * bd_bomversion_new and pdm_ecobom, one batch per bill.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ECNNewDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.proentrymaterial");
        e.getFieldKeys().add("pentry.proentrymaterialid");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.entryversioncontrol");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryvaliddate");
        e.getFieldKeys().add("pentry.pentryinvaliddate");
        e.getFieldKeys().add("pentry.pentryexecmode");
        e.getFieldKeys().add("pentry.pentryexecdate");
        e.getFieldKeys().add("pentry.pentryexecstatus");
        e.getFieldKeys().add("pentry.pentrymaterialmodel");
        e.getFieldKeys().add("pentry.pentryreplaceno");
        e.getFieldKeys().add("pentry.pentryecreason");
        e.getFieldKeys().add("pentry.ecobomid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            data.getString("billno");
            DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
            List<Object> pkList = new ArrayList<>();
            List<Long> ecobomIdList = new ArrayList<>(10);
            for (int k = 0; k < pentrys.size(); k++) {
                DynamicObject pentry = pentrys.get(k);
                String entryversioncontrol = pentry.getString("entryversioncontrol");
                //删除单据的同时删除新版本
                if (StringUtils.equals(entryversioncontrol, "B")) {
                    // This is the version that ECNNewSaveOp assigns to "B" entries when the bill
                    // is saved.
                    DynamicObject pentrynewversion = pentry.getDynamicObject("pentrynewversion");
                    if (null != pentrynewversion) {
                        pkList.add(pentrynewversion.getPkValue());
                    }
                }
                String ecobomid = pentry.getString("ecobomid");
                // Every entry's ecobomid is collected, whatever its version control.
                ecobomIdList.add(Long.parseLong(ecobomid));
            }
            // Empty lists skip the delete call, so a bill with no such entries issues no delete.
            if(pkList.size()>0){
                DeleteServiceHelper.delete("bd_bomversion_new", new QFilter[]{new QFilter("id", "in", pkList)});
            }
            if(ecobomIdList.size()>0){
                DeleteServiceHelper.delete("pdm_ecobom", new QFilter[]{new QFilter("id", "in", ecobomIdList)});
            }
        }
    }
}
