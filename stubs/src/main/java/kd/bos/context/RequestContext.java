// Stand-in for the platform's request context: the stand-in's current user is user 1, its current org the first bos_org row.
package kd.bos.context;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public long getOrgId() {
        return OrgUnitServiceHelper.getAllOrg(null).stream().findFirst().orElse(0L);
    }
}
