package kd.fi.pa.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.helper.PADimensionHelper;

/**
 * 本量利分析: what the cost-volume-profit forms share with the other forms of a model.
 */
public class CvprofitBusinessHelper {

    /** The rows a dimension's value may be: those of its group; null when nothing limits them. */
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return PADimensionHelper.getDimGroupFilter(dimension);
    }
}
