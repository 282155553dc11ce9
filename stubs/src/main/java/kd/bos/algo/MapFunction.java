// Stand-in for the platform's map function of a data set: a new row for each row, with the row meta of the new rows.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
