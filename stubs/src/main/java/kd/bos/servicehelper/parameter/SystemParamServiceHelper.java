// Stand-in for the platform's parameter service: an application's parameters, from the stand-in's bos_appparameter rows.
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {

    /** The value of the application's parameter; null when it is not set. */
    public static Object getAppParameter(String appId, String name) {
        List<DynamicObject> rows = Store.find("bos_appparameter", new QFilter[] {new QFilter("app", "=", appId), new QFilter("name", "=", name)});
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }
}
