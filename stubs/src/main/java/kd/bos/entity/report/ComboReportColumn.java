// Stand-in for the platform's combo column of a report: a value shows as the name of its item.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends AbstractReportColumn {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String show(Object value) {
        return comboItems.stream().filter(item -> item.getValue().equals(value == null ? null : value.toString()))
                .map(item -> item.getName().toString()).findFirst().orElse(super.show(value));
    }
}
