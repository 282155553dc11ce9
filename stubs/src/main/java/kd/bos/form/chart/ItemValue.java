// Stand-in for the platform's chart item: a name and its value.
package kd.bos.form.chart;

public class ItemValue {

    private final String name;
    private final Number value;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }
}
