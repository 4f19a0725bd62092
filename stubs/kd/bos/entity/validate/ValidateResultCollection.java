// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The results of the validators of one operation that reported errors, in the order they ran. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }
}
