// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.form.plugin.impt;

/** A batch import plug-in; Main.importRows calls resolveExcel() before the save operation on the given rows. */
public class BatchImportPlugin {
    /** The platform reads the uploaded file here; the stand-in is handed the rows already read. */
    protected void resolveExcel() {
    }
}
