// Stand-in for the platform's query service: plain rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Store.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Store.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The rows of a query as a data set, a field for each selected name or alias; algoKey only names the query. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, orderBys, top);
        Field[] fields = rows.getDynamicObjectType().getProperties().stream().map(property -> new Field(property.getName(), DataType.AnyType))
                .toArray(Field[]::new);
        List<Object[]> values = rows.stream().map(row -> {
            Object[] rowValues = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowValues[i] = row.get(fields[i].getName());
            }
            return rowValues;
        }).collect(Collectors.toList());
        return new DataSet(new RowMeta(fields), values);
    }

    /** The ids of the rows that pass the filters, in that order; at most limit of them when limit is above 0. */
    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int limit) {
        return Store.query(entityName, "id", filters, orderBys, limit).stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.load(entityName, pk) != null;
    }
}
