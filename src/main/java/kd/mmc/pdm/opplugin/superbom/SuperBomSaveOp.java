/*
 * Save operation for a super BOM. It adds the fields that the validator and the pre-transaction
 * step read to the loaded field list, and registers SuperBomSaveValidator. Before the transaction,
 * it copies each entry row's seq into entryseq. The platform runs these hooks in this order: field
 * preparation, then validators, then beforeExecuteOperationTransaction, so the fields listed here
 * are loaded before the later steps read them.
 */
package kd.mmc.pdm.opplugin.superbom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description :超级BOM保存操作插件
 */
public class SuperBomSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 插入字段
        List<String> selectItems = e.getFieldKeys();
        // These keys must be listed so they are loaded for the operation.
        // beforeExecuteOperationTransaction writes entryseq and reads entry.seq;
        // SuperBomSaveValidator reads minqtyopt, maxqtyopt, optioncontrol and entry.opt.
        selectItems.add("entryseq");
        selectItems.add("entry.seq");
        selectItems.add("minqtyopt");
        selectItems.add("maxqtyopt");
        selectItems.add("optioncontrol");       //父项选项控制
        selectItems.add("configuredcode");      // 特征码
        selectItems.add("entry.opt");           // 子项-选项部件
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SuperBomSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dyncObjs = e.getDataEntities();
        for (DynamicObject dyncObj : dyncObjs) {

            // 分录
            DynamicObjectCollection entryObjs = dyncObj.getDynamicObjectCollection("entry");
            for (DynamicObject entryObj : entryObjs) {
                // 将分录序号写入entryseq，序号为空时记为-1
                Object seq = entryObj.get("seq");
                // A blank seq becomes -1, so entryseq is set on every row. For example, a row with
                // no seq is stored with entryseq -1.
                if (StringUtils.isBlank(seq)) {
                    seq = -1;
                }
                entryObj.set("entryseq", seq);
            }
        }
    }
}
