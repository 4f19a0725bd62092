/*
 * Validator for process-route replacement whose validate step adds no error messages.
 */
package kd.mmc.pdm.opplugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

public class PDMProcessrouteReplaceValidator extends AbstractValidator {

	@Override
	public void validate() {
	}
	
}
