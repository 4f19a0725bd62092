// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.DataStore;

/**
 * Permissions come from the data file's "permissions" list: {"user", "entity", "permItem", "orgs": [ids] or "all"}.
 * A user with no matching entry has no permission on any org.
 */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        Object section = DataStore.current().section("permissions");
        if (section instanceof List) {
            for (Object o : (List<?>) section) {
                Map<?, ?> entry = (Map<?, ?>) o;
                if (String.valueOf(userId).equals(String.valueOf(entry.get("user")))
                        && entityNumber.equals(entry.get("entity")) && permItemId.equals(entry.get("permItem"))) {
                    if ("all".equals(entry.get("orgs"))) {
                        return new HasPermOrgResult(true, new ArrayList<>());
                    }
                    for (Object org : (List<?>) entry.get("orgs")) {
                        orgs.add(((Number) org).longValue());
                    }
                }
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
