// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** The named text variables an operation is started with. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    /** null when the variable is not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }
}
