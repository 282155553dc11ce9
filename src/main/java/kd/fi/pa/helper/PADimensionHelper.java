package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度 (pa_dimension): the filters that a dimension's settings put on the rows it may take.
 */
public class PADimensionHelper {

    /**
     * The rows a dimension may take: an assistant data dimension the details of its group, a base
     * data dimension with an account table the accounts of that table; null when nothing limits them.
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        if (DimensionTypeEnum.DATABASE.getTypeString().equals(dimension.getString("dimensiontype"))) {
            DynamicObject accountTable = dimension.getDynamicObject("accounttable");
            return accountTable == null ? null : new QFilter("accounttable", "=", accountTable.getPkValue());
        }
        return getDimGroupFilter(dimension);
    }

    /** The details of an assistant data dimension's group; null for another dimension or no group. */
    public static QFilter getDimGroupFilter(DynamicObject dimension) {
        if (!DimensionTypeEnum.ASSISTANTDATA.getTypeString().equals(dimension.getString("dimensiontype"))) {
            return null;
        }
        DynamicObject group = dimension.getDynamicObject("group");
        return group == null ? null : new QFilter("group", "=", group.getPkValue());
    }
}
