/*
 * Validator for the update-tool operation; its validate adds no errors, so every bill passes.
 */
package kd.mmc.pdm.opplugin.workcard;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 更新工具
 */
public class ToolRequireCardUpdateToolVal extends AbstractValidator {

    @Override
    public void validate() {}
}
