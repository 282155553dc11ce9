// Stand-in for the platform's data set: rows with their row meta, in memory, read once in order; join, select, map, groupBy/sum and orderBy give new data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import standin.Values;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    /** The rows, each its values in the order of the row meta's fields. */
    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(next++));
    }

    @Override
    public void close() {
    }

    /** The rows not read yet, as values: the operations below read the whole data set. */
    List<Object[]> rest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** A data set of the rows the function gives for each row, with the function's row meta. */
    public DataSet map(MapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> mapped = new ArrayList<>();
        for (Object[] values : rest()) {
            mapped.add(function.map(new Row(rowMeta, values)));
        }
        return new DataSet(resultMeta, mapped);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /**
     * The rows sorted by the fields ("field" or "field desc"), the first field first; rows that
     * are equal keep their order. Null comes first.
     */
    public DataSet orderBy(String[] orderFields) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String order : orderFields) {
            String[] words = order.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(words[0]);
            Comparator<Object[]> byField = (a, b) -> Values.compare(a[index], b[index]);
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        List<Object[]> sorted = rest();
        sorted.sort(comparator);
        return new DataSet(rowMeta, sorted);
    }

    @Override
    public String toString() {
        return Arrays.toString(rowMeta.getFieldNames()) + " " + rows.size() + " rows";
    }
}
