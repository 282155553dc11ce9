/*
 * Appends four BigDecimal columns (beforeallocation, send, receive, afterallocation) to each row
 * of an algo dataset, filled according to the row's data status. getResultRowMeta builds the
 * matching output metadata by adding the same four fields, in the same order, after the fields of
 * the constructor's rowMeta, which must describe the incoming rows. Rows with any other status get
 * zeros, and afterallocation is zero in every row this class produces.
 */
package kd.fi.pa.formplugin.dataquery;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.utils.AlgoUtil;

public class SumQueryRateMapFunction extends MapFunction {

    private static final long serialVersionUID = -8284178489227819447L;

    private final String measureNumber;
    private final RowMeta rowMeta;

    public SumQueryRateMapFunction(String measureNumber, RowMeta rowMeta) {
        this.measureNumber = measureNumber;
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Copies the existing values in rowMeta order, so the appended values line up with the
        // fields that getResultRowMeta adds.
        Object[] oldDataObj = AlgoUtil.rowToObjects(row, rowMeta);
        // Index 0 is beforeallocation, 1 send, 2 receive and 3 afterallocation; each stays zero
        // unless a status branch sets it.
        Object[] addDataObj =
                new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO};

        BigDecimal measureData = row.getBigDecimal(measureNumber);
        // A null measure counts as zero, so rows with no value still produce numeric columns.
        if (measureData == null) {
            measureData = BigDecimal.ZERO;
        }

        String dataStatus = row.getString("datastatus");
        if (StringUtils.equals(DataStatusEnum.ALLOCATE.getCodeString(), dataStatus)) {
            addDataObj[2] = measureData;
        } else if (StringUtils.equals(DataStatusEnum.OFF_ALLOCATE.getCodeString(), dataStatus)) {
            BigDecimal sendRateData = row.getBigDecimal("sendrate");
            // For an off-allocate row, send is the negated measure, and beforeallocation is
            // grossed up by the send rate in percent. For example, measure 30 with rate 60 gives
            // -30*100/60 = -50.00000000. A rate of null, 0 or 100 just negates the measure, which
            // also avoids dividing by zero.
            if (sendRateData == null || sendRateData.compareTo(BigDecimal.ZERO) == 0 || sendRateData.compareTo(new BigDecimal(100)) == 0) {
                addDataObj[0] = measureData.negate();
            } else {
                addDataObj[0] =
                        measureData.negate().multiply(new BigDecimal(100)).divide(sendRateData, 8, RoundingMode.HALF_UP);
            }
            addDataObj[1] = measureData.negate();
        }

        // The output row is the input length plus four.
        Object[] newDataObj = new Object[oldDataObj.length + addDataObj.length];
        System.arraycopy(oldDataObj, 0, newDataObj, 0, oldDataObj.length);
        System.arraycopy(addDataObj, 0, newDataObj, oldDataObj.length, addDataObj.length);
        return newDataObj;
    }

    public RowMeta getResultRowMeta() {
        Field beforeAllocationField = new Field("beforeallocation", DataType.BigDecimalType);
        Field sendField = new Field("send", DataType.BigDecimalType);
        Field receiveField = new Field("receive", DataType.BigDecimalType);
        Field afterAllocationField = new Field("afterallocation", DataType.BigDecimalType);

        Field[] fields = rowMeta.getFields();
        // This order must match the indices of addDataObj in map.
        Field[] addFields = new Field[] {beforeAllocationField, sendField, receiveField, afterAllocationField};
        Field[] newFields = new Field[fields.length + addFields.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        System.arraycopy(addFields, 0, newFields, fields.length, addFields.length);
        return new RowMeta(newFields);
    }

}
