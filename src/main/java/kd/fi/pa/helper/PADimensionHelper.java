package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度 (pa_dimension): the filters that a dimension's settings put on the rows it may take.
 */
public class PADimensionHelper {

    /**
     * The entity a dimension takes its rows from: its source for a period or base data dimension,
     * the assistant data details for an assistant data dimension, none for another.
     */
    public static String getDimensionSource(DynamicObject dimension) {
        switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            case PERIOD:
            case DATABASE:
                return dimension.getDynamicObject("dimensionsource").getString("number");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            default:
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
            return new QFilter("group", QCP.equals, dimension.get("assistantsource_id"));
        }
        if (DimensionTypeEnum.DATABASE == dimType && StringUtils.isNotEmpty(dimension.getString("typefield"))
                && dimension.getDynamicObject("group") != null) {
            return new QFilter(dimension.getString("typefield"), QCP.equals, dimension.get("group_id"));
        }
        return null;
    }
}
