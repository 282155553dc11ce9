package kd.fi.pa.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度 (pa_dimension): the filters that a dimension's settings put on the rows it may take.
 */
public class PADimensionHelper {

    /** The dimension of that id; null for no id (null, empty or 0) or a dimension not stored. */
    public static DynamicObject loadDimension(Object dimensionId) {
        // The checks on toString cover both a numeric 0 and the text "0".
        if (dimensionId == null || StringUtils.isBlank(dimensionId.toString()) || "0".equals(dimensionId.toString())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
    }

    /** The dimensions of the model by number, in the model's order; empty for a model not stored. */
    public static Map<String, DynamicObject> getDimensionsFromModelMap(Long analysisModelId) {
        Map<String, DynamicObject> dimensions = new LinkedHashMap<>();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (model != null) {
            for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                // Two dimensions with the same number keep only the later one.
                dimensions.put(dimension.getString("number"), dimension);
            }
        }
        return dimensions;
    }

    /** 分摊标识可选维度: the dimensions a share flag row may take, any but period and date ones. */
    public static QFilter getDefaultDimFilter() {
        return new QFilter("dimensiontype", "not in",
                Arrays.asList(DimensionTypeEnum.PERIOD.getTypeString(), DimensionTypeEnum.DATE.getTypeString()));
    }

    /** 非日期维度: the dimensions that are not date dimensions. */
    public static QFilter getNoDateTimeDimFilter() {
        return new QFilter("dimensiontype", "!=", DimensionTypeEnum.DATE.getTypeString());
    }

    /**
     * The dimensions a share flag row may pair with the other dimension of the row (the flag's
     * dimension with its sender, or the other way round): the default ones except the other
     * dimension itself, of its type and taking their values from its source (base data entity or
     * assistant data group), so a sender's value fits the flag's dimension.
     */
    public static QFilter getSpecialDimFilter(Long otherDimId) {
        QFilter filter = getDefaultDimFilter();
        // Without another dimension, only the default filter applies.
        if (otherDimId == null || otherDimId == 0L) {
            return filter;
        }
        // A dimension never pairs with itself.
        filter.and(new QFilter("id", "!=", otherDimId));
        DynamicObject otherDim = loadDimension(otherDimId);
        // An id that is not stored excludes only itself, with no type or source match.
        if (otherDim == null) {
            return filter;
        }
        // Same type, same base data source and same assistant data group, so a value of one fits
        // the other.
        filter.and(new QFilter("dimensiontype", QCP.equals, otherDim.getString("dimensiontype")));
        filter.and(sameReference("dimensionsource", otherDim));
        filter.and(sameReference("assistantsource", otherDim));
        return filter;
    }

    /** The dimensions whose reference field holds what the other dimension's holds, empty included. */
    private static QFilter sameReference(String field, DynamicObject otherDim) {
        DynamicObject reference = otherDim.getDynamicObject(field);
        if (reference == null) {
            // An empty reference may be stored as null or 0, so both match.
            return new QFilter(field, "is null", null).or(new QFilter(field, QCP.equals, 0L));
        }
        return new QFilter(field, QCP.equals, reference.getPkValue());
    }

    /**
     * The entity a dimension takes its rows from: its source for a period or base data dimension,
     * the assistant data details for an assistant data dimension, none for another.
     */
    public static String getDimensionSource(DynamicObject dimension) {
        switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            case PERIOD:
            case DATABASE:
                // Period and base data dimensions must have a source set.
                return dimension.getDynamicObject("dimensionsource").getString("number");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            default:
                // Any other type has no source entity, so the result is an empty string.
                return "";
        }
    }

    /** The rows a dimension's type settings let it take; null when nothing limits them. */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        return getDimGroupFilter(dimension);
    }

    /**
     * 按维度分组: an assistant data dimension takes the details of its group (assistantsource), a
     * base data dimension with a type field the rows whose type field holds its group; null for
     * any other dimension.
     */
    public static QFilter getDimGroupFilter(DynamicObject dimension) {
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        if (DimensionTypeEnum.ASSISTANTDATA == dimType && dimension.getDynamicObject("assistantsource") != null) {
            // Assistant data details are filtered on their group field by the dimension's group
            // id.
            return new QFilter("group", QCP.equals, dimension.get("assistantsource_id"));
        }
        // Both a type field and a group are needed; if either is missing, nothing is limited.
        if (DimensionTypeEnum.DATABASE == dimType && StringUtils.isNotEmpty(dimension.getString("typefield"))
                && dimension.getDynamicObject("group") != null) {
            return new QFilter(dimension.getString("typefield"), QCP.equals, dimension.get("group_id"));
        }
        return null;
    }
}
