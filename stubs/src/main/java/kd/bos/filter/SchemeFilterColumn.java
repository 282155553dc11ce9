// Stand-in for the platform's scheme filter column: a filter field of a saved filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
