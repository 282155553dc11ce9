/*
 * Opens the review reports from a test form and checks the parameters each opener passes and the
 * page style it asks for. The nested Opener plug-in maps six buttons to the static openF7 methods
 * of three report plug-ins. The review-openers script clicks each button, and the test matches the
 * printed opened, style and error lines.
 */
package kd.fi.pa.formplugin.datareview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Scripts;

class ReviewReportOpenersTest {

    /** A form whose buttons call the openers as other forms' plug-ins do. */
    public static class Opener extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            // Each key here needs a case in click, except btnnomodel, which has no case of its own
            // and reaches the default branch.
            addClickListeners("btndatareview", "btnprocessview", "btnprocessdetail", "btntimestamp", "btnbadkey", "btnnomodel");
        }

        @Override
        public void click(EventObject evt) {
            // The click source is cast to Control to read the key of the button that was clicked.
            switch (((Control) evt.getSource()).getKey()) {
                case "btndatareview":
                    // The expected output shows how the arguments land: analysis system 1, model
                    // 11, orgs 31 and 32 as org=[31,32], and period 212, with the caption on the
                    // new tab.
                    PADataReview2Plugin.openF7(this, "收入数据查询", 1L, 11L, List.of(31L, 32L), 212L);
                    break;
                case "btnprocessview":
                    ProcessViewReportFormPlugin.openF7(this, 11L, 1001L, "利润分析体系", "费用模型", true);
                    break;
                case "btnprocessdetail":
                    // With only the model and summary id passed, the expected output still carries
                    // the report names and both flags, and detailid is left empty.
                    ProcessDetailReportFormPlugin.openF7(this, 11L, 1001L);
                    break;
                case "btntimestamp":
                    ProcessDetailReportFormPlugin.openF7(this, 11L, 1001L, "timestamp", 1766282400000L, "利润分析体系", "费用模型", false, true);
                    break;
                case "btnbadkey":
                    // The summaryid key with a value is expected to give an error line, not an
                    // opened page.
                    ProcessDetailReportFormPlugin.openF7(this, 11L, 1001L, "summaryid", 2001L, "利润分析体系", "费用模型", true, false);
                    break;
                default:
                    // Model 99 is expected to give an error instead of opening the report.
                    ProcessDetailReportFormPlugin.openF7(this, 99L, 1001L);
            }
        }
    }

    @Test
    void openersOpenTheReviewReportsInNewTabsWithTheirParams() throws IOException {
        String out = Scripts.play("review-openers.txt");

        assertTrue(out.contains("> click btndatareview\nopened: pa_data_review2 analysis_system=1 analysis_model=11 period=212 FROM_F7=1 "
                + "org=[31,32] showNumber=false\n> style\nstyle: MainNewTabPage caption=收入数据查询\n"), out);
        assertTrue(out.contains("> click btnprocessview\nopened: pa_reviewsource id=1001 analysis_model=11 isNeedColor=true shownumber=true "
                + "report_analysis=利润分析体系 report_analysis_model=费用模型\n> style\nstyle: MainNewTabPage\n"), out);
        assertTrue(out.contains("> click btnprocessdetail\nopened: pa_reviewsource2 analysis_model=11 summaryid=1001 detailid= "
                + "report_analysis=利润分析体系 report_analysis_model=费用模型 isNeedColor=true shownumber=false\n> style\nstyle: MainNewTabPage\n"), out);
        // Here timestamp takes the place of detailid, and the call's last two booleans arrive as
        // isNeedColor=false and shownumber=true.
        assertTrue(out.contains("opened: pa_reviewsource2 analysis_model=11 summaryid=1001 timestamp=1766282400000 "
                + "report_analysis=利润分析体系 report_analysis_model=费用模型 isNeedColor=false shownumber=true\n"), out);
        // The two error cases are matched as one block, so the script must click btnbadkey right
        // before btnnomodel.
        assertTrue(out.contains("> click btnbadkey\nerror: 参数不合法\n> click btnnomodel\nerror: 模型表中找不到该记录\n"), out);
    }
}
