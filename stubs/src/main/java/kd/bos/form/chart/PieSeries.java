// Stand-in for the platform's pie series: its items go to the client as "client: CHART setData NAME: ITEM=VALUE, ..."; its display settings are kept.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Host;

public class PieSeries {

    private final Chart chart;
    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();

    PieSeries(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public void setData(ItemValue[] items) {
        Host.client(chart.getKey(), "setData", name + ": " + Arrays.stream(items)
                .map(item -> item.getName() + "=" + item.getValue()).collect(Collectors.joining(", ")));
    }
}
