// Stand-in for the platform's chart control: the series it draws; the data of each series is sent to the client.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Chart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private boolean showTooltip = true;
    private boolean showLegend = true;

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /** Drops the series drawn so far. */
    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pie = new PieSeries(this, name);
        series.add(pie);
        return pie;
    }
}
