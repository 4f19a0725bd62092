/*
 * Batch import plugin for configuration schemes that empties the static maps in
 * ProconfigScheImConst before the import file is parsed. Because those maps are static, they would
 * otherwise keep entries from an earlier import run in the same JVM.
 */
package kd.mmc.pdm.opplugin.prdsel;

import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.common.constants.ProconfigScheImConst;

/**
 * @description 配置方案导入，需要清理插件缓存
 */
public class ProconfigSchemeImportOp extends BatchImportPlugin implements IImportDataPlugin {
    private static Log logger = LogFactory.getLog(ProconfigSchemeImportOp.class);


    /**
     * 解析导入文件前清理导入用的静态缓存
     */
    @Override
    protected void resolveExcel() {
        // The clears come before super.resolveExcel so that parsing starts from empty maps.
        ProconfigScheImConst.bomExpandMap.clear();
        ProconfigScheImConst.materialMap.clear();
        ProconfigScheImConst.featureTypeDefs.clear();
        ProconfigScheImConst.featureTypeMap.clear();
        ProconfigScheImConst.featureDefVals.clear();
        ProconfigScheImConst.featureMap.clear();
        ProconfigScheImConst.featureDefValNames.clear();
        ProconfigScheImConst.featureInfoMap.clear();
        ProconfigScheImConst.featureTypeDefMap.clear();
        super.resolveExcel();
    }


}
