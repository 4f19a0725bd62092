/*
 * Drives the submit operation of the change bill. It declares the fields to load, registers
 * ECNNewSubmitValidator, and inside the transaction updates each entry's linked pdm_ecobom record.
 * beginOperationTransaction acts only on the "submit" key: it shifts dates by the change type's
 * day count, refreshes keys and values, and keeps a bill only if some entry's BOM type is not
 * flagged isecnversion. After the transaction, every entry gets ecobomid copied into ecobomdata.
 * Each "B" entry is linked to the version found for this bill number through the BOM's creating
 * org and the material, and each bill is saved.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNNewUtil;

/**
 * <p>
 * 工程变更单新的提交操作服务。
 * </p>
 */

public class ECNNewSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ECNNewSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each field read later by this plugin is listed here, including the nested
        // ecotype.trandatetoday and bomtype.isecnversion.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.bomtype");
        e.getFieldKeys().add("pentry.bomtype.isecnversion");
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
        e.getFieldKeys().add("pentry.ecobomdata");
        e.getFieldKeys().add("pentry.bomauxproperty");
        e.getFieldKeys().add("pentry.ecotype");
        e.getFieldKeys().add("pentry.ecotype.trandatetoday");
    }

    /**
     * <p>
     * 添加校验器。
     * </p>
     *
     * @param e 添加校验器事件参数。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ECNNewSubmitValidator());
    }

    /**
     * 为顺延版本的分录关联新版本
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            String ecnbillno = data.getString("billno");
            DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
            for (int k = 0; k < pentrys.size(); k++) {
                DynamicObject pentry = pentrys.get(k);
                // This copy runs for every entry, before the version-control filter.
                pentry.set("ecobomdata", pentry.getLong("ecobomid"));  //同步新的关联ECNBOM

                String entryversioncontrol = pentry.getString("entryversioncontrol");

                if (!StringUtils.equals(entryversioncontrol, "B"))
                    continue;

                DynamicObject product = pentry.getDynamicObject("proentrymaterial");
                DynamicObject mater = pentry.getDynamicObject("proentrymaterialid");

                if (product == null && mater == null) {
                    logger.info("---ECNNewSubmitOp-----product == null && mater == null,not create new versionid");
                    continue;
                }
                // When only the product is set, its master record becomes the material and is
                // written back to the entry, so the saved bill carries it.
                if (mater == null) {
                    mater = product.getDynamicObject("masterid");
                    pentry.set("proentrymaterialid", mater);
                }

                DynamicObject pentrynewversion = null;
                DynamicObject bom = pentry.getDynamicObject("pentrybom");
                // The org is the BOM's creating org, the same one the save validator passes with
                // this bill number when it creates versions, so both use matching lookup keys.
                DynamicObject org = bom.getDynamicObject("createorg");
                pentrynewversion = BOMVersionUtil.getNextVersionByECN(org, mater, ecnbillno);
                // A missing version is only logged, and the entry's new-version field is then set
                // to null.
                if (pentrynewversion == null) {
                    logger.info("---ECNNewSubmitOp-----not find new version:org=" + org.getString("number") + ",mater = " + (mater == null ? "" : mater.getString("number")) + ",ecnbillno=" + ecnbillno);
                }
                pentry.set("pentrynewversion", pentrynewversion);
            }
            // Each bill is saved with all its updated entries, not only the "B" ones.
            SaveServiceHelper.update(data);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntity = e.getDataEntities();
        List<DynamicObject> successData = new ArrayList<>();
        String key = e.getOperationKey();
        // A blank key cancels the operation, and the method also returns at the next check because
        // a blank key never equals "submit".
        if (StringUtils.isBlank(key)) {
            e.setCancelOperation(true);
        }
        if (!StringUtils.equals("submit", key)) {
            return;
        }
        // successSeqSet holds the indexes of bills already added, so a bill with several
        // qualifying entries is passed on only once.
        Set<Integer> successSeqSet = new HashSet<>(16);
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
                    // The change-BOM record is loaded with the field list from EcoUtils even when
                    // no day shift applies, because the key and value updates below use it.
                    DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom", selectsic);
                    // Example: a change type with trandatetoday 3 moves the record's dates forward
                    // 3 days; a value of 0 or less leaves them as they are.
                    if (tranDateToDay > 0) {
                        ECNNewUtil.updateEcoBomTransDate(ecoBom, tranDateToDay);  //日期顺延N天
                    }
                    EcoUtils.updateEcoBomKey(ecoType, ecoBom, true,null);
                    EcoUtils.updateEcoBomValues(ecoBom, true);
                }

                DynamicObject type = entry.getDynamicObject("bomtype");
                boolean isECNVersion = type != null && type.getBoolean("isecnversion");
                // A bill survives only if at least one entry has a BOM type that is null or not
                // flagged isecnversion. A bill whose entries are all flagged, or that has no
                // entries, is dropped from the rest of the operation.
                if (!isECNVersion && successSeqSet.add(j)) {
                    successData.add(dObject);
                }
            }
        }

        e.setDataEntities(successData.toArray(new DynamicObject[successData.size()]));
    }
}
