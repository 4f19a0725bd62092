/*
 * After an engineering change bill is saved, copies each product entry's ecobomid into ecobomdata.
 * For version-control "B" entries it also fills the product material master and the next BOM
 * version, then writes the bill again. onAddValidators registers ECNNewSaveValidator so it runs as
 * part of the save.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNNewSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new ECNNewSaveValidator());
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            String ecnbillno = data.getString("billno");
            DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
            for (int k = 0; k < pentrys.size(); k++) {
                DynamicObject pentry = pentrys.get(k);
                // Runs for every entry, not only "B" ones; the value persists only through the
                // update at the end of the bill.
                pentry.set("ecobomdata",pentry.getLong("ecobomid"));
                //制定版本的时候要初始化新版本
                String entryversioncontrol = pentry.getString("entryversioncontrol");
                if (StringUtils.equals(entryversioncontrol, "B")) {
                    DynamicObject product = pentry.getDynamicObject("proentrymaterial");
                    DynamicObject mater = pentry.getDynamicObject("proentrymaterialid");
                    if(product!=null||mater!=null) {
                        // When only the product material is set, its masterid is used and stored
                        // back, so proentrymaterialid is filled for later reads.
                        if (mater == null)
                        {
                            mater = product.getDynamicObject("masterid");
                            pentry.set("proentrymaterialid",mater);
                        }

                        DynamicObject bom = pentry.getDynamicObject("pentrybom");
                        DynamicObject org = bom.getDynamicObject("createorg");
                        // The next version depends on the BOM's creating organization, the
                        // material master and this bill's number.
                        DynamicObject pentrynewversion = BOMVersionUtil.getNextVersionByECN(org,mater,ecnbillno);
                        pentry.set("pentrynewversion",pentrynewversion);
                    }
                }
            }
            // Writes each bill once more, persisting ecobomdata, the material master and the new
            // version set above, because this hook runs after the save transaction.
            SaveServiceHelper.update(data);
        }
    }
}
