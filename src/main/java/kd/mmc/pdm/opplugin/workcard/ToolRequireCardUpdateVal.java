/*
 * Validator for the update operation. validate reads the operation key but adds no error for any
 * key, so every bill passes.
 */
package kd.mmc.pdm.opplugin.workcard;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 更新作业
 */
public class ToolRequireCardUpdateVal extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("updatejobwork".equals(operate)) {}
    }
}
