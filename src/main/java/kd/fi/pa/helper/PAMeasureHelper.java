package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 度量 (pa_measure): the measures of an analysis system.
 */
public class PAMeasureHelper {

    /** The precision of the system's measure of that number; 2 when the system has no such measure. */
    public static int getMeasureScale(Long systemId, String measureNumber) {
        DynamicObject measure = QueryServiceHelper.queryOne("pa_measure", "precision",
                new QFilter("system", QCP.equals, systemId).and(new QFilter("number", QCP.equals, measureNumber)).toArray());
        // No measure with that number in the system gives a scale of 2.
        return measure == null ? 2 : measure.getInt("precision");
    }
}
