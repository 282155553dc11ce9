/*
 * Adds a validator that, on the unaudit operation only, reads each selected adjustment bill's
 * current bill status and adjust status from pa_dataadjust. It marks the bills that break the rule
 * with an error message. The validator first maps bill ids to their entities and runs a single
 * in-filter query. It then buffers the rows into small models and checks them, so each message is
 * attached to the matching entity.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整单校验器，目前只做反审核校验：单据状态为 E 且调整状态不为 0 或 1 的单据，
 * 不允许反审核
 */
public class PADataAdjustValidate extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UnAuditValidator());
    }

    static class UnAuditValidator extends AbstractValidator {
        @Override
        public void validate() {
            if ("unaudit".equals(getOperateKey())) {
                // Entities without a bill pk are skipped; the pk is assumed to be a Long, and
                // Collectors.toMap throws IllegalStateException if two entities share one.
                Map<Long, ExtendedDataEntity> entityByBillId = Arrays.stream(dataEntities)
                    .filter(p -> p.getBillPkId() != null)
                    .collect(Collectors.toMap(p -> (Long) p.getBillPkId(), p -> p));
                Set<Long> ids = entityByBillId.keySet();
                // With no ids there is nothing to query, so the validator returns without adding
                // messages.
                if (ids.isEmpty()) {
                    return;
                }
                QFilter[] qFilters = {new QFilter("id", "in", ids)};
                List<PADataAdjustModel> list = new ArrayList<>(ids.size());
                // try-with-resources closes the DataSet even if reading a row fails; the rows are
                // copied out before checking.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("UnAuditValidator", "pa_dataadjust",
                    "id,billstatus,adjuststatus", qFilters, null)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        Long id = next.getLong("id");
                        String billstatus = next.getString("billstatus");
                        String adjuststatus = next.getString("adjuststatus");
                        PADataAdjustModel paDataAdjustModel = new PADataAdjustModel(id, billstatus, adjuststatus);
                        list.add(paDataAdjustModel);
                    }
                }
                for (PADataAdjustModel paDataAdjustModel : list) {
                    // Only bills with status E are checked; for example, E with adjuststatus "2"
                    // gets a message, E with "0" or "1" passes, and any other bill status is never
                    // flagged.
                    if ("E".equals(paDataAdjustModel.billstatus)) {
                        String adjuststatus = paDataAdjustModel.adjuststatus;
                        if (!"1".equals(adjuststatus) && !"0".equals(adjuststatus)) {
                            // The id read from the query is used to look up the entity, so the
                            // message is attached to the bill that failed.
                            addMessage(entityByBillId.get(paDataAdjustModel.id),
                                ResManager.loadKDString("仅支持反审核未调整或调整失败的单据。", "PADataAdjustValidate_0", "fi-pa-formplugin",
                                    new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * A plain holder for one queried row, with the values kept exactly as read, nulls included.
     */
    static class PADataAdjustModel {
        Long id;
        String billstatus;
        String adjuststatus;

        public PADataAdjustModel(Long id, String billstatus, String adjuststatus) {
            this.id = id;
            this.billstatus = billstatus;
            this.adjuststatus = adjuststatus;
        }

    }
}
