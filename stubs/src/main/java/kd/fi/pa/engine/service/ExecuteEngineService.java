// Stand-in for the product's execution engine, adjust side: applies data adjustment bills to their model's summary table.
package kd.fi.pa.engine.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.enums.ExecutionModeEnum;
import standin.Metadata;
import standin.Store;
import standin.Values;

/**
 * A run writes an execution log (pa_executionlog, its adjustentry a row for each bill) and sets
 * its id on the DTO. Each bill (pa_dataadjust, adjuststatus 0 failed, 1 not adjusted, 2 adjusted)
 * is applied to the summary table of its model ("pa_" and the model's tablenumber): the row of a
 * before-row (gray, its id in the last column) that has after-rows is marked deleted (del 1), and
 * each after-row (orange) and added row (red) becomes a new row (collectstatus 1, situationtype 0)
 * with the row's id. When the row of a before-row is gone or no longer holds the bill's values (an
 * earlier adjustment changed it), the bill waits: the engine puts "confirmMark" in the cache under
 * "adjustConfirm_" and the bill's id, and the bill is applied only on a rerun after "yesMark" is
 * put there. A bill that cannot be applied is marked failed and the exception is thrown on.
 */
public class ExecuteEngineService {

    private static final String CONFIRM_KEY = "adjustConfirm_";
    private static final DistributeCache CACHE = DistributeCache.getCache(IDataCacheModule.PA);

    public void work(ExecutionLogDTO dto) {
        if (dto.getExecutionMode() != ExecutionModeEnum.adjust) {
            throw new UnsupportedOperationException("the engine stand-in runs data adjustment bills only");
        }
        DynamicObject log = new DynamicObject(Metadata.type("pa_executionlog"));
        log.set("analysis_system", Values.convert(property(log, "analysis_system"), dto.getAnalysisSystem(), log));
        log.set("analysis_model", Values.convert(property(log, "analysis_model"), dto.getAnalysisModel(), log));
        log.set("org_field", Values.convert(property(log, "org_field"), dto.getOrgIds()[0], log));
        log.set("execution_mode", dto.getExecutionMode().getCodeString());
        log.set("execution_type", dto.getExecutionType());
        log.set("execution_time", dto.getExecutionTime() == null ? new Date() : dto.getExecutionTime());
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : dto.getAdjustIds()) {
            DynamicObject bill = Store.load("pa_dataadjust", id);
            if (bill == null) {
                throw new KDBizException("调整单 " + id + " 不存在。");
            }
            if (bills.isEmpty()) {
                // the run's period is a row of the entity its bills name
                log.set("itemclasstypefield", bill.getString("periodbasetype"));
                log.set("startperiod", Values.convert(property(log, "startperiod"), dto.getStartPeriod(), log));
            }
            bills.add(bill);
            DynamicObject row = log.getDynamicObjectCollection("adjustentry").addNew();
            row.set("adjustid", id);
            row.set("adjustnumber", bill.getString("billno"));
        }
        Store.save(log);
        dto.setId((Long) log.getPkValue());
        String status = PASyncLogStatusEnum.SUCCESS.getCodeString();
        try {
            for (DynamicObject bill : bills) {
                apply(bill);
            }
        } catch (RuntimeException e) {
            status = PASyncLogStatusEnum.FAILURE.getCodeString();
            throw e;
        } finally {
            log.set("execution_status", status);
            for (DynamicObject row : log.getDynamicObjectCollection("adjustentry")) {
                row.set("writeoffstatus", Store.load("pa_dataadjust", row.get("adjustid")).getString("adjuststatus"));
            }
            Store.save(log);
        }
    }

    private static void apply(DynamicObject bill) {
        try {
            PADynamicEntryDTO table = table(bill);
            String entity = "pa_" + bill.getDynamicObject("analysismodel").getString("tablenumber");
            if (!Metadata.exists(entity)) {
                throw new KDBizException("分析模型的数据表 " + entity + " 不存在。");
            }
            String[][] columns = table.getColumns();
            Object[][] data = table.getData();
            Map<String, String> style = table.getDataStyle();
            Map<Integer, Integer> parents = table.getSupSonMap() == null ? Map.of() : table.getSupSonMap();
            String key = CONFIRM_KEY + bill.getPkValue();
            if (!"yesMark".equals(CACHE.get(key)) && anyChanged(entity, columns, data, style)) {
                CACHE.put(key, "confirmMark");
                return;
            }
            CACHE.remove(key);
            for (int i = 0; i < data.length; i++) {
                String color = style.get("adjustdatastate," + i);
                if ("gray".equals(color) && parents.containsValue(i)) {
                    DynamicObject source = Store.load(entity, data[i][data[i].length - 1]);
                    if (source != null) {
                        source.set("del", Values.convert(property(source, "del"), 1, source));
                        Store.save(source);
                    }
                } else if ("orange".equals(color) || "red".equals(color)) {
                    Store.save(newRow(entity, columns, data[i]));
                }
            }
            bill.set("adjuststatus", "2");
            Store.save(bill);
        } catch (RuntimeException e) {
            bill.set("adjuststatus", "0");
            Store.save(bill);
            throw e;
        }
    }

    private static PADynamicEntryDTO table(DynamicObject bill) {
        String json = bill.getString("adjustjson_tag");
        List<PADynamicEntryDTO> tables = json == null || json.isBlank() ? null
                : JSON.parseObject(json, new TypeReference<List<PADynamicEntryDTO>>() {
                });
        if (tables == null || tables.isEmpty() || tables.get(0).getData() == null) {
            throw new KDBizException("调整单 " + bill.getString("billno") + " 没有调整数据。");
        }
        return tables.get(0);
    }

    /** Whether the row of a before-row is gone, deleted, or holds other values than the bill's. */
    private static boolean anyChanged(String entity, String[][] columns, Object[][] data, Map<String, String> style) {
        for (int i = 0; i < data.length; i++) {
            if (!"gray".equals(style.get("adjustdatastate," + i))) {
                continue;
            }
            DynamicObject source = Store.load(entity, data[i][data[i].length - 1]);
            if (source == null || Values.same(source.get("del"), 1)) {
                return true;
            }
            for (int j = 0; j < columns.length; j++) {
                if (source.getDynamicObjectType().getProperty(columns[j][1]) != null && !"id".equals(columns[j][1])
                        && !Values.same(source.get(columns[j][1]), data[i][j])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A row of the summary table with the adjust table's values of its fields, and the row's id. */
    private static DynamicObject newRow(String entity, String[][] columns, Object[] values) {
        DynamicObjectType type = Metadata.type(entity);
        DynamicObject row = new DynamicObject(type);
        for (int j = 0; j < columns.length; j++) {
            DynamicProperty property = type.getProperty(columns[j][1]);
            if (property != null) {
                row.set(property.getName(), Values.convert(property, values[j], row));
            }
        }
        row.set("collectstatus", Values.convert(type.getProperty("collectstatus"), 1, row));
        row.set("situationtype", Values.convert(type.getProperty("situationtype"), 0, row));
        row.set("del", Values.convert(type.getProperty("del"), 0, row));
        return row;
    }

    private static DynamicProperty property(DynamicObject object, String name) {
        return object.getDynamicObjectType().getProperty(name);
    }
}
