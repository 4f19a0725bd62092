/*
 * Refreshes each bill's tool requirement rows against its project's cards.
 * beginOperationTransaction first collects org, project and card ids from all bills and runs the
 * project-card and tool-demand lookups once for the batch. It then goes through each bill to
 * change row toolstatus, add rows for project cards not yet covered, and save.
 * endOperationTransaction passes the bills to ToolRequireCardUtils.updateProject. orgIds is shared
 * across the batch, so each bill's lookups use the orgs of every bill.
 */
package kd.mmc.pdm.opplugin.workcard;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.workcard.ToolRequireCardUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * mpdm_toolrequirecard 工卡工具需求维护 操作
 */
public class ToolRequireCardUpdateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ToolRequireCardUtils.setEntityColumn(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ToolRequireCardUpdateVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // 获取项目，组织和卡片
        Set<Long> projectIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> cardIds = new HashSet<>(16);
        // This first pass only gathers ids, so the lookups below run once per batch rather than
        // once per bill.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            // A bill without an org, or without a project on projectrange, adds nothing to that id
            // set.
            if (dataEntity.getDynamicObject("org") != null) {
                orgIds.add(dataEntity.getDynamicObject("org").getLong("id"));
            }
            DynamicObject projectRange = dataEntity.getDynamicObject("projectrange");
            if (projectRange != null && projectRange.getDynamicObject("project") != null) {
                projectIds.add(projectRange.getDynamicObject("project").getLong("id"));
            }
            // 工卡工具需求分录
            DynamicObjectCollection dynamicObjentry = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjentry) {
                if (entry.getDynamicObject("cardnum") != null) {
                    cardIds.add(entry.getDynamicObject("cardnum").getLong("id"));
                }
            }
        }

        // 各项目上当前存在的卡片id
        Map<Long, Set<Long>> projectCardMap = ToolRequireCardUtils.getProjectCardMap(projectIds,
                "mpdm_cardtooldemand");

        // 所有组织和卡片上，存在于工具需求上的卡片id
        Set<Long> toolDemand = ToolRequireCardUtils.getCardToolDemand(orgIds, cardIds);

        // 遍历将删除的行，和将增加的行
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            DynamicObject projectRange = dataEntity.getDynamicObject("projectrange");
            if (projectRange != null && projectRange.getDynamicObject("project") != null) {
                // set holds the card ids mapped to this bill's project. A bill with no
                // projectrange or project gets no row changes and is only saved.
                Set<Long> set = projectCardMap.get(projectRange.getDynamicObject("project").getLong("id"));
                // A missing or empty set sends the bill to the else branch, which voids its rows.
                if (CollectionUtils.isNotEmpty(set)) {
                    // 工卡工具需求分录
                    DynamicObjectCollection dynamicObjentry = dataEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : dynamicObjentry) {
                        // For a row whose card is in the project, toolstatus "D" is first reset to
                        // "A". Then any row not in "C" or "D" whose card is in toolDemand becomes
                        // "C". Because the reset runs first, a "D" row whose card has a demand
                        // ends in "C" in the same pass.
                        if (entry.getDynamicObject("cardnum") != null &&
                                set.contains(entry.getDynamicObject("cardnum").getLong("id"))) {
                            // 如果工具状态为已作废状态，则将其改成初始状态
                            if ("D".equals(entry.getString("toolstatus"))) {
                                entry.set("toolstatus", "A");
                            }
                            // 如果状态不是已作废，且状态不是已冻结，且卡片存在于工具需求上，改成已冻结
                            if (!"D".equals(entry.getString("toolstatus")) && !"C".equals(entry.getString("toolstatus"))
                                && entry.getDynamicObject("cardnum") != null &&
                                    toolDemand.contains(entry.getDynamicObject("cardnum").getLong("id"))) {
                                entry.set("toolstatus","C");
                            }
                        }
                        // 如果卡片不属于项目上，且状态不是已冻结，改成已作废
                        if (entry.getDynamicObject("cardnum") != null &&
                                !set.contains(entry.getDynamicObject("cardnum").getLong("id"))) {
                            // A row whose card is no longer in the project becomes "D" unless it
                            // is "C". Rows with no cardnum are left alone by both branches.
                            if (!"C".equals(entry.getString("toolstatus")))
                                entry.set("toolstatus", "D");
                        }
                    }
                    // 如果工卡工具需求没有来源于创建工卡工具需求工具，则添加新的项目上的新增的卡片
                    if (!"B".equals(projectRange.getString("toolcreatestatus"))) {
                        // 获取工具需求上的卡片
                        Set<Long> toolCardIds = ToolRequireCardUtils.getToolRequireCard(orgIds, set);
                        // Both lookups use the batch-wide orgIds and this project's card set.
                        Set<Long> demandCardIds = ToolRequireCardUtils.getCardToolDemand(orgIds, set);
                        // 根据差集，添加新增卡片
                        List<Long> addCardIds = set.stream().filter(x -> !toolCardIds.contains(x))
                                .filter(x -> !demandCardIds.contains(x)).collect(Collectors.toList());
                        // New rows are added only when toolcreatestatus is not "B", and only for the
                        // cards with neither a tool requirement card nor a card tool demand: project
                        // cards {1,2,3} with {1} on a card and {3} with a demand give one new row for card 2.
                        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                                .loadFromCache("mpdm_mrocardroute", "id",
                                        new QFilter[]{new QFilter("id", "in", addCardIds)});
                        // The cards come from mpdm_mrocardroute in one cached query by id. If an
                        // id is missing from the result, map.get gives null, and that new row's
                        // cardnum is null.
                        for (Long id : addCardIds) {
                            DynamicObject newEntry = dynamicObjentry.addNew();
                            newEntry.set("cardnum", map.get(id));
                            newEntry.set("requiretool", "A");
                            newEntry.set("toolstatus","A");
                            // Each new row starts with requiretool and toolstatus both "A", and
                            // with the current user, loaded from cache, as moduser.
                            newEntry.set("moduser", BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id"));
                        }
                    }
                } else {
                    // 已经不存在项目上了，不是已冻结的工具需求都是已作废状态
                    DynamicObjectCollection dynamicObjentry = dataEntity.getDynamicObjectCollection("entryentity");
                    // Every row not already "C" becomes "D", including rows with no card.
                    for (DynamicObject entry : dynamicObjentry) {
                        if (!"C".equals(entry.getString("toolstatus")))
                            entry.set("toolstatus", "D");
                    }
                }
            }
        }
        // A single save covers the whole batch after every bill has been changed.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Called when the operation transaction ends, after the save above; it passes the bills to
        // updateProject.
        ToolRequireCardUtils.updateProject(e.getDataEntities());
    }
}
