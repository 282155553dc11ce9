/*
 * Opens the pa_reviewsource2 report in a new main tab for one summary record of an analysis model.
 * The overloads form a chain. The two-id form loads the model from cache to get the system and
 * model names, and passes a null detail id. The detail form sets colouring on and number display
 * off. The keyed form checks the key and writes every value as a custom parameter.
 */
package kd.fi.pa.formplugin.datareview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * desc:查看计算过程明细报表辅助类
 */

public class ProcessDetailReportFormPlugin extends ProcessViewReportFormPlugin {

    /**
     * 计算过程统计明细
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysismodel, @NotNull Long summaryid) {

        // A missing model raises a business exception instead of opening a report with blank
        // names.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysismodel, "pa_analysismodel");
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("模型表中找不到该记录", "ProcessDetailReportFormPlugin_0", "fi-pa-formplugin",
                    new Object[0]));
        }
        // The analysis system's name is passed on as analysis and the model's own name as anmodel.
        String modelName = dynamicObject.getString("name");
        String systemName = dynamicObject.getString("analysis_system.name");
        // The detail id is null here, so the report receives a detailid parameter with no value.
        ProcessDetailReportFormPlugin.openF7(abstractFormPlugin, analysismodel, summaryid, null, systemName, modelName);

    }

    /**
     * 明细详情
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysismodel, @NotNull Long summaryid, Long detailid,
                              String analysis, String anmodel) {
        // Sets the defaults: colouring on and number display off.
        ProcessDetailReportFormPlugin.openF7(abstractFormPlugin,analysismodel,summaryid,detailid,analysis,anmodel,true,false);
    }
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysismodel, @NotNull Long summaryid, Long detailid,
                              String analysis, String anmodel,Boolean isNeedColor ,Boolean shownumber) {
        // Fixes the key to detailid, so the value lands under that custom parameter.
        ProcessDetailReportFormPlugin.openF7(abstractFormPlugin,analysismodel,summaryid,"detailid",detailid,analysis,anmodel,isNeedColor,shownumber);
    }

    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysismodel, @NotNull Long summaryid, String keyid, Long val,
                              String analysis, String anmodel,Boolean isNeedColor,Boolean shownumber) {
        // The key becomes a custom parameter name, so only detailid and timestamp are accepted.
        // Any other string, including null, is rejected before any parameter is built.
        if(!"detailid".equals(keyid) && !"timestamp".equals(keyid)){
            throw new KDBizException(ResManager.loadKDString("参数不合法","ProcessDetailReportFormPlugin_1", "fi-pa-formplugin",
                    new Object[0]));
        }
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getCustomParams().put("analysis_model", analysismodel);
        formShowParameter.getCustomParams().put("summaryid", summaryid);
        // The value is stored under the chosen key only, so one call sends either detailid or
        // timestamp, never both.
        formShowParameter.getCustomParams().put(keyid, val);
        formShowParameter.getCustomParams().put("report_analysis", analysis);
        formShowParameter.getCustomParams().put("report_analysis_model", anmodel);
        formShowParameter.getCustomParams().put("isNeedColor", isNeedColor);
        formShowParameter.getCustomParams().put("shownumber", shownumber);
        formShowParameter.setFormId("pa_reviewsource2");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        abstractFormPlugin.getView().showForm(formShowParameter);
    }


}
