// Stand-in for the platform's permission control of an entity: whether its functions are controlled.
package kd.bos.entity;

public class PermissionControlType {

    private final boolean controlFunction;

    public PermissionControlType(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }
}
