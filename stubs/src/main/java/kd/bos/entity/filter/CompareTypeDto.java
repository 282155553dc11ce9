// Stand-in for the platform's compare type as a filter column offers it: its id, name and operator.
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /** The operator as the stand-in writes it: =, <>, >, >=, <, <=, like, in, notin, start, end, isnull, notnull. */
    private String operator;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name, String operator) {
        this.id = id;
        this.name = name;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
