package kd.mmc.pdm.opplugin.workcard;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * mpdm_toolrequirecard 工卡工具需求维护 操作
 */
public class ToolRequireCardCollectOp extends AbstractOperationServicePlugIn {
}
