package kd.mmc.pdm.opplugin.basedata;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Operation plug-in that stamps the auditor or submitter and their time on audit and submit, and
 * clears them on the reverse operations.
 */
public class PDMInteralProcedureOp extends AbstractOperationServicePlugIn {

	/**
	 * 操作准备所需字段
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 审核人
		e.getFieldKeys().add("auditor");
		// 审核时间
		e.getFieldKeys().add("audittime");
		// 提交人
		e.getFieldKeys().add("submiter");
		// 提交时间
		e.getFieldKeys().add("submittime");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
        // The current user id arrives as a string, so it is parsed to a long before loading the
        // bos_user record stamped below.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        
        DynamicObject obj = null;
        // Every entity in the batch is handled the same way, and one user object is shared across
        // all of them.
        for (int i=0; i<dataArray.length; i++) {
        	obj = dataArray[i];
			// Any other operation key leaves the stamp fields untouched. Only audit sets the status
			// here; the operation itself sets it for the other keys and leaves it on save.
			switch (e.getOperationKey()) {
			case "audit":
				obj.set("auditor", userObj);
				obj.set("audittime", new Date());
				// 更新状态
				obj.set("status", "C");
				break;
			case "unaudit":
				obj.set("auditor", null);
				obj.set("audittime", null);
				break;
			case "submit":
				obj.set("submiter", userObj);
				obj.set("submittime", new Date());
				break;
			case "unsubmit":
				obj.set("submiter", null);
				obj.set("submittime", null);
				break;
			default:
				break;
			}
         }
	}
	
	/**
	 * Registers the validator that blocks preset numbers on save and submit.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PDMInteralProcedureValidator());
	}
}
