// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private int dataEntityIndex;
    private String title;
    private String message;
    private String errorLevel;
    private String entityKey;

    public OperateErrorInfo() {
    }

    /**
     * rowIndex and errorCode are dropped in this stub, while the platform class keeps them with
     * the other values.
     */
    public OperateErrorInfo(Object pkValue, int dataEntityIndex, int rowIndex, String errorCode, String title,
            String message, String errorLevel) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.title = title;
        this.message = message;
        this.errorLevel = errorLevel;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public String toString() {
        return message;
    }
}
