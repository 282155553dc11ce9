// Stand-in for the product's task execution engine, write-off side: clears the business rules' results of a model's detail table in the background, an org a step.
package kd.fi.pa.engine.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import standin.Host;
import standin.Metadata;
import standin.Store;
import standin.Values;

/**
 * A write-off (mode writeOff) clears what business rules wrote into the detail table of the
 * model ("pa_" + tablenumber + "_detail"): the rows of a rule's run carry the execution log
 * (execlogid) and the rule log (subexeclogid, a pa_ruleexeclog of the log and the rule's
 * rule_pk); the write-off deletes those of its rules in its orgs. A batch write-off takes the
 * rows not written off yet of the execution logs (mode execute) of the model and the period (or
 * of dates within the range) whose orgs all lie among the org and its subordinate orgs (bos_org
 * parent); a single-rule write-off takes the row of an execution log (editLogId,
 * logRuleEntryId), the rows after it and those of the later execution logs of the same period
 * whose orgs all lie among the orgs it is given. work writes the write-off's log (pa_executionlog, its orgs as execorg) and returns
 * the task key; the rest runs in the background: a step that finds the rules (an entry row and a
 * rule log of the write-off for each), then a step for each org. After each step the task's
 * status is put into the distributed cache under "PA|" and the key; the last step marks the rows
 * written off ("4"), unless an org failed, and sets the log's status.
 */
public class TaskExecuteEngineService {

    private static final DistributeCache CACHE = DistributeCache.getCache(IDataCacheModule.PA);
    private static final String WRITTEN_OFF = "4";

    public String work(ExecutionLogDTO dto, TaskInst taskInst) {
        if (dto.getExecutionMode() != ExecutionModeEnum.writeOff) {
            throw new UnsupportedOperationException("the engine stand-in runs write-offs only");
        }
        WriteOff run = new WriteOff(dto, String.valueOf(taskInst.getId()));
        run.putStatus();
        Host.inBackground(run::prepare);
        for (Long org : run.orgs) {
            Host.inBackground(() -> run.clear(org));
        }
        return run.key;
    }

    private static final class WriteOff {

        private final ExecutionLogDTO dto;
        private final String key;
        private final DynamicObject model;
        private final List<Long> orgs;
        private final DynamicObject log;
        /** A single-rule write-off: the execution log of its row. */
        private final DynamicObject edited;
        /** The rows of execution logs written off; each knows its log as its parent. */
        private final List<DynamicObject> rows = new ArrayList<>();
        private int done;
        private long succeeded;
        private long deleted;
        private long failed;

        WriteOff(ExecutionLogDTO dto, String key) {
            this.dto = dto;
            this.key = key;
            this.model = Store.load("pa_analysismodel", dto.getAnalysisModel());
            boolean batch = !WriteOffTypeEnum.SINGLE_RULE.getCode().equals(dto.getWriteOffType());
            this.orgs = batch ? withSubordinates(dto.getOrgIds()) : Arrays.asList(dto.getOrgIds());
            this.edited = batch ? null : Store.load("pa_executionlog", dto.getEditLogId());
            this.log = new DynamicObject(Metadata.type("pa_executionlog"));
            set(log, "analysis_system", dto.getAnalysisSystem());
            set(log, "analysis_model", dto.getAnalysisModel());
            set(log, "org_field", dto.getOrgIds()[0]);
            set(log, "execorg", orgs);
            set(log, "itemclasstypefield", dto.getItemClassTypeField() != null ? dto.getItemClassTypeField()
                    : FormPluginUtil.getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode()));
            if (period() != 0L) {
                set(log, "startperiod", period());
            }
            set(log, "range_startdate", dto.getStartDate());
            set(log, "range_enddate", dto.getEndDate());
            set(log, "execution_mode", ExecutionModeEnum.writeOff.getCodeString());
            set(log, "execution_type", dto.getExecutionType());
            set(log, "execution_status", PASyncLogStatusEnum.NEW.getCodeString());
            set(log, "execution_time", dto.getExecutionTime() == null ? new Date() : dto.getExecutionTime());
            Store.save(log);
            dto.setId((Long) log.getPkValue());
        }

        private long period() {
            return dto.getStartPeriod() == null ? 0L : dto.getStartPeriod();
        }

