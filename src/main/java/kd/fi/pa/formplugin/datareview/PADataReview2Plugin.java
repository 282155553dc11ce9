/*
 * Opens the pa_data_review2 report in a new main tab. It passes the analysis system, model, period
 * and org collection as custom parameters, together with a FROM_F7 flag of 1 and the shared
 * show-number setting.
 */
package kd.fi.pa.formplugin.datareview;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

/**
 * desc:以新页签打开数据查询报表
 */

public class PADataReview2Plugin {

    public static void openF7(AbstractFormPlugin formPlugin, String title, Object system, Object model, Collection<Long> unit, Object period) {


        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("pa_data_review2");
        rsp.setCustomParam("analysis_system", system);
        rsp.setCustomParam("analysis_model", model);
        rsp.setCustomParam("period", period);
        rsp.setCustomParam("FROM_F7", 1);
        rsp.setCustomParam("org", unit);
       rsp.setCustomParam("showNumber", PADataReviewParam.showNumber);
        // The localized text is only the default caption; a non-null title replaces it, and even
        // an empty title replaces it.
        rsp.setCaption(ResManager.loadKDString("数据查询", "PADataReview2Plugin_0", "fi-pa-formplugin", new Object[0]));
        if (title != null) {
            rsp.setCaption(title);
        }
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formPlugin.getView().showForm(rsp);
    }


}
