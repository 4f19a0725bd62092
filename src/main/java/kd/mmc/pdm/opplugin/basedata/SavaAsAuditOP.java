/*
 * Sets status to "C" on every entity of the operation before its transaction runs, so the saved
 * rows carry that status.
 */
package kd.mmc.pdm.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class SavaAsAuditOP extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// 变更单据状态为"C"
			for(DynamicObject dynamicObject : dynamicObjects){
				dynamicObject.set("status", "C");
			}
	}
}
