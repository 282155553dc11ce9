// Stand-in for the platform's combo field: the items it offers are sent to the client.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import standin.Host;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Host.client(getKey(), "setComboItems", items.stream().filter(ComboItem::isItemVisible).map(item -> item.getValue() + "=" + item.getCaption())
                .collect(Collectors.joining(", ")));
    }
}
