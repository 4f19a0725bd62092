/*
 * Operation plug-in for characteristic rules. It loads the audit and enable/disable stamp fields,
 * registers CharaRuleVal, and before the transaction stamps the current user and date for enable
 * and disable. Setting one side clears the other, so after either operation only that side's
 * user/date pair is filled. Other operation keys pass through the loop unchanged.
 */
package kd.mmc.pdm.opplugin.chararule;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.util.LocalDateUtil;

/**
 * 特征规则操作插件
 *
 */
public class CharaRuleOp extends AbstractOperationServicePlugIn{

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
		// 启用人
		e.getFieldKeys().add("enableuser");
		// 启用日期
		e.getFieldKeys().add("enabledate");
		// 禁用人
		e.getFieldKeys().add("disableuser");
		// 禁用日期
		e.getFieldKeys().add("disabledate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// CharaRuleVal checks bracket balance on the rule entries without looking at the operation
		// key, so it runs for every operation this plug-in is bound to.
		e.addValidator(new CharaRuleVal());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String oprKey = e.getOperationKey();
        // The user is read from cache once and shared by all entities in the batch.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // One date is computed before the loop, so every entity in the batch gets the same enable
        // or disable date.
        Date curDate = LocalDateUtil.localDate2Date(LocalDate.now());
        
        for(int i=0;i<dataArray.length;i++){
        	DynamicObject obj = dataArray[i];
        	switch(oprKey) {
        	case "enable":
        		obj.set("enableuser", userObj);
        		obj.set("enabledate", curDate);
        		obj.set("disableuser", null);
        		obj.set("disabledate", null);
        		break;
        	case "disable":
        		obj.set("disableuser", userObj);
        		obj.set("disabledate", curDate);
        		obj.set("enableuser", null);
        		obj.set("enabledate", null);
        		break;
        	default:
        		break;
        	}
        }
	}
}
