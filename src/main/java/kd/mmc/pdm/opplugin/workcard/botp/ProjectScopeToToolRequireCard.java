/*
 * Runs after a conversion to fill each target bill with entry rows for work cards of its project
 * that have no tool requirement yet. One pass over the target bills gathers organization and
 * project ids, which feeds a single lookup from project id to card ids. A second pass keeps, for
 * each bill, the cards found in neither tool requirement lookup and appends one row per remaining
 * card.
 */
package kd.mmc.pdm.opplugin.workcard.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.workcard.ToolRequireCardUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 工艺线路适用范围 下推 工具需求卡
 */
public class ProjectScopeToToolRequireCard extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The user id is read once and stamped as the modifier on every row added below.
        long userId = RequestContext.get().getCurrUserId();
        //获取目标单数据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        // Both sets are shared across all target bills, so the later card lookups filter against
        // the organizations of every bill, not only the current one.
        Set<Long> projectIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : entitys) {
            DynamicObject object = dataEntity.getDataEntity();
            if (object.getDynamicObject("org") != null) {
                orgIds.add(object.getDynamicObject("org").getLong("id"));
            }
            DynamicObject projectRange = object.getDynamicObject("projectrange");
            if (projectRange != null && projectRange.getDynamicObject("project") != null) {
                projectIds.add(projectRange.getDynamicObject("project").getLong("id"));
            }
        }

        // Builds the project-to-card map from the ids gathered above in one call instead of one
        // call per bill.
        Map<Long, Set<Long>> projectCardMap = ToolRequireCardUtils.getProjectCardMap(projectIds, "mpdm_cardtooldemand");
        // 为尚未建立工具需求的工卡新增分录
        for (ExtendedDataEntity dataEntity : entitys) {
            DynamicObject object = dataEntity.getDataEntity();
            DynamicObject projectRange = object.getDynamicObject("projectrange");
            if (projectRange != null && projectRange.getDynamicObject("project") != null) {
                Set<Long> set = projectCardMap.get(projectRange.getDynamicObject("project").getLong("id"));
                // Bills whose project has no cards in the map get no rows.
                if (CollectionUtils.isNotEmpty(set)) {
                    Set<Long> toolCardIds = ToolRequireCardUtils.getToolRequireCard(orgIds, set);
                    Set<Long> demandCardIds = ToolRequireCardUtils.getCardToolDemand(orgIds, set);
                    // Keeps only cards absent from both lookups, e.g. set {1,2,3}, toolCardIds
                    // {1}, demandCardIds {3} gives addCardIds [2].
                    List<Long> addCardIds = set.stream().filter(x -> !toolCardIds.contains(x)).filter(x -> !demandCardIds.contains(x)).collect(Collectors.toList());

                    DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("entryentity");
                    // Loads every card to add in one batch, keyed by id, so the loop can look each
                    // card up in the map.
                    Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                            "mpdm_mrocardroute",
                            "id",
                            new QFilter[]{new QFilter("id", "in", addCardIds)});
                    for (Long id : addCardIds) {
                        // Rows are appended after any rows the conversion already created, and
                        // each starts with the required-tool and tool-status codes set to "A".
                        DynamicObject newEntry = dynamicObjectCollection.addNew();
                        newEntry.set("cardnum", objectDynamicObjectMap.get(id));
                        newEntry.set("requiretool", "A");
                        newEntry.set("toolstatus", "A");
                        newEntry.set("moduser", BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id"));
                    }
                }
            }
        }
    }
}