        /** Finds the rows to write off; the write-off's log gets a row and a rule log for each of their rules. */
        void prepare() {
            List<DynamicObject> logs = Store.find("pa_executionlog", new QFilter[] {
                new QFilter("analysis_model", "=", dto.getAnalysisModel()),
                new QFilter("execution_mode", "=", ExecutionModeEnum.execute.getCodeString())});
            logs.sort((a, b) -> Values.compare(a.get("execution_time"), b.get("execution_time")));
            if (edited != null) {
                boolean from = false;
                for (DynamicObject row : edited.getDynamicObjectCollection("entryentity")) {
                    from = from || Values.same(row.getPkValue(), dto.getLogRuleEntryId());
                    if (from && !WRITTEN_OFF.equals(row.getString("entry_writeoffstatus"))) {
                        rows.add(row);
                    }
                }
            }
            for (DynamicObject executed : logs) {
                boolean later = edited == null || Values.compare(executed.get("execution_time"), edited.get("execution_time")) > 0;
                if (later && inPeriod(executed) && orgs.containsAll(orgsOf(executed))) {
                    executed.getDynamicObjectCollection("entryentity").stream()
                            .filter(row -> !WRITTEN_OFF.equals(row.getString("entry_writeoffstatus"))).forEach(rows::add);
                }
            }
            Map<String, DynamicObject> rules = new LinkedHashMap<>();
            rows.forEach(row -> rules.putIfAbsent(row.get("entry_businessrule_id") + "/" + row.get("rule_pk"), row));
            for (DynamicObject rule : rules.values()) {
                DynamicObject entry = log.getDynamicObjectCollection("entryentity").addNew();
                set(entry, "entry_businessrule", rule.get("entry_businessrule"));
                set(entry, "rule_pk", rule.get("rule_pk"));
                set(entry, "entry_executiontime", new Date());
                set(entry, "entry_executionstatus", PASyncLogStatusEnum.NEW.getCodeString());
            }
            Store.save(log);
            for (DynamicObject rule : rules.values()) {
                DynamicObject ruleLog = new DynamicObject(Metadata.type("pa_ruleexeclog"));
                set(ruleLog, "execution_logpk", log.getPkValue());
                set(ruleLog, "rule_pk", rule.get("rule_pk"));
                set(ruleLog, "detailtime", dto.getDetailTime());
                Store.save(ruleLog);
            }
            putStatus();
        }

        /** Deletes the org's rows of the rules' runs from the detail table. */
        void clear(Long org) {
            try {
                String detail = PACommonConstans.buildDetailEntityName(model.getString("tablenumber"));
                if (!Metadata.exists(detail)) {
                    throw new KDBizException("分析模型的明细表 " + detail + " 不存在。");
                }
                String orgField = PAAnalysisModelHelper.getOrgDimNum(model);
                for (DynamicObject row : rows) {
                    Object executed = ((DynamicObject) row.getParent()).getPkValue();
                    List<Object> ruleLogs = Store.find("pa_ruleexeclog", new QFilter[] {new QFilter("execution_logpk", "=", executed),
                        new QFilter("rule_pk", "=", row.get("rule_pk"))}).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
                    deleted += Store.delete(detail, new QFilter[] {new QFilter(orgField, "=", org), new QFilter("execlogid", "=", executed),
                        new QFilter("subexeclogid", "in", ruleLogs)});
                }
                succeeded++;
            } catch (RuntimeException e) {
                failed++;
            }
            done++;
            if (done == orgs.size()) {
                finish();
            }
            putStatus();
        }

        private void finish() {
            String status = (failed == 0 ? PASyncLogStatusEnum.SUCCESS : PASyncLogStatusEnum.FAILURE).getCodeString();
            if (failed == 0) {
                Set<DynamicObject> executed = new LinkedHashSet<>();
                for (DynamicObject row : rows) {
                    row.set("entry_writeoffstatus", WRITTEN_OFF);
                    executed.add((DynamicObject) row.getParent());
                }
                executed.forEach(Store::save);
            }
            log.set("execution_status", status);
            log.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("entry_executionstatus", status));
            Store.save(log);
        }

        void putStatus() {
            CACHE.put("PA|" + key, new IDataSimpleWorkTaskStatisticStatus(new int[] {done, orgs.size()},
                    new long[] {done, succeeded, deleted, failed}, null, done == orgs.size(), false, false).toCacheString());
        }

        /** Of the same period: the edited log's, or the write-off's period, or dates within its range (its end excluded). */
        private boolean inPeriod(DynamicObject executed) {
            if (edited != null) {
                return Values.same(executed.get("startperiod_id"), edited.get("startperiod_id"))
                        && Values.same(executed.get("range_startdate"), edited.get("range_startdate"))
                        && Values.same(executed.get("range_enddate"), edited.get("range_enddate"));
            }
            if (period() != 0L) {
                return Values.same(executed.get("startperiod_id"), period());
            }
            Date start = executed.getDate("range_startdate");
            Date end = executed.getDate("range_enddate");
            return start != null && end != null && (dto.getEndDate() == null || start.before(dto.getEndDate()))
                    && (dto.getStartDate() == null || !end.before(dto.getStartDate()));
        }
    }

    /** The org of an execution log and its execution orgs. */
    private static Set<Long> orgsOf(DynamicObject executed) {
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(executed.getLong("org_field_id"));
        executed.getDynamicObjectCollection("execorg").forEach(org -> orgs.add(org.getLong("fbasedataid_id")));
        return orgs;
    }

    /** The orgs and the orgs under them (bos_org parent), each once. */
    private static List<Long> withSubordinates(Long[] orgIds) {
        List<Long> orgs = new ArrayList<>(Arrays.asList(orgIds));
        for (int i = 0; i < orgs.size(); i++) {
            for (DynamicObject child : Store.find("bos_org", new QFilter[] {new QFilter("parent", "=", orgs.get(i))})) {
                if (!orgs.contains(child.getLong("id"))) {
                    orgs.add(child.getLong("id"));
                }
            }
        }
        return orgs;
    }

    private static void set(DynamicObject object, String field, Object value) {
        object.set(field, Values.convert(object.getDynamicObjectType().getProperty(field), value, object));
    }
}
