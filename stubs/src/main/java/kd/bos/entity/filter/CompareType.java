// Stand-in for the platform's compare type metadata; it serves as a filter column's compare type too.
package kd.bos.entity.filter;

public class CompareType extends CompareTypeDto {
    private static final long serialVersionUID = 1L;

    public CompareType(String id, String name, String operator) {
        super(id, name, operator);
    }
}
