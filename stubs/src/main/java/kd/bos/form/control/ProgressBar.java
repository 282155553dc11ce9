// Stand-in for the platform's progress bar: while started, each tick (the console's progress) asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import standin.Host;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        progressListeners.clear();
    }

    public void start() {
        started = true;
        Host.client(getKey(), "start", null);
    }

    public void stop() {
        started = false;
        Host.client(getKey(), "stop", null);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        Host.client(getKey(), "setPercent", String.valueOf(percent));
    }

    public boolean isStarted() {
        return started;
    }

    /** The client asks for the progress: the listeners set it, and the bar shows it. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        return percent;
    }
}
