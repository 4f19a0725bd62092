/*
 * Operation plug-in for auditing engineering change notes. It preloads the product, component,
 * output and setup entry fields the audit needs and registers ECNAuditValidator. After the
 * transaction it writes a BOM version onto each product row whose version-control value is "B",
 * then saves each note again. The validator calls BOMVersionUtil.autoCreateBOMVersion for those
 * same rows. This plug-in only looks a version up by organization, master material and bill number
 * and stores it on the row.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;

/**
 * 工程变更单-审核
 *
 */
public class ECNAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * 操作准备所需字段
	 * @param e
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields listed here are loaded with the data entities, so a field read later in this
		// plug-in or in the validator needs to be in this list.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("org"); // 生产组织
		e.getFieldKeys().add("billno"); // 单据编码
		e.getFieldKeys().add("pentrybom"); // 产品表体-BOM
		e.getFieldKeys().add("pentryecn"); // 产品表体-ECN
		e.getFieldKeys().add("entryversioncontrol"); // 产品表体-BOM版本控制
		e.getFieldKeys().add("pentrynewversion"); // 产品表体-新BOM版本
		e.getFieldKeys().add("pentryoldversion");//产品表体-旧BOM版本
        e.getFieldKeys().add("pentryvaliddate");//产品表体-变更生效日期
        e.getFieldKeys().add("pentryinvaliddate");//产品表体-变更失效日期
        e.getFieldKeys().add("proentrymaterial");//产品表体-产品物料
        e.getFieldKeys().add("pentryexecmode");//产品表体-执行方式
        e.getFieldKeys().add("pentryexecdate");//产品表体-执行日期
        e.getFieldKeys().add("pentryexecstatus");//产品表体-执行状态
        e.getFieldKeys().add("entrybomentryid");//组件表体-BOM分录ID
        e.getFieldKeys().add("entrymode");//组件表体-变更方式
        e.getFieldKeys().add("entrybom");//组件表体-来源BOM
        e.getFieldKeys().add("entrymaterial");//组件表体-子项物料
        e.getFieldKeys().add("entryunit");//组件表体-单位
        e.getFieldKeys().add("entryversion");//组件表体-BOM版本
        e.getFieldKeys().add("entryqtytype");//组件表体-数量信息录入方式
        e.getFieldKeys().add("entryqtynumerator");//组件表体-分子
        e.getFieldKeys().add("entryqtydenominator");//组件表体-分母
        e.getFieldKeys().add("entryfixscrap");//组件表体-固定损耗数量
        e.getFieldKeys().add("entryscraprate");//组件表体-损耗率(%)
        e.getFieldKeys().add("entryvaliddate");//组件表体-生效日期
        e.getFieldKeys().add("entryinvaliddate");//组件表体-失效日期
        e.getFieldKeys().add("entryauxproperty");//组件表体-辅助属性
        e.getFieldKeys().add("entryremark");//组件表体-备注
        e.getFieldKeys().add("entryqty");//组件表体-基本用量
        e.getFieldKeys().add("entrymaterialattr");//组件表体-物料属性
        e.getFieldKeys().add("entryoperationnumber");//组件表体-工序号
        e.getFieldKeys().add("entrytimeunit");//组件表体-操作时间单位
        e.getFieldKeys().add("entrywarehouse");//组件表体-仓库
        e.getFieldKeys().add("entrylocation");//组件表体-仓位
        e.getFieldKeys().add("entryisbackflush");//组件表体-是否倒冲
        e.getFieldKeys().add("entryisbulkmaterial");//组件表体-是否散料
        e.getFieldKeys().add("entryisjumplevel");//组件表体-是否跳层子项
        e.getFieldKeys().add("entrysupplyorg");//组件-供应组织
        e.getFieldKeys().add("entryiskey");//组件-关键件
        e.getFieldKeys().add("entryleadtime");//组件-提前期（天）
        e.getFieldKeys().add("entryissuemode");//组件-领料方式
        e.getFieldKeys().add("entryisstockalloc");//组件-是否预留
        e.getFieldKeys().add("entryoutorg");//组件-发货组织
        e.getFieldKeys().add("entryoutwarehouse");//组件-发货仓库
        e.getFieldKeys().add("entryoutlocation");//组件-发货仓位
        e.getFieldKeys().add("entryreplaceplan");//组件-替代策略
        e.getFieldKeys().add("entryisreplaceplanmm");//组件-替代物料优先级
        e.getFieldKeys().add("entryownertype");//组件-货主类型
        e.getFieldKeys().add("entryowner");//组件-货主
        e.getFieldKeys().add("qtyentrymaterial");//产出物料-物料
        e.getFieldKeys().add("qtyentrybatchstartqty");//产出物料-批量开始数量
        e.getFieldKeys().add("qtyentrybatchendqty");//产出物料-批量结束数量
        e.getFieldKeys().add("qtyentryqtynumerator");//产出物料-分子
        e.getFieldKeys().add("qtyentryqtydenominator");//产出物料-分母
        e.getFieldKeys().add("qtyentryfixscrap");//产出物料-固定损耗数量
        e.getFieldKeys().add("qtyentryscraprate");//产出物料-损耗率(%)
        e.getFieldKeys().add("qtyentryvaliddate");//产出物料-生效日期
        e.getFieldKeys().add("qtyentryinvaliddate");//产出物料-失效日期
        e.getFieldKeys().add("qtyentryauxproperty");//产出物料-辅助属性
        e.getFieldKeys().add("qtyentryisstepfix");//产出物料-固定损耗是否阶梯计算
        e.getFieldKeys().add("qtyentrysrcid");//产出物料-来源标识
        e.getFieldKeys().add("setupentrysrcid");//加工设置-来源标识
        e.getFieldKeys().add("setupentryremark");//加工设置-备注
        e.getFieldKeys().add("setupentrysetuplocation");//加工设置-加工地点
        e.getFieldKeys().add("setupentryqty");//加工设置-基础日产量
        e.getFieldKeys().add("entryprocessseq");//组件-工序
	}

	/**
	 * 增加操作校验插件
	 * @param e
	 */
	public void onAddValidators(final AddValidatorsEventArgs e) {
	    // The validator runs before the transaction and creates the BOM versions that
	    // afterExecuteOperationTransaction later looks up.
	    e.addValidator(new ECNAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		
	}

	/**
	 * Processes every audited note in the operation, and each note is updated and saved on its
	 * own.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		for (DynamicObject data: e.getDataEntities()) {
			
			// Organization and bill number are read once per note and shared by all of its product
			// rows.
			DynamicObject org = data.getDynamicObject("org");
			String ecnbillno = data.getString("billno");
			
			// Even an empty product collection still leads to the save below.
			DynamicObjectCollection pentrys =data.getDynamicObjectCollection("pentry"); // 产品
			for (int k=0;k<pentrys.size();k++){
				DynamicObject pentry = pentrys.get(k);
				String entryversioncontrol = pentry.getString("entryversioncontrol");
				
				// Rows with any other version-control value, or with no product material, keep
				// their stored new version unchanged.
				if (StringUtils.equals(entryversioncontrol, "B")) {
					DynamicObject product = pentry.getDynamicObject("proentrymaterial");
					if (product != null) {
						// The lookup uses the product's master material, matching what the
						// validator passes to autoCreateBOMVersion.
						DynamicObject mater = product.getDynamicObject("masterid");
						// Whatever this returns, including null, overwrites pentrynewversion.
						DynamicObject pentrynewversion = BOMVersionUtil.getNextVersionByECN(org, mater, ecnbillno);
						// 产品表体-新BOM版本
						pentry.set("pentrynewversion", pentrynewversion);
					}
				}
			}

            // Row changes stay in memory until this call, which writes the note back once after
            // all of its product rows are updated.
            SaveServiceHelper.update(data);
		}
	}
}
