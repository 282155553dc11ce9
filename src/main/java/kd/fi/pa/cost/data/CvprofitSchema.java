package kd.fi.pa.cost.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.service.CvprofitComputeService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.utils.PAUtil;

/**
 * 本量利分析方案 (pa_cvprofitschema): a model and, per board item (收入, 变动成本, 固定成本, 销量), the
 * measure that gives it.
 */
public class CvprofitSchema {

    private final DynamicObject schema;

    private CvprofitSchema(DynamicObject schema) {
        this.schema = schema;
    }

    public static CvprofitSchema create(Object schemaId) {
        // An empty id and a missing record give the same message.
        DynamicObject schema = PAUtil.idIsNull(schemaId) ? null : BusinessDataServiceHelper.loadSingleFromCache(schemaId, "pa_cvprofitschema");
        if (schema == null) {
            throw new KDBizException(ResManager.loadKDString("分析方案不存在或已被删除。", "CvprofitSchema_0", "fi-pa-formplugin", new Object[0]));
        }
        return new CvprofitSchema(schema);
    }

    /** A disabled schema may not be queried. */
    public void validEnable() {
        // "1" is EnableStatusEnum.enable. Null or any other value counts as disabled.
        if (!"1".equals(schema.getString("enable"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析方案“%s”已禁用。", "CvprofitSchema_1", "fi-pa-formplugin", new Object[0]),
                    schema.getString("name")));
        }
    }

    /** The filter fields the query lacks: the orgs, the period (when the model has one) and the members of a chosen dimension. */
    public List<String> valid(CvprofitQueryParam param) {
        List<String> missing = new ArrayList<>();
        if (param.getOrgsetId() == null || param.getOrgsetId().isEmpty()) {
            missing.add("orgset");
        }
        // A period is required only when the query names a period entity.
        if (StringUtils.isNotEmpty(param.getPeriodentity()) && PAUtil.idIsNull(param.getPeriodId())) {
            missing.add("period");
        }
        // The check is on the member tag, not the shown text, because the tag is what exec filters
        // on.
        if (PAUtil.idNotNull(param.getDimensionId()) && StringUtils.isEmpty(param.getDimensionmember_tag())) {
            missing.add("dimensionmembertxt");
        }
        // An empty list means the query may run. The names are the board's field keys.
        return missing;
    }

    /**
     * The board's figures from the model's rows of the query's orgs, period and dimension members:
     * each item's measure summed, with the figures the computation derives from them.
     */
    public Map<String, Object> exec(CvprofitQueryParam param) {
        CvprofitModel model = CvprofitModel.create(param.getModelId());
        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = model.getNecessityDimension(DimensionNecessityEnum.ORG.getCode());
        // Data table columns are named by the dimension's number. Without an org dimension, the
        // orgs do not filter at all.
        if (org != null && param.getOrgsetId() != null) {
            filters.add(new QFilter(org.getString("number"), "in", param.getOrgsetId()));
        }
        DynamicObject period = model.getNecessityDimension(DimensionNecessityEnum.PERIOD.getCode());
        if (period != null && PAUtil.idNotNull(param.getPeriodId())) {
            filters.add(new QFilter(period.getString("number"), "=", param.getPeriodId()));
        }
        // A dimension without a member tag adds no filter, so all of its values count.
        if (PAUtil.idNotNull(param.getDimensionId()) && StringUtils.isNotEmpty(param.getDimensionmember_tag())) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(param.getDimensionId(), "pa_dimension");
            filters.add(memberFilter(dimension, param.getDimensionmember_tag()));
        }
        Map<String, String> itemMeasures = new LinkedHashMap<>();
        for (DynamicObject row : schema.getDynamicObjectCollection("itementry")) {
            // Items without a measure are left out. If two rows name the same item, the later
            // measure wins.
            if (row.getDynamicObject("measure") != null) {
                itemMeasures.put(row.getString("item"), row.getDynamicObject("measure").getString("number"));
            }
        }
        return CvprofitComputeService.compute(model.getDataTable(), filters.toArray(new QFilter[0]), itemMeasures);
    }

    /** The rows whose value of the dimension is among the members (a date dimension: within the range "from~to"; a text dimension: one member a line). */
    private static QFilter memberFilter(DynamicObject dimension, String members) {
        String field = dimension.getString("number");
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        if (type == DimensionTypeEnum.DATE) {
            // "a~b" gives field >= a and field <= b. Text without "~" gives >= a and <= a, which
            // is that one value.
            String[] range = members.split("~");
            return new QFilter(field, ">=", range[0]).and(field, "<=", range.length > 1 ? range[1] : range[0]);
        }
        // OTHER members come one per line. Every other type takes a comma list, such as "101,102".
        List<String> values = Arrays.asList(members.split(type == DimensionTypeEnum.OTHER ? "\n" : ","));
        if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA || type == DimensionTypeEnum.PERIOD) {
            // Id-valued types compare as longs, so a member that is not a number throws
            // NumberFormatException.
            return new QFilter(field, "in", values.stream().map(Long::valueOf).collect(Collectors.toList()));
        }
        return new QFilter(field, "in", values);
    }

    /** A new snapshot of this schema for the query: its values as JSON, the result computed now and the client's adjustment. */
    public String builSnapshoot(CvprofitQueryParam param, String eventArgs) {
        // Empty event args still build the snapshot, with a null adjustment.
        Map<String, Object> args = StringUtils.isEmpty(eventArgs) ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(eventArgs, Map.class);
        Map<String, Object> result = new LinkedHashMap<>();
        // The original figures are computed again here from the current data.
        result.put("original", exec(param));
        result.put("adjust", args.get("adjust"));
        Map<String, Object> snapshoot = new LinkedHashMap<>();
        snapshoot.put("name", schema.getString("name"));
        snapshoot.put("schema", schema.getPkValue());
        DynamicObject createorg = schema.getDynamicObject("createorg");
        snapshoot.put("schemaorg", createorg == null ? null : createorg.getPkValue());
        // queryparam and result are JSON strings nested inside the JSON snapshot, matching the
        // text fields the snapshot form sets.
        snapshoot.put("queryparam", SerializationUtils.toJsonString(param));
        snapshoot.put("result", SerializationUtils.toJsonString(result));
        return SerializationUtils.toJsonString(snapshoot);
    }
}
