/*
 * Row mapper that recomputes afterallocation as beforeallocation minus send plus receive in each
 * row, then appends three sort columns. map and getResultRowMeta must agree: the values added in
 * map follow the order of the fields added in the result meta, namely beforeallocationsort,
 * sendsort and receivesort. In each sort column a zero amount becomes MIN_VALUE and any other
 * amount is kept as is.
 */
package kd.fi.pa.formplugin.dataquery;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.pa.utils.AlgoUtil;

public class SumQueryCalMapFunction extends MapFunction {

    private static final long serialVersionUID = 7207934981255822604L;

    /**
     * The sort key used in place of a zero amount.
     */
    private static final BigDecimal MIN_VALUE = new BigDecimal(-999999999999999999L);

    private final RowMeta rowMeta;

    public SumQueryCalMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Object[] oldDataObj = AlgoUtil.rowToObjects(row,rowMeta);
        Object[] addDataObj = {BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO};
        BigDecimal beforeAllocation = row.getBigDecimal("beforeallocation");
        BigDecimal send = row.getBigDecimal("send");
        BigDecimal receive = row.getBigDecimal("receive");
        // Example: before 100, send 30 and receive 10 give 80, which overwrites the
        // afterallocation column in place.
        BigDecimal afterAllocation = beforeAllocation.subtract(send).add(receive);
        int index = rowMeta.getFieldIndex("afterallocation");
        oldDataObj[index] = afterAllocation;
        // zero amounts sort as the minimum value
        if (beforeAllocation.compareTo(BigDecimal.ZERO) == 0) {
            addDataObj[0] = MIN_VALUE;
        }else{
            addDataObj[0] = beforeAllocation;
        }
        if (send.compareTo(BigDecimal.ZERO) == 0) {
            addDataObj[1] = MIN_VALUE;
        }else{
            addDataObj[1] = send;
        }
        if (receive.compareTo(BigDecimal.ZERO) == 0) {
            addDataObj[2] = MIN_VALUE;
        }else{
            addDataObj[2] = receive;
        }

        // Appends the three sort values after the original columns, at the same positions as the
        // fields added in getResultRowMeta.
        Object[] newDataObj = new Object[oldDataObj.length +addDataObj.length];
        System.arraycopy(oldDataObj, 0, newDataObj, 0, oldDataObj.length);
        System.arraycopy(addDataObj, 0, newDataObj, oldDataObj.length, addDataObj.length);
        return newDataObj;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field beforeAllocation = new Field("beforeallocationsort", DataType.BigDecimalType);
        Field send = new Field("sendsort", DataType.BigDecimalType);
        Field receive = new Field("receivesort", DataType.BigDecimalType);
        Field[] fields = rowMeta.getFields();
        Field[] addFields = {beforeAllocation,send,receive};
        // The original fields keep their positions, and the three sort fields follow them.
        Field[] newFields = new Field[fields.length + addFields.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        System.arraycopy(addFields, 0, newFields, fields.length, addFields.length);
        return new RowMeta(newFields);
    }
}
