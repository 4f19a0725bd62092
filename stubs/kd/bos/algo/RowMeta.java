// Stand-in for the platform's RowMeta: the column names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String... fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public int getFieldIndex(String name) {
        int i = Arrays.asList(fieldNames).indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fieldNames));
        }
        return i;
    }
}
