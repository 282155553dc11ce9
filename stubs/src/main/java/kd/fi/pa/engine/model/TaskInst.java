// Stand-in for the product's task instance of the execution engine: one run, by its id.
package kd.fi.pa.engine.model;

public class TaskInst {

    /** Whether a schedule started the run; a run the user starts is not scheduled. */
    private final boolean scheduled;
    private final long id;

    public TaskInst(boolean scheduled, long id) {
        this.scheduled = scheduled;
        this.id = id;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public long getId() {
        return id;
    }
}
