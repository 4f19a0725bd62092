/*
 * Shared base for data-table operation plugins that stamps the enable, audit or disable user and
 * time onto the records an operation touched, after its transaction ends. Subclasses supply the
 * entity number through getEntityKeyImpl, which is used to reload each record by id before it is
 * stamped and saved. Each branch first checks that the entity type declares the fields it needs.
 * It then stamps only the records whose enable flag or status matches the operation.
 */
package kd.mmc.pdm.opplugin.prodatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public abstract class PDMBaseTplOp extends AbstractOperationServicePlugIn {
 	/**
 	 * Entity number used by BusinessDataServiceHelper.loadSingle when records are reloaded for
 	 * stamping.
 	 */
 	public abstract String getEntityKeyImpl();

	/**
	 * Loads the flag, status and stamp fields that endOperationTransaction reads or writes.
	 * Subclasses add their own fields after calling super, as PDMProMaterDTBBaseOp does.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("disableor");
		e.getFieldKeys().add("disabletime");
		e.getFieldKeys().add("enableor");
		e.getFieldKeys().add("enabletime");
		e.getFieldKeys().add("status");	
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("audittime");
	}
 
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] objs = e.getDataEntities();
		DynamicObject obj;
		// A null or empty batch returns here, before objs[0] is read.
		if (objs == null || objs.length == 0)
			return;
		List<IDataEntityProperty> list = objs[0].getDataEntityType().getJsonSerializerProperties();
		// Field presence is tested by searching the text of the serializer property list for each
		// field name. If either name is missing, the branch returns without saving anything.
		String propertyText = list.toString();

		if ("save".equals(key) || "submit".equals(key) || "enable".equals(key)) {
			if (propertyText == null || !propertyText.contains("enableor") || !propertyText.contains("enabletime"))
				return;
			// 获取当前用户
			List<DynamicObject> updateList = new ArrayList();
			for (int n = 0; n < objs.length; n++) {
				DynamicObject changeObj = objs[n];
				// Only records whose enable flag is "1" are stamped. Each one is reloaded from the
				// database by id, and the current user is looked up again for every record.
				if ("1".equals(changeObj.getString("enable"))) {
					obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(changeObj.getLong("id")),getEntityKeyImpl());
					Long userId = UserServiceHelper.getCurrentUserId();
					DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
					obj.set("enableor", userObj);
					obj.set("enabletime", new Date());
					updateList.add(obj);
				}
			}
			// One save call writes all the stamped records together, and the list may be empty.
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		} else if ("audit".equals(key)) {
			if (propertyText == null || !propertyText.contains("auditor") || !propertyText.contains("audittime"))
				return;
			// 获取当前用户
			List<DynamicObject> updateList = new ArrayList();
			for (int n = 0; n < objs.length; n++) {
				DynamicObject changeObj = objs[n];
				// Only records whose status is "C" get the auditor and audit time.
				if ("C".equals(changeObj.getString("status"))) {
					obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(changeObj.getLong("id")),getEntityKeyImpl());
					Long userId = UserServiceHelper.getCurrentUserId();
					DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
					obj.set("auditor", userObj);
					obj.set("audittime", new Date());
					updateList.add(obj);
				}
			}
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		} else if ("disable".equals(key)) {
			if (propertyText == null || !propertyText.contains("disableor") || !propertyText.contains("disabletime"))
				return;
			// 获取当前用户
			List<DynamicObject> updateList = new ArrayList();
			for (int n = 0; n < objs.length; n++) {
				DynamicObject changeObj = objs[n];
				// Disable stamps only records whose enable flag is "0"; enableor and enabletime
				// are kept as stored.
				if ("0".equals(changeObj.getString("enable"))) {
					obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(changeObj.getLong("id")),getEntityKeyImpl());
					Long userId = UserServiceHelper.getCurrentUserId();
					DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
					obj.set("disableor", userObj);
					obj.set("disabletime", new Date());
					updateList.add(obj);
				}
			}
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		}
	}
}
