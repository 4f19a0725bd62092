// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String ruleId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(pkValue, dataEntityIndex, rowIndex, errorCode, title, message, level.name());
    }
}
