/*
 * Checks each super BOM being saved. validate passes each non-null bill to validBomEntry. That
 * method first checks the header's optioncontrol against the number of component rows, then checks
 * each row's min and max quantities, feature-part pairing and opt flag. Errors are attached to the
 * bill's ExtendedDataEntity. The first quantity error stops the checks for that bill, while
 * feature-part and option errors are reported for every failing row.
 */
package kd.mmc.pdm.opplugin.superbom;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * @Description :超级ＢＯＭ保存验证器
 */
public class SuperBomSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] objs = this.getDataEntities();
        // There is nothing to check when no entities are passed.
        if (objs == null || objs.length <= 0) {
            return;
        }
        for (ExtendedDataEntity obj : objs) {
            // 单据
            DynamicObject bom = obj.getDataEntity();
            if (bom == null) {
                continue;
            }
            // 成品校验
            validBomEntry(obj, bom);
        }
    }

    /**
     * 校验组件（BOM分录）
     *
     * @param obj
     * @param bom
     */
    private void validBomEntry(ExtendedDataEntity obj, DynamicObject bom) {
        String errMessage;
        DynamicObject mat = bom.getDynamicObject("material");
        // A bill without a header material is skipped entirely, since the feature-part check needs
        // that material's configproperties.
        if (mat == null) {
            return;
        }
        String configproperties = mat.getString("configproperties");
        String optioncontrol = bom.getString("optioncontrol");     // 选项控制
        DynamicObjectCollection bomEntrys = bom.getDynamicObjectCollection("entry");
        if (bomEntrys == null) {
            return;
        }
        // With optioncontrol "B", a bill needs at least two component rows. With 0 or 1 rows, this
        // single error is raised and no row checks run.
        if ("B".equals(optioncontrol) && bomEntrys.size() < 2) {
            addErrorMessage(obj, ResManager.loadKDString("父项特征件选项控制为多选，组件项目数量不能少于2项。", "SuperBomSaveValidator_0", "mmc-pdm-opplugin", new Object[0]));
            return;
        }
        // 分录
        for (DynamicObject bomEntry : bomEntrys) {
            DynamicObject entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(bomEntry, "entrymaterial");
            // Rows without a component material get no quantity, feature-part or option check.
            if (entrymaterial == null) {
                continue;
            }
            // 分录行描述
            String seq = bomEntry.getString("seq");
            // headDesc stays empty when seq is blank, so that row's messages carry no row prefix.
            String headDesc = "";
            if (StringUtils.isNotBlank(seq)) {
                headDesc = String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s],",
                        "SuperBomSaveValidator_1", "mmc-pdm-opplugin", new Object[0]), seq, entrymaterial.getString("name"));
            }
            // 子项最小数量
            BigDecimal minqtyopt = bomEntry.getBigDecimal("minqtyopt");
            // 子项最大数量
            BigDecimal maxqtyopt = bomEntry.getBigDecimal("maxqtyopt");
            // 验证数量
            if (StringUtils.isBlank(minqtyopt)) {
                errMessage = ResManager.loadKDString("“最小数量”不能为空。",
                        "SuperBomSaveValidator_2", "mmc-pdm-opplugin", new Object[0]);
            } else if (StringUtils.isBlank(maxqtyopt)) {
                errMessage = ResManager.loadKDString("“最大数量”不能为空。",
                        "SuperBomSaveValidator_3", "mmc-pdm-opplugin", new Object[0]);
            } else if (minqtyopt.compareTo(maxqtyopt) > 0) {
                // compareTo ignores scale, so 2 and 2.00 count as equal and pass; only a minimum
                // strictly above the maximum fails here.
                errMessage = ResManager.loadKDString("“最小数量”大于“最大数量。”",
                        "SuperBomSaveValidator_4", "mmc-pdm-opplugin", new Object[0]);
            } else {
                errMessage = "";
            }
            // Only a non-empty message gets the row prefix, so a valid row keeps an empty message
            // and passes the next check.
            if (errMessage.length() > 0) {
                errMessage = headDesc + errMessage;
            }
            // The first row with a quantity error ends validation of this bill. For example, min 5
            // and max 3 on row 2 reports row 2, and row 3 is never checked.
            if (errMessage.length() > 0) {
                this.addErrorMessage(obj, errMessage);
                return;
            }
            // 子项特征件
            String entryconfigproperties = entrymaterial.getString("configproperties");
            // 产品为特征件，子项为特征件，不合要求
            if ("3".equals(configproperties) && "3".equals(entryconfigproperties)) {
                // Raised when both the header material and the row material have configproperties
                // "3". It does not return, so later rows are still checked.
                this.addErrorMessage(obj, ResManager.loadKDString("组件分录第%1$s行,产品为特征件时,组件编码[%2$s]不允许为特征件。",
                        "SuperBomSaveValidator_5", "mmc-pdm-opplugin", new Object[]{seq, entrymaterial.getString("name")}));
            }
            // 父项选项控制为单选时，子项必须全部为可选
            String opt = bomEntry.getString("opt");
            // With optioncontrol "A", every row whose opt reads "false" gets its own error with
            // the row prefix.
            if ("A".equals(optioncontrol) && "false".equals(opt)) {
                errMessage = ResManager.loadKDString("父项特征件选项控制为单选，子项必须全部可选。", "SuperBomSaveValidator_6", "mmc-pdm-opplugin", new Object[0]);
                errMessage = headDesc + errMessage;
                addErrorMessage(obj, errMessage);
            }
        }
    }
}
