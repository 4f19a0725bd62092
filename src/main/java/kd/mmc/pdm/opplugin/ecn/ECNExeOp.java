/*
 * Operation plug-in for executing engineering change notes that overrides no operation hooks.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 工程变更单-执行
 *
 */
public class ECNExeOp extends AbstractOperationServicePlugIn {

	private ECNExeOp() {
	}

}
