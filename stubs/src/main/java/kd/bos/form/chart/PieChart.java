// Stand-in for the platform's pie chart: a chart with a title whose settings the plug-in gives; the stand-in keeps them.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieChart extends Chart {

    private final Map<String, Object> title = new LinkedHashMap<>();

    public void setTitlePropValue(String name, Object value) {
        title.put(name, value);
    }
}
