/*
 * Tests drive the date range dialog through played scripts and check the printed transcript. The
 * Opener plugin opens the dialog with its range field's text and writes whatever the dialog
 * returns back into that field. The error script checks that an unreadable range leaves both dates
 * empty, and that OK with reversed or missing dates shows an error and never closes the dialog.
 */
package kd.fi.pa.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Scripts;

class DateRangeDialogPluginTest {

    /** A parent form whose button opens the dialog with its range and whose field takes the range returned. */
    public static class Opener extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            // Only btnopen is registered, so click runs for that button alone.
            addClickListeners("btnopen");
        }

        @Override
        public void click(EventObject evt) {
            // The field's text becomes the dialog's predata, e.g. 2026-01-01~2026-03-31, which the
            // dialog splits at ~ into startdate and enddate.
            DateRangeDialogPlugin.openBy(this, (String) getModel().getValue("range"), "range");
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // The returned text is stored as it comes, so the parent shows exactly the range
            // chosen in the dialog.
            getModel().setValue("range", e.getReturnData());
        }
    }

    @Test
    void openerGetsTheRangeChosenInTheDialog() throws IOException {
        String out = Scripts.play("daterange-opener.txt");

        assertTrue(out.contains("opened: pa_daterangedialog predata=2026-01-01~2026-03-31\n"), out);
        assertTrue(out.contains("startdate = 2026-01-01\nenddate = 2026-03-31\n"), out);
        // The range after closing differs from the one opened with, which proves the field took
        // the dialog's return.
        assertTrue(out.contains("closed: pa_daterangedialog\n> show\nform: pa_test_rangeopener\nrange = 2026-01-01~2026-06-30\n"), out);
    }

    @Test
    void badRangeOrDatesShowAnErrorAndKeepTheDialogOpen() throws IOException {
        String out = Scripts.play("daterange-errors.txt");

        assertTrue(out.contains("error: 日期范围“2026/01/01-2026/03/31”无法识别"), out);
        assertTrue(out.contains("startdate = \nenddate = \n"), out);
        assertTrue(out.contains("> click btnok\nerror: 开始日期不能晚于结束日期。\n"), out);
        assertTrue(out.contains("> click btnok\nerror: 请填写开始日期和结束日期。\n"), out);
        // No error path may close the dialog.
        assertFalse(out.contains("closed:"), out);
    }
}
