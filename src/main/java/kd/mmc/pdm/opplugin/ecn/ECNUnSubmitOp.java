/*
 * Handles the "unsubmit" operation on engineering change bills. For each bill whose type has
 * isecnversion set, it deletes the ECN version on each entry and moves that entry back to the
 * previous version. It then passes on only the bills that succeeded. All deletes for one bill run
 * in one required transaction, which is marked for rollback on the first business error. Versions
 * are written back to the entries only after every entry of that bill succeeds. Bills of other
 * types pass through unchanged.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 工程变更单反提交服务插件
 */
public class ECNUnSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("type");//类型
        e.getFieldKeys().add("type.isecnversion");
        e.getFieldKeys().add("pentrybom");
        e.getFieldKeys().add("pentryecn");
        e.getFieldKeys().add("entryversioncontrol");
        e.getFieldKeys().add("pentryoldversion");
        e.getFieldKeys().add("pentrynewversion");
        e.getFieldKeys().add("pentryvaliddate");
        e.getFieldKeys().add("pentryinvaliddate");
        e.getFieldKeys().add("entryisbulkmaterial");//批量物料
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntity = e.getDataEntities();
        List<DynamicObject> successData = new ArrayList<>();
        String key=e.getOperationKey();
        // A blank key cancels the operation. The check below matches only "unsubmit", so any other
        // key leaves the data entities as they were.
        if(StringUtils.isBlank(key))
            e.setCancelOperation(true);
        if (StringUtils.equals("unsubmit", key)) {
            for (int j = 0; j < dataEntity.length; j++) {
                DynamicObject dObject = dataEntity[j];
                boolean isSuccess = true;
                DynamicObject type = dObject.getDynamicObject("type");
                // A null type counts as not versioned, so the bill goes straight to successData.
                boolean isECNVersion = type != null && MMCUtils.getDynamicObjectBooleanData(type, "isecnversion");
                if (isECNVersion) {
                    DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                    // Maps entry index to the previous ECN version. Values are written back only
                    // after all entries succeed, so a failure part-way leaves no entry changed in
                    // memory, and the bill's own transaction puts back the versions it deleted.
                    HashMap<Integer, String> preEcnVersions = new HashMap<Integer, String>(0);
                    // Any business error in this block calls markRollback. That undoes the deletes
                    // already done for earlier entries of the same bill.
                    try (TXHandle txHandle = TX.required()) {
                    for (int i = 0; i < pentrys.size(); i++) {
                        DynamicObject entry = pentrys.get(i);
                        DynamicObject bom = entry.getDynamicObject("pentrybom");
                        String pentryecn = entry.getString("pentryecn");
                        // Entries with a blank version get no map entry, so the write-back below
                        // leaves them as they are.
                        if (StringUtil.isEmpty(pentryecn))
                            continue;
                        try {
                            // Delete the entry's version first, then work out the version it falls
                            // back to. Both run inside the bill's transaction.
                            ECNUtil.deleteECNVersion(bom, pentryecn);
                            preEcnVersions.put(i, ECNUtil.getPreEcnVersion(pentryecn));
                        } catch (KDBizException exp) {
                            isSuccess = false;
                            txHandle.markRollback();
                            // The message carries the bill's index j, so the user can tell which
                            // bill in the batch failed.
                            operationResult.addErrorInfo(ECNUtil.buildErrMessage(dObject, exp, j, 0));
                            // Only the first failing entry is reported; the entries after it are
                            // not tried.
                            break;
                        }
                    }
                    }
                    // Example: entries 0 and 2 carry versions and entry 1 is blank, so the map
                    // holds keys 0 and 2. Only those two entries get their previous version set.
                    if (isSuccess) {
                        for (int entryIndex = 0; entryIndex < pentrys.size(); entryIndex++) {
                            String value = preEcnVersions.get(entryIndex);
                            if (value != null) {
                                DynamicObject entry = pentrys.get(entryIndex);
                                entry.set("pentryecn", value);
                            }
                        }
                        successData.add(dObject);
                    }
                } else {
                    successData.add(dObject);
                }
            }
            // Replacing the data entities drops the failed bills, so the rest of the operation
            // handles only the bills that succeeded.
            e.setDataEntities(successData.toArray(new DynamicObject[successData.size()]));
        }
    }
}
