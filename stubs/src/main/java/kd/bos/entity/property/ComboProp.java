// Stand-in for the platform's combo property: a combo field with the items its metadata names ("combo:A=name,B=name").
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        this(null, null);
    }

    public ComboProp(String name, String items) {
        super(name, "combo", null, null);
        if (items != null) {
            for (String item : items.split(",")) {
                String[] valueAndName = item.split("=", 2);
                comboItems.add(new ValueMapItem(valueAndName[0], new LocaleString(valueAndName.length > 1 ? valueAndName[1] : valueAndName[0])));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }
}
