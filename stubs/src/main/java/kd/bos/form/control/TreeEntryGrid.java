// Stand-in for the platform's tree entry grid: an entry grid whose rows hang under parent rows.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    /** Layout only: the stand-in shows every row. */
    public void setCollapse(boolean collapse) {
    }
}
