/*
 * Stamps who performed an operation, and when, on each record in the batch before the transaction
 * runs. The current user is read from the request context and loaded once as a bos_user object for
 * the whole batch. Audit sets the auditor fields and unaudit clears them. Enable and disable each
 * set their own pair of fields and clear the opposite pair. Other operation keys leave the records
 * unchanged.
 */
package kd.mmc.pdm.opplugin.processroute;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产结构数据表-单据操作插件
 */
public class PDMProMaterDTBOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the six stamp fields so the set calls below act on properties that are present on the
     * data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("enableor");
        e.getFieldKeys().add("enabletime");
        e.getFieldKeys().add("disableor");
        e.getFieldKeys().add("disabletime");
     }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();
        // The request context's user id string is parsed with Long.parseLong, which throws
        // NumberFormatException if the text is not numeric.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        for(int i = 0; i < dataArray.length; i++){
            DynamicObject obj = dataArray[i];
            // 操作
            switch (e.getOperationKey()){
                case "audit":
                    obj.set("auditor",userObj);
                    obj.set("audittime",new Date());
                    break;
                case "unaudit":
                    obj.set("auditor",null);
                    obj.set("audittime",null);
                    break;
                case "enable":
                    obj.set("enableor",userObj);
                    obj.set("enabletime",new Date());
                    obj.set("disableor",null);
                    obj.set("disabletime",null);
                    break;
                case "disable":
                    obj.set("enableor",null);
                    obj.set("enabletime",null);
                    obj.set("disableor",userObj);
                    obj.set("disabletime",new Date());
                    break;
            }
        }
    }
}
