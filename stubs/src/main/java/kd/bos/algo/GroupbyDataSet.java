// Stand-in for the platform's grouping of a data set: a row for each group of equal values of the group fields, with the sums asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    /**
     * The group fields, then the sums (BigDecimal; null when every value of the group is null), a
     * row for each group in the order its first row came.
     */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        int[] groupIndexes = Arrays.stream(groupFields).mapToInt(meta::getFieldIndex).toArray();
        int[] sumIndexes = sumFields.stream().mapToInt(meta::getFieldIndex).toArray();
        for (int index : groupIndexes) {
            fields.add(meta.getFields()[index]);
        }
        for (String sumField : sumFields) {
            fields.add(new Field(sumField, DataType.BigDecimalType));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            List<Object> key = new ArrayList<>();
            for (int index : groupIndexes) {
                key.add(row[index] instanceof Number ? new BigDecimal(row[index].toString()).stripTrailingZeros() : row[index]);
            }
            Object[] group = groups.computeIfAbsent(key, k -> {
                Object[] values = new Object[groupIndexes.length + sumIndexes.length];
                for (int i = 0; i < groupIndexes.length; i++) {
                    values[i] = row[groupIndexes[i]];
                }
                return values;
            });
            for (int i = 0; i < sumIndexes.length; i++) {
                Object value = row[sumIndexes[i]];
                if (value != null) {
                    BigDecimal sum = (BigDecimal) group[groupIndexes.length + i];
                    BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                    group[groupIndexes.length + i] = sum == null ? amount : sum.add(amount);
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
    }
}
