package kd.fi.pa.helper;

import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 通用过滤条件: filters that several pickers of dimensions share.
 */
public class PAFilterHelper {

    /** The dimensions that are not of the date type. */
    public static QFilter dimensionTypeNotEqualsDateFilter() {
        // Keeps every dimension whose dimensiontype is not the date type's code, so a picker built
        // on this never lists a date dimension.
        return new QFilter("dimensiontype", "!=", DimensionTypeEnum.DATE.getTypeString());
    }
}
