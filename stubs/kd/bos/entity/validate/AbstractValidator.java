// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** A validator; the pipeline initializes it with the bills still valid, then calls validate(). */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();
    private boolean addBillNoForContent = true;

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option,
            ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** When on (the default), an error is titled with its bill number. */
    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new ValidationErrorInfo(getClass().getName(), dataEntity.getDataEntity().getPkValue(),
                dataEntity.getDataEntityIndex(), 0, null, addBillNoForContent ? dataEntity.getBillNo() : null, message,
                ErrorLevel.Error));
    }
}
