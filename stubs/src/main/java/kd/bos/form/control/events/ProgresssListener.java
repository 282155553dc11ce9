// Stand-in for the platform's progress listener (its name as the platform spells it).
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
