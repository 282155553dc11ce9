/*
 * Extends the report filter so that search runs only for a selected analysis model whose data
 * table exists. create copies the key, title, view, model, field config, hidden fields and items
 * of an existing filter into a new instance. search first validates, shows a notification when no
 * model is selected, and turns a missing-metadata failure into a business exception with guidance
 * text.
 */
package kd.fi.pa.formplugin.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.report.filter.ReportFilter;
import kd.fi.pa.helper.PAAnalysisModelHelper;

public class SumQueryReportFilter extends ReportFilter {

    public static SumQueryReportFilter create(ReportFilter reportFilter) {
        SumQueryReportFilter sumQueryReportFilter = new SumQueryReportFilter();
        sumQueryReportFilter.setKey(reportFilter.getKey());//key
        sumQueryReportFilter.setTitle(reportFilter.getTitle());//标题
        sumQueryReportFilter.setView(reportFilter.getView());//视图
        sumQueryReportFilter.setModel(reportFilter.getModel());//model
        sumQueryReportFilter.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
        sumQueryReportFilter.setDefaultHiddenFields(reportFilter.getDefaultHiddenFields());
        // Items are added to the new filter's list, so both filters refer to the same item
        // objects.
        sumQueryReportFilter.getItems().addAll(reportFilter.getItems());//items
        return sumQueryReportFilter;
    }

    @Override
    public void search() {
        // validateModel already notifies when the model has no table, and this branch covers the
        // unselected case. In both cases the search is skipped silently after the message.
        if (!validateModel()) {
            if (this.getModel().getValue("analysismodel") == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择分析模型。", "SumQueryReportFilter_3", "fi-pa-formplugin", new Object[0]));
            }
            return;
        }

        try {
            super.search();

        } catch (Exception e) {
            // The failure is recognised by a substring of its localized message. Any other
            // exception, or one with a null message, is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage()
                    .contains(ResManager.loadKDString("元数据不存在", "SumQueryReportFilter_0", "fi-pa-formplugin", new Object[0]))) {
                throw new KDBizException(ResManager.loadKDString("分析模型已变更或者页面缓存失效，请切换模型后重新选择或者请刷新页面。",
                        "SumQueryReportFilter_1", "fi-pa-formplugin", new Object[0]));
            } else {
                throw e;
            }
        }
    }

    private boolean validateModel() {
        // Returns true only when a model is selected and the helper reports that it exists. The
        // table notification is shown only in the exists-false case.
        DynamicObject analysisModelDy = (DynamicObject) this.getModel().getValue("analysismodel");
        if (analysisModelDy != null) {
            long modelId = analysisModelDy.getLong("id");
            boolean exist = PAAnalysisModelHelper.isExist(modelId);
            if (!exist) {
                this.getView().showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。",
                        "SumQueryReportFilter_2", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return false;
    }

}
