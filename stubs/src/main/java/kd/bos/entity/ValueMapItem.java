// Stand-in for the platform's combo value: a value of a combo field with its name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;
    private final LocaleString name;

    /** The stand-in shows no images: the image key is not kept. */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this(value, name);
    }

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isItemVisible() {
        return true;
    }
}
