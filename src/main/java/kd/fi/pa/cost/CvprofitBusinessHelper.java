package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.utils.PAUtil;

/**
 * 本量利分析: what the cost-volume-profit forms share with the other forms of a model.
 */
public class CvprofitBusinessHelper {

    /** The rows a dimension's value may be: those of its group; null when nothing limits them. */
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return PADimensionHelper.getDimGroupFilter(dimension);
    }

    /** The orgs the user may use for the schemas or the snapshots of the board. */
    public static Set<Long> getMergePermOrgs() {
        // This is the union of two lookups: an org allowed for either the schema or the snapshot
        // entity counts. Schema orgs come first.
        Set<Long> orgs = new LinkedHashSet<>(CtrlUnitUseOrg.create("pa_cvprofitschema").getAllUseOrgIds());
        orgs.addAll(CtrlUnitUseOrg.create("pa_cvprofitsnapshoot").getAllUseOrgIds());
        return orgs;
    }

    /** The model of the schema; 0 when there is no such schema. */
    public static Long queryModelBySchema(Object schemaId) {
        if (PAUtil.idIsNull(schemaId)) {
            // Both an empty id and a schema that is not found return 0, not null.
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne("pa_cvprofitschema", "model", new QFilter("id", "=", schemaId).toArray());
        return row == null ? 0L : row.getLong("model");
    }

    /** Fills the board's filter fields from a snapshot's query, without the change events that would clear them. */
    public static void bindSnapshootInfo(IDataModel model, CvprofitQueryParam param) {
        // beginInit/endInit keep the fields' change events from firing while these values are set,
        // so no event clears a field set here.
        model.beginInit();
        model.setValue("model", param.getModelId());
        // The org set takes an array of ids. A null set clears the field.
        model.setValue("orgset", param.getOrgsetId() == null ? null : param.getOrgsetId().toArray());
        model.setValue("periodentity", param.getPeriodentity());
        model.setValue("period", param.getPeriodId());
        model.setValue("dimension", param.getDimensionId());
        model.setValue("dimensionmembertxt", param.getDimensionmember());
        model.setValue("dimensionmember_TAG", param.getDimensionmember_tag());
        model.endInit();
    }

    /** The values of an enum dimension, each as {value, name}. */
    public static ArrayList<HashMap<String, String>> getValueMapItems(DynamicObject dimension) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        // Each enum row becomes {value: its value, name: its title}. An empty collection yields an
        // empty list.
        List<DynamicObject> enums = dimension.getDynamicObjectCollection("entryentityenums");
        for (DynamicObject item : enums) {
            HashMap<String, String> map = new HashMap<>();
            map.put("value", item.getString("value"));
            map.put("name", item.getString("title"));
            items.add(map);
        }
        return items;
    }
}
