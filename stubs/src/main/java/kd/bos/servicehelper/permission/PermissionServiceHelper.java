// Stand-in for the platform's permission service: the orgs a user may use for an entity, from the stand-in's perm_userorg rows.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {

    /**
     * The orgs whose perm_userorg rows give the user the entity; a user with no row for the entity
     * may use every org in bos_org.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum)};
        List<Long> orgs = Store.find("perm_userorg", filters).stream().map(row -> row.getLong("org")).collect(Collectors.toList());
        if (orgs.isEmpty()) {
            return new HasPermOrgResult(true, Store.find("bos_org", new QFilter[0]).stream()
                    .map(org -> org.getLong("id")).collect(Collectors.toList()));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The same, for the orgs of a view of the org structure (the stand-in has one). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** The same; the stand-in keeps no disabled orgs apart. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId,
            boolean includeDisabled) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** The stand-in's only user, 1, is no administrator. */
    public static boolean isSuperUser(long userId) {
        return false;
    }
}
