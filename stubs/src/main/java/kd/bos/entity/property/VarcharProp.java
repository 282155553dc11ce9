// Stand-in for the platform's varchar property: a text, such as the id of an entity whose ids are texts.
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
        super(null, "text");
    }

    public VarcharProp(String name) {
        super(name, "text");
    }
}
