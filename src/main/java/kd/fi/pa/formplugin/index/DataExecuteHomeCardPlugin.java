/*
 * Shows a portal card with data-execution status for one analysis system, analysis model, set of
 * orgs and period chosen on the card. A new card is filled from the current user's saved
 * parameters. After binding, if all four values are present, the card counts data adjust bills,
 * data-sync results and rule-execute results and shows the data panel; otherwise it shows the
 * default panel. Changing the system clears the model and period, and changing the model derives
 * the period from it. Each picker is filtered by the value chosen before it, and clicking a sync
 * panel opens the matching task logs.
 */
package kd.fi.pa.formplugin.index;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static kd.fi.pa.utils.CollectionBuildUtil.arraylist;
import static kd.fi.pa.utils.CollectionBuildUtil.map;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.dto.DataExecuteParameterDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAIndexHelper;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can filter and preselect rows in the
 * four base-data pickers registered in registerListener.
 */
public class DataExecuteHomeCardPlugin extends GridCardPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations click would never receive the two sync panels, and
        // beforeF7Select would never receive the four pickers.
        addClickListeners("datasyc_success_panel", "datasyc_fail_panel");

        BasedataEdit anaSystem = getControl("anasystem");
        anaSystem.addBeforeF7SelectListener(this);

        BasedataEdit anaModel = getControl("anamodel");
        anaModel.addBeforeF7SelectListener(this);

        MulBasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit period = getControl("period");
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DataExecuteParameterDTO dataExecuteParameterByCurUser;

        try {
            // Any failure while loading the saved parameters is rethrown as KDBizException,
            // carrying the cause's message when there is one, so the user sees the underlying
            // reason rather than a wrapper message.
            dataExecuteParameterByCurUser = PAIndexHelper.getDataExecuteParameterByCurUser();
        } catch (Exception exception) {
            throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }

        List<Long> orgIds = dataExecuteParameterByCurUser.getOrgIds();
        this.getModel().setValue("anasystem", dataExecuteParameterByCurUser.getSystemId());
        this.getModel().setValue("anamodel", dataExecuteParameterByCurUser.getModelId());

        // An empty or null org id list leaves the org field null rather than an empty array, which
        // validateParameter then treats as a missing value.
        this.getModel().setValue("org", CollectionUtils.isEmpty(orgIds) ? null : orgIds.toArray());

        String periodNumber = dataExecuteParameterByCurUser.getPeriodNumber();

        // Period type and period are set only when the saved period number is non-blank; otherwise
        // the period stays empty and afterBindData falls back to the default panel.
        if (StringUtils.isNotBlank(periodNumber)) {
            this.getModel().setValue("period_type", periodNumber);
            this.getModel().setValue("period", dataExecuteParameterByCurUser.getPeriod());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The three initializers read system, model, org and period ids from the model;
        // getAdjustBillParameterFilter and initializeRuleExecutePieChart stream the org collection
        // directly. They therefore run only after validateParameter confirms all four values are
        // present.
        if (validateParameter()) {
            try {
                initializeAdjustBillPanel();
                initializeDataSyncPieChart();
                initializeRuleExecutePieChart();
            } catch (Exception exception) {
                // On failure the panels are not toggled, and the error is rethrown with the
                // cause's message when one exists.
                throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            }
            this.getView().setVisible(TRUE, "data_panel");
            this.getView().setVisible(FALSE, "default_panel");
        } else {
            this.getView().setVisible(FALSE, "data_panel");
            this.getView().setVisible(TRUE, "default_panel");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only the two panels registered in registerListener are handled; clicks on any other key
        // fall through with no effect.
        String key = ((Control) evt.getSource()).getKey();

        if ("datasyc_success_panel".equals(key)) {
            // The sync results are queried again on each click, filtered only by model id, so the
            // list reflects the state at click time rather than the counts drawn earlier. A null
            // or empty list opens nothing.
            Map<String, List<DynamicObject>> dataSyncMap = PAIndexHelper.getDataSyncSuccessAndFailedIdsByFilter((Long) this.getModel().getValue("anamodel_id"));
            List<DynamicObject> successes = dataSyncMap.get("success");

            if (!CollectionUtils.isEmpty(successes)) {
                QFilter idFilter = new QFilter("id", "in", successes.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
                jumpToPageListWithFilter("pa_tasklog", idFilter);
            }

        } else if ("datasyc_fail_panel".equals(key)) {
            Map<String, List<DynamicObject>> dataSyncMap = PAIndexHelper.getDataSyncSuccessAndFailedIdsByFilter((Long) this.getModel().getValue("anamodel_id"));
            List<DynamicObject> fails = dataSyncMap.get("failed");

            // Same query as the success branch, but only the ids under the "failed" key are passed
            // to the task log list.
            if (!CollectionUtils.isEmpty(fails)) {
                QFilter idFilter = new QFilter("id", "in", fails.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
                jumpToPageListWithFilter("pa_tasklog", idFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Model and period depend on the chosen system, so both are cleared. They are set inside
        // beginInit/endInit, and updateView then pushes the cleared values to the client.
        if ("anasystem".equals(key)) {
            this.getModel().beginInit();
            this.getModel().setValue("anamodel", null);
            this.getModel().setValue("period", null);
            this.getModel().endInit();
            this.getView().updateView();
        } else if ("anamodel".equals(key)) {
            // The helper's tuple holds the period type as item1 and the period id as item2. If it
            // returns null, the existing period fields are left unchanged.
            Tuple<String, Long> tuple = PAIndexHelper.getCurrentDatePeriodOfModel(
                    (DynamicObject) this.getModel().getValue("anamodel"));

            if (tuple != null) {
                this.getModel().beginInit();
                this.getModel().setValue("period_type", tuple.item1);
                this.getModel().setValue("period", tuple.item2);
                this.getModel().endInit();
                // Clears the dirty flag so the period filled in automatically does not mark the
                // card as edited by the user.
                this.getModel().setDataChanged(false);
                this.getView().updateView();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the key of the edit control that raised the event; keys other than the
        // four below leave the picker untouched.
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();

        if ("anasystem".equals(key)) {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The system picker gets no filter; it only preselects the current system.
            param.setSelectedRow(this.getModel().getValue("anasystem_id"));
        } else if ("anamodel".equals(key)) {
            DynamicObject analysisSystem = (DynamicObject) this.getModel().getValue("anasystem");

            // The model picker cannot open without a system. It shows a tip and cancels the event,
            // and the return skips the filter below.
            if (analysisSystem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "DataExecuteHomeCardPlugin_0", "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(TRUE);
                return;
            }

            long anaSystemId = analysisSystem.getLong("id");
            // Limits the model list to the ids the helper returns for the chosen system.
            QFilter filter = new QFilter("id", "in", PAAnalysisModelHelper.queryNonDateNecDimAnalysisModelIdsBySysTemId(anaSystemId));
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.setSelectedRow(this.getModel().getValue("anamodel_id"));
            param.getListFilterParameter().setFilter(filter);

        } else if ("org".equals(key)) {
            QFilter filter;

            // Super users may pick any org returned by getAllOrg for the "15" view type. Other
            // users are limited to orgs for which getAllPermOrgs grants the given permission item
            // on this app and form.
            if (PermissionServiceHelper.isSuperUser(getCurrentUserId())) {
                filter = new QFilter("id", "in", OrgUnitServiceHelper.getAllOrg("15"));
            } else {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(getCurrentUserId(), "15", "pa", "pa_apphome_grid", "47150e89000000ac");
                filter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            }

            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);

        } else if ("period".equals(key)) {
            DynamicObject anaModel = (DynamicObject) this.getModel().getValue("anamodel");

            // The period picker needs a model because the period dimension is read from the
            // model's dimension entries.
            if (anaModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "DataExecuteHomeCardPlugin_1", "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(TRUE);
                return;
            }

            // Takes the first dimension entry whose necessity_dim is PERIOD. It falls back to -1 when
            // the model has no such entry, and that id is still passed to loadDimension below.
            Long periodDimensionId =
                    anaModel.getDynamicObjectCollection("dimension_entry")
                            .stream()
                            .filter(dy -> DimensionNecessityEnum.PERIOD.getCode().equals(dy.getString("necessity_dim")))
                            .map(dy -> dy.getLong("dimension_id"))
                            .findFirst().orElseGet(() -> -1L);

            String periodType = (String) this.getModel().getValue("period_type");

            // A filter and a preselected row are applied only when the period type is "bd_period";
            // for any other type the picker opens unfiltered.
            if ("bd_period".equals(periodType)) {
                QFilter periodTypeFilter = PADimensionHelper.getDimensionTypeQFilter(PADimensionHelper.loadDimension(periodDimensionId));
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.setSelectedRow(this.getModel().getValue("period_id"));
                param.getListFilterParameter().setFilter(periodTypeFilter);
            }
        }
    }

    /**
     * Fills the two adjust-bill count labels. The pending count turns dark grey when above zero
     * and the failed count turns red when above zero; both are light grey at zero. For example, 3
     * pending bills give the text "3" in #666666, and 0 gives "0" in #BBBBBB.
     */
    private void initializeAdjustBillPanel() {

        // 待审核单
        int size = getToAuditBillPKs().size();

        Label unAuditLabel = this.getControl("unaudit");
        unAuditLabel.setText(size + "");

        HashMap<String, Object> style = new HashMap<>();

        if (size > 0) {
            style.put("fc", "#666666");
        } else {
            style.put("fc", "#BBBBBB");
        }

        this.getView().updateControlMetadata("unaudit", style);

        // 失败
        size = getAdjustFailedBillPKs().size();
        Label failedLabel = this.getControl("failadjust");
        failedLabel.setText(size + "");

        style = new HashMap<>();

        if (size > 0) {
            style.put("fc", "#E1453E");
        } else {
            style.put("fc", "#BBBBBB");
        }

        this.getView().updateControlMetadata("failadjust", style);
    }

    // 取得调整失败的数据调整单ID
    private List<Long> getAdjustFailedBillPKs() {
        // Both count queries share the same system, model, org and period filter and differ only
        // in the status condition added here.
        QFilter commonParameterFilter = getAdjustBillParameterFilter();
        QFilter adjustStatusFilter = new QFilter("adjuststatus", "=", "0");
        DynamicObjectCollection adjustFailedIds = QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{commonParameterFilter, adjustStatusFilter});

        return adjustFailedIds.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    // 取得待审核的数据调整单ID
    private List<Long> getToAuditBillPKs() {
        QFilter commonParameterFilter = getAdjustBillParameterFilter();
        QFilter auditStatusFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
        // Only the id column of pa_dataadjust rows is fetched, because the callers need just the
        // count.
        DynamicObjectCollection toAuditIds = QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{commonParameterFilter, auditStatusFilter});

        return toAuditIds.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    // 取得数据调整单的通用过滤条件
    private QFilter getAdjustBillParameterFilter() {
        // Combines four conditions with AND. Org ids are taken from each multi-base-data row's
        // fbasedataid primary key, parsed from its string form into a Long. The method needs a
        // non-null org collection and a non-null fbasedataid on every row, which
        // validateParameter's check of the collection precedes.
        QFilter systemFilter = new QFilter("analysissystem", "=", this.getModel().getValue("anasystem_id"));
        QFilter modelFilter = new QFilter("analysismodel", "=", this.getModel().getValue("anamodel_id"));
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        QFilter orgFilter = new QFilter("createorg", "in", orgs.stream().map(row -> Long.parseLong(
                row.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList()));
        QFilter periodFilter = new QFilter("period", "=", this.getModel().getValue("period_id"));
        return systemFilter.and(modelFilter).and(orgFilter).and(periodFilter);
    }

    private void initializeDataSyncPieChart() {
        // The data-sync figures use only the model id, unlike the rule-execute figures, which also
        // filter by system, orgs and period. A missing or empty list counts as zero.
        Map<String, List<DynamicObject>> dataSyncMap = PAIndexHelper.getDataSyncSuccessAndFailedIdsByFilter((Long) this.getModel().getValue("anamodel_id"));
        List<DynamicObject> successes = dataSyncMap.get("success");
        List<DynamicObject> fails = dataSyncMap.get("failed");
        int successCount = CollectionUtils.isEmpty(successes) ? 0 : successes.size();
        int failCount = CollectionUtils.isEmpty(fails) ? 0 : fails.size();

        Chart chart = this.getControl("datasync_piechart");
        chart.setShowTooltip(false);
        chart.setShowLegend(false);
        // The chart data is cleared before the series is created, so only the counts from this
        // bind are drawn.
        chart.clearData();

        PieSeries pieSeries = chart.createPieSeries(ResManager.loadKDString("数据获取", "DataExecuteHomeCardPlugin_2", "fi-pa-formplugin", new Object[0]));
        // Colors are applied in data order, so success gets the first color and failure the
        // second. The white 5-pixel border separates the two slices, and labels on the slices are
        // hidden.
        pieSeries.setPropValue("color", arraylist("#3dccc0", "#ff8e43"));
        pieSeries.setPropValue("itemStyle", map("normal", map().kv("borderColor", "#fff").kv("borderWidth", 5)));
        pieSeries.setPropValue("label", map("normal", map("show", false)));
        // Slice order must stay success first, failed second to match the color list above.
        pieSeries.setData(new ItemValue[]{
                new ItemValue(ResManager.loadKDString("成功", "DataExecuteHomeCardPlugin_3", "fi-pa-formplugin", new Object[0]), successCount),
                new ItemValue(ResManager.loadKDString("失败", "DataExecuteHomeCardPlugin_4", "fi-pa-formplugin", new Object[0]), failCount)
        });

        this.getView().updateView("datasync_piechart");

        // 刷新标签
        Label successLabel = this.getControl("datasync_successes");
        // The label text is the same count drawn in the chart, so the number and the slice always
        // agree for one bind.
        successLabel.setText(successCount + "");

        HashMap<String, Object> style = new HashMap<>();

        if (successCount > 0) {
            style.put("fc", "#666666");
        } else {
            style.put("fc", "#BBBBBB");
        }

        this.getView().updateControlMetadata("datasync_successes", style);
        this.getView().updateView("datasync_successes");

        // 失败
        Label failedLabel = this.getControl("datasync_fails");
        failedLabel.setText(failCount + "");

        style = new HashMap<>();

        if (failCount > 0) {
            style.put("fc", "#E1453E");
        } else {
            style.put("fc", "#BBBBBB");
        }

        this.getView().updateControlMetadata("datasync_fails", style);
        this.getView().updateView("datasync_fails");
    }

    private void initializeRuleExecutePieChart() {
        // Builds the rule-execute ring from the same four card values used by the adjust-bill
        // filter, parsing org ids the same way as getAdjustBillParameterFilter.
        Long anaSystemId = (Long) this.getModel().getValue("anasystem_id");
        Long anaModelId = (Long) this.getModel().getValue("anamodel_id");
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        List<Long> orgIds = orgs.stream().map(row -> Long.parseLong(
                row.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());
        Long periodId = (Long) this.getModel().getValue("period_id");
        Map<String, List<DynamicObject>> ruleExecuteSuccessAndFailedIdsByFilter = PAIndexHelper.getRuleExecuteSuccessAndFailedIdsByFilter(anaSystemId, anaModelId, orgIds, periodId);
        List<DynamicObject> successes = ruleExecuteSuccessAndFailedIdsByFilter.get("success");
        List<DynamicObject> fails = ruleExecuteSuccessAndFailedIdsByFilter.get("failed");
        int successCount = CollectionUtils.isEmpty(successes) ? 0 : successes.size();
        int failCount = CollectionUtils.isEmpty(fails) ? 0 : fails.size();

        PieChart chart = this.getControl("ruleexecute_piechart");
        chart.setShowTooltip(false);
        chart.setShowLegend(false);
        chart.clearData();
        // The title uses rich-text markup whose "val" style is defined below. For example, 4
        // successes and 1 failure give "{val|5}", shown as a bold black 16-point total in the
        // centre of the ring.
        chart.setTitlePropValue("text", "{val|" + (successCount + failCount) + "}");
        chart.setTitlePropValue("top", "center");
        chart.setTitlePropValue("left", "center");
        chart.setTitlePropValue("textStyle", map().kv("rich", map().kv("val", map().kv("fontSize", 16).kv("fontWeight", "bolder").kv("color", "#000"))));

        PieSeries pieSeries = chart.createPieSeries(ResManager.loadKDString("规则执行", "DataExecuteHomeCardPlugin_5", "fi-pa-formplugin", new Object[0]));
        pieSeries.setPropValue("color", arraylist("#219CF9", "#ff8e43"));
        // The two radii turn the pie into a ring, leaving the centre free for the total shown in
        // the title.
        pieSeries.setPropValue("radius", arraylist("75%","55%"));
        pieSeries.setPropValue("center", arraylist("50%","50%"));
        pieSeries.setPropValue("itemStyle", map("normal", map().kv("borderColor", "#fff").kv("borderWidth", 5)));
        pieSeries.setPropValue("label", map("normal", map("show", false)));
        // The same localized "成功"/"失败" keys as the data-sync chart are reused, and the order again
        // matches the color list.
        pieSeries.setData(new ItemValue[]{
                new ItemValue(ResManager.loadKDString("成功", "DataExecuteHomeCardPlugin_3", "fi-pa-formplugin", new Object[0]), successCount),
                new ItemValue(ResManager.loadKDString("失败", "DataExecuteHomeCardPlugin_4", "fi-pa-formplugin", new Object[0]), failCount)
        });

        this.getView().updateView("ruleexecute_piechart");

        // 刷新标签
        Label successLabel = this.getControl("ruleexecute_success");
        // The label color follows the same rule as the other panels: dark grey above zero and
        // light grey at zero for successes, red above zero for failures.
        successLabel.setText(successCount + "");

        HashMap<String, Object> style = new HashMap<>();

        if (successCount > 0) {
            style.put("fc", "#666666");
        } else {
            style.put("fc", "#BBBBBB");
        }

        this.getView().updateControlMetadata("ruleexecute_success", style);
        this.getView().updateView("ruleexecute_success");

        // 失败
        Label failedLabel = this.getControl("ruleexecute_fails");
        failedLabel.setText(failCount + "");

        style = new HashMap<>();

        if (failCount > 0) {
            style.put("fc", "#E1453E");
        } else {
            style.put("fc", "#BBBBBB");
        }

        this.getView().updateControlMetadata("ruleexecute_fails", style);
        this.getView().updateView("ruleexecute_fails");
    }

    /**
     * Returns true only when system, model and period are set and the org collection has at least
     * one row; the result decides which panel afterBindData shows.
     */
    private boolean validateParameter() {
        DynamicObject anaSystem = (DynamicObject) this.getModel().getValue("anasystem");
        DynamicObject anaModel = (DynamicObject) this.getModel().getValue("anamodel");
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        return anaSystem != null && anaModel != null && !CollectionUtils.isEmpty(orgs) && period != null;
    }

    private Long getCurrentUserId() {
        // Reads the user id from the current request context, which beforeF7Select uses for the
        // super-user and permission checks.
        return RequestContext.get().getCurrUserId();
    }

    // 列表跳转
    private void jumpToPageListWithFilter(String billFormId, QFilter filter) {
        // Opens the generic list form for the given bill in a new main tab, with the id filter
        // applied, so the user sees only the chosen task log rows.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getListFilterParameter().setFilter(filter);

        this.getView().showForm(listShowParameter);
    }


}
