package kd.fi.pa.servicehelper;

import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间管理: whether the periods of a model are open for its orgs (pa_periodstatus).
 */
public class PeriodServiceHelper {

    /** True when none of the periods is closed for any of the orgs in the model. */
    public static boolean batchCheckPeriod(Long analysisModelId, Set<Long> orgIds, Set<Long> periodIds) {
        QFilter closed = new QFilter("analysismodel", QCP.equals, analysisModelId)
                .and(new QFilter("org", QCP.in, orgIds))
                .and(new QFilter("period", QCP.in, periodIds))
                .and(new QFilter("closed", QCP.equals, Boolean.TRUE));
        return !QueryServiceHelper.exists("pa_periodstatus", closed.toArray());
    }
}
