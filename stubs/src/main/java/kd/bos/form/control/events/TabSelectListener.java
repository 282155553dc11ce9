// Stand-in for the platform's tab selection listener.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent tabSelectEvent);
}
