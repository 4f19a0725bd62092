package kd.mmc.pdm.common.workcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * mpdm_toolrequirecard 工卡工具需求维护 公共方法
 * 项目适用范围 mpdm_projectscope (project, toolcreatestatus, toolupdatetime)，
 * 工卡 mpdm_mrocardroute (project)，工卡工具需求 mpdm_cardtooldemand (createorg, cardnum)
 */
public class ToolRequireCardUtils {

    /**
     * Adds the fields the tool requirement operations and their validators read or write.
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        // These keys make the operation load the fields. Without them, reads of these fields in
        // the operation or its validators find no loaded value.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("org");
        fieldKeys.add("projectrange");
        fieldKeys.add("projectrange.project");
        fieldKeys.add("projectrange.toolcreatestatus");
        fieldKeys.add("entryentity.id");
        fieldKeys.add("entryentity.toolstatus");
        fieldKeys.add("entryentity.cardnum");
        fieldKeys.add("entryentity.requiretool");
        fieldKeys.add("entryentity.moduser");
    }

    /**
     * 各项目上当前存在的卡片id: project id to the ids of the work cards (mpdm_mrocardroute) now on
     * that project. entityKey names the calling query.
     */
    public static Map<Long, Set<Long>> getProjectCardMap(Set<Long> projectIds, String entityKey) {
        Map<Long, Set<Long>> projectCardMap = new HashMap<>(16);
        // With no projects, no query is run, since an "in" filter over an empty list is avoided.
        if (projectIds.isEmpty()) {
            return projectCardMap;
        }
        // The data set is closed by the try block even when reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(entityKey, "mpdm_mrocardroute", "id,project.id",
                new QFilter[]{new QFilter("project.id", "in", new ArrayList<>(projectIds))}, null)) {
            for (Row row : dataSet) {
                // Projects with no cards are absent from the map rather than mapped to an empty
                // set.
                projectCardMap.computeIfAbsent(row.getLong("project.id"), k -> new HashSet<>(16)).add(row.getLong("id"));
            }
        }
        return projectCardMap;
    }

    /**
     * 获取工具需求上的卡片: the cards, among cardIds, already on a tool requirement card of the orgs,
     * whatever the row status.
     */
    public static Set<Long> getToolRequireCard(Set<Long> orgIds, Set<Long> cardIds) {
        return queryCards("mpdm_toolrequirecard", "org.id", "entryentity.cardnum.id", orgIds, cardIds);
    }

    /**
     * 所有组织和卡片上，存在于工卡工具需求上的卡片id: the cards, among cardIds, that have a card tool
     * demand created by one of the orgs.
     */
    public static Set<Long> getCardToolDemand(Set<Long> orgIds, Set<Long> cardIds) {
        return queryCards("mpdm_cardtooldemand", "createorg.id", "cardnum.id", orgIds, cardIds);
    }

    private static Set<Long> queryCards(String entity, String orgKey, String cardKey, Set<Long> orgIds, Set<Long> cardIds) {
        Set<Long> cards = new HashSet<>(16);
        // If either set is empty, no query is run and the result is empty.
        if (orgIds.isEmpty() || cardIds.isEmpty()) {
            return cards;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(entity, entity, cardKey,
                new QFilter[]{new QFilter(orgKey, "in", new ArrayList<>(orgIds)),
                new QFilter(cardKey, "in", new ArrayList<>(cardIds))}, null)) {
            for (Row row : dataSet) {
                // A card found on several rows or bills is counted once.
                cards.add(row.getLong(cardKey));
            }
        }
        return cards;
    }

    /**
     * 更新项目: stamps the project scope of each updated bill with the time of the update.
     */
    public static void updateProject(DynamicObject[] dataEntities) {
        // Scopes are keyed by id, so a scope shared by several bills is loaded and saved once.
        Map<Long, DynamicObject> scopes = new HashMap<>(16);
        // One timestamp is used for all scopes in the call.
        Date now = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject projectRange = dataEntity.getDynamicObject("projectrange");
            if (projectRange != null && !scopes.containsKey(projectRange.getLong("id"))) {
                DynamicObject scope = BusinessDataServiceHelper.loadSingle(projectRange.getLong("id"), "mpdm_projectscope");
                scope.set("toolupdatetime", now);
                scopes.put(projectRange.getLong("id"), scope);
            }
        }
        // When no bill has a project scope, an empty array is saved.
        SaveServiceHelper.save(scopes.values().toArray(new DynamicObject[0]));
    }
}
