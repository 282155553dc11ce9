package kd.fi.pa.cost;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 使用组织: the orgs in which the user may use an entity's data, from the user's permissions.
 */
public class CtrlUnitUseOrg {

    private final Set<Long> useOrgIds;

    private CtrlUnitUseOrg(Set<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    public static CtrlUnitUseOrg create(String entityNumber) {
        // The orgs are copied into a LinkedHashSet, which keeps the permission service's order and
        // drops repeats.
        return new CtrlUnitUseOrg(new LinkedHashSet<>(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "15", "pa", entityNumber, "47150e89000000ac").getHasPermOrgs()));
    }

    /**
     * This returns the set itself, so a caller's changes to it alter later filters.
     */
    public Set<Long> getAllUseOrgIds() {
        return useOrgIds;
    }

    /** The rows created by one of the use orgs. */
    public QFilter getBaseDataFilter() {
        return new QFilter("createorg", "in", useOrgIds);
    }
}
