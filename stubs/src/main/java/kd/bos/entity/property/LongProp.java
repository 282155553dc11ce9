// Stand-in for the platform's long property: a whole number, such as a row's id.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(null, "long");
    }
}
