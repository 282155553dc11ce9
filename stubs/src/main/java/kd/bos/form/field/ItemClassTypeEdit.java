// Stand-in for the platform's item class type field: a combo of entities, sent to the client.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import standin.Host;

public class ItemClassTypeEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Host.client(getKey(), "setComboItems", items.stream().map(item -> item.getValue() + "=" + item.getCaption())
                .collect(Collectors.joining(", ")));
    }
}
