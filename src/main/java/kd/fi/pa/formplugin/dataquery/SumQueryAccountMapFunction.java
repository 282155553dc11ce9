/*
 * Row mapper for a data-set pipeline: each row is copied to an array in rowMeta order and, when
 * enabled, given the fixed account values; the output schema is the input schema.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.pa.utils.AlgoUtil;

/**
 * Overwrites account fields in each row with fixed values from accountDataMap, but only when the
 * query groups by an account dimension field (groupedByAccount).
 */
public class SumQueryAccountMapFunction extends MapFunction {

    private static final long serialVersionUID = -3372652906001765513L;

    private final boolean groupedByAccount;

    private final Map<String,Object> accountDataMap;

    private final RowMeta rowMeta;

    public SumQueryAccountMapFunction(boolean groupedByAccount, Map<String,Object> accountDataMap, RowMeta rowMeta) {
        this.groupedByAccount = groupedByAccount;
        this.accountDataMap = accountDataMap;
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Object[] dataObj = AlgoUtil.rowToObjects(row,rowMeta);
        // The row passes through unchanged when no account values are given or the query is not
        // grouped by account.
        if(accountDataMap == null || accountDataMap.isEmpty() || !groupedByAccount){
           return dataObj;
        }
        for (Map.Entry<String, Object> entry : accountDataMap.entrySet()){
            // Keys that are not found in rowMeta give -1 and are skipped, so the map may hold
            // extra keys.
            int index = rowMeta.getFieldIndex(entry.getKey(),false);
            if (index != -1){
                dataObj[index] = entry.getValue();
            }
        }
        return dataObj;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
