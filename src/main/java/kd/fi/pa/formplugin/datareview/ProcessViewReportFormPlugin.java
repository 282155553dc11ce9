/*
 * Opens the pa_reviewsource report in a new main tab for one record id of an analysis model. It
 * passes the analysis and model names, a colour flag and a number flag as custom parameters. The
 * shorter overload fixes colouring on and then delegates to the full one.
 */
package kd.fi.pa.formplugin.datareview;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

import org.jetbrains.annotations.NotNull;

/**
 *desc: 打开查看计算过程报表辅助类
 */
public class ProcessViewReportFormPlugin {
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysismodel,@NotNull Long id,  String analysis,String anmodel,Boolean shownumber){
        openF7(abstractFormPlugin, analysismodel, id,analysis, anmodel,true,shownumber);
    }

    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysismodel,@NotNull Long id,  String analysis,String anmodel,Boolean iscolor,Boolean shownumber){
        ReportShowParameter formShowParameter = new ReportShowParameter();
        // This report keys the record by a plain id parameter; unlike the detail report, it sends
        // no summaryid, detailid or timestamp.
        formShowParameter.getCustomParams().put("id", id);
        formShowParameter.getCustomParams().put("analysis_model",analysismodel);
        formShowParameter.setFormId("pa_reviewsource");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getCustomParams().put("isNeedColor",iscolor);
        formShowParameter.getCustomParams().put("shownumber",shownumber);
        formShowParameter.getCustomParams().put("report_analysis", analysis);
        formShowParameter.getCustomParams().put("report_analysis_model", anmodel);
        abstractFormPlugin.getView().showForm(formShowParameter);
    }
}
