// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.validate;

/** What the validators of one operation share: the results of the validators that ran before. */
public class ValidateContext {
    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
