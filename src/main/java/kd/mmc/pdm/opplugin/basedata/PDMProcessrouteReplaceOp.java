package kd.mmc.pdm.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * PDM替换工艺路线
 *
 */
public class PDMProcessrouteReplaceOp extends AbstractOperationServicePlugIn {
}
