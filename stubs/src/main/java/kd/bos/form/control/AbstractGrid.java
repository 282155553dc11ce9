// Stand-in for the platform's grid base: a control of rows whose selection and focus the view keeps.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {

    /** The rows selected and the row with the focus. */
    public static class GridState {

        int[] selectedRows = new int[0];
        int focusRow;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
