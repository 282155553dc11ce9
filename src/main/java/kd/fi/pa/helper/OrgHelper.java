package kd.fi.pa.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限: the orgs the current user may use.
 */
public class OrgHelper {

    /**
     * Orgs are looked up by the view permission item.
     */
    private static final String PERM_ITEM_VIEW = "view";

    /** The orgs the current user may use for the entity. */
    public static PermOrgResult getPermOrgSet(String entityNumber) {
        // A null application id is passed on to the permission lookup as it is.
        return getPermOrgSet(entityNumber, null);
    }

    /** The orgs the current user may use for the entity in the application. */
    public static PermOrgResult getPermOrgSet(String entityNumber, String appId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNumber, PERM_ITEM_VIEW);
        // The org ids are copied into a new set, so the result can be changed.
        return new PermOrgResult(result.hasAllOrgPerm(), new HashSet<>(result.getHasPermOrgs()));
    }

    /** Every org, or the ids of the permitted ones. */
    public static class PermOrgResult {

        /**
         * Check allOrgPerm first; the set on its own does not show that every org is permitted.
         */
        private final boolean allOrgPerm;
        private final Set<Long> permOrgs;

        public PermOrgResult(boolean allOrgPerm, Set<Long> permOrgs) {
            this.allOrgPerm = allOrgPerm;
            // The set is kept as given, not copied; later changes by the caller show here.
            this.permOrgs = permOrgs;
        }

        public boolean hasAllOrgPerm() {
            return allOrgPerm;
        }

        public Set<Long> getPermOrgs() {
            return permOrgs;
        }
    }
}
