package kd.fi.pa.servicehelper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间管理: whether the periods of a model are open for its orgs (pa_periodstatus).
 */
public class PeriodServiceHelper {

    /** True when none of the periods is closed for any of the orgs in the model. */
    public static boolean batchCheckPeriod(Long analysisModelId, Set<Long> orgIds, Set<Long> periodIds) {
        // One query covers every org and period pair. A pair counts as closed only when
        // pa_periodstatus holds a closed row for it, so a pair with no status row counts as open.
        QFilter closed = new QFilter("analysismodel", QCP.equals, analysisModelId)
                .and(new QFilter("org", QCP.in, orgIds))
                .and(new QFilter("period", QCP.in, periodIds))
                .and(new QFilter("closed", QCP.equals, Boolean.TRUE));
        return !QueryServiceHelper.exists("pa_periodstatus", closed.toArray());
    }

    /** True when each period (item2) is open for its org (item1) in the model. */
    public static Boolean checkPeriodOrgTuple(Long analysisModelId, List<Tuple<Long, Long>> orgPeriods) {
        // There is one exists query per pair, and the loop stops at the first closed one. An empty
        // list gives true.
        for (Tuple<Long, Long> orgPeriod : orgPeriods) {
            QFilter closed = new QFilter("analysismodel", QCP.equals, analysisModelId)
                    .and(new QFilter("org", QCP.equals, orgPeriod.item1))
                    .and(new QFilter("period", QCP.equals, orgPeriod.item2))
                    .and(new QFilter("closed", QCP.equals, Boolean.TRUE));
            if (QueryServiceHelper.exists("pa_periodstatus", closed.toArray())) {
                return false;
            }
        }
        return true;
    }
}
