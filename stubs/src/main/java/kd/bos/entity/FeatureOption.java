// Stand-in for the platform's property features (copyable, ...): flags of a property made at run time.
package kd.bos.entity;

public enum FeatureOption {

    Copyable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
