// Stand-in for the platform's base data service: the rows of a base data entity an org may use.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Metadata;

public class BaseDataServiceHelper {

    /** Rows that the org created or uses; every row when the entity has neither field. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        DynamicObjectType type = Metadata.type(entityName);
        QFilter filter = null;
        for (String field : new String[] {"createorg", "useorg"}) {
            if (type.getProperty(field) != null) {
                filter = filter == null ? new QFilter(field, "=", orgId) : filter.or(field, "=", orgId);
            }
        }
        return filter == null ? QFilter.of("1=1") : filter;
    }

    /** Rows that one of the orgs created or uses; the stand-in keeps no org hierarchy of use apart, so the flag changes nothing. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSubOrg) {
        DynamicObjectType type = Metadata.type(entityName);
        QFilter filter = null;
        for (String field : new String[] {"createorg", "useorg"}) {
            if (type.getProperty(field) != null) {
                filter = filter == null ? new QFilter(field, "in", orgIds) : filter.or(field, "in", orgIds);
            }
        }
        return filter == null ? QFilter.of("1=1") : filter;
    }
}
