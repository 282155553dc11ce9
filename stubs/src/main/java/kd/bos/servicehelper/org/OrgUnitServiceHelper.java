// Stand-in for the platform's org service: the orgs of the stand-in's bos_org rows.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {

    /** The orgs of a view (the stand-in has one org structure): every bos_org row. */
    public static List<Long> getAllOrg(String viewType) {
        return Store.find("bos_org", new QFilter[0]).stream().map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
