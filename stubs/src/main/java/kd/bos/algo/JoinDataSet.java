// Stand-in for the platform's join of two data sets: on equal fields, then the fields kept of each side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.Values;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    /**
     * The join type is ignored in this stub, which always joins inner, unlike the platform, whose
     * join follows the type given.
     */
    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
    }

    /** The rows join where the left field equals the right field (numbers by value). */
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** The inner join: a row for each pair of rows that match, the left rows' order first. */
    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        List<Field> fields = new ArrayList<>();
        List<int[]> sources = new ArrayList<>();
        for (String name : leftFields) {
            int index = leftMeta.getFieldIndex(name);
            fields.add(leftMeta.getFields()[index]);
            sources.add(new int[] {0, index});
        }
        for (String name : rightFields) {
            int index = rightMeta.getFieldIndex(name);
            if (fields.stream().anyMatch(field -> field.getName().equalsIgnoreCase(name))) {
                throw new IllegalArgumentException("the join selects " + name + " twice");
            }
            fields.add(rightMeta.getFields()[index]);
            sources.add(new int[] {1, index});
        }
        List<Object[]> rightRows = right.rest();
        List<Object[]> joined = new ArrayList<>();
        for (Object[] leftRow : left.rest()) {
            for (Object[] rightRow : rightRows) {
                boolean match = on.stream().allMatch(pair -> leftRow[leftMeta.getFieldIndex(pair[0])] != null
                        && Values.same(leftRow[leftMeta.getFieldIndex(pair[0])], rightRow[rightMeta.getFieldIndex(pair[1])]));
                if (match) {
                    Object[] values = new Object[sources.size()];
                    for (int i = 0; i < values.length; i++) {
                        int[] source = sources.get(i);
                        values[i] = source[0] == 0 ? leftRow[source[1]] : rightRow[source[1]];
                    }
                    joined.add(values);
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), joined);
    }
}
