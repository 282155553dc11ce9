/*
 * Validates and drives the filter panel of a report over analysis data. verifyQuery blocks a query
 * when filters are empty, when a required filter has no value, or when the chosen analysis model
 * has no table number. propertyChanged keeps the analysis system, analysis model and income fields
 * consistent: a changed parent clears a child whose stored parent differs, and a chosen child
 * fills in its parents by id. registerListener attaches the plugin to three F7 controls, and
 * beforeF7Select then narrows each selection list by the values already chosen on the form.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PaIncomeReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    public static final String ANALYSISMODEL = "analysismodel";
    public static final String FI_PA_FORMPLUGIN = "fi-pa-formplugin";
    public static final String ANALYSIS_SYSTEM = "analysis_system";
    /**
     * Maps filter property names to display labels for the missing-filter message; only income,
     * org and period are present, so a null value in any other filter never blocks the query here.
     */
    private static Map<String, String> numberMapName = new HashMap<>(5);
    protected static final String PERIOD = "period";
    public static final String INCOME = "income";

    static {
        numberMapName.put(INCOME, ResManager.loadKDString("报表定义", "PaIncomeReportPlugin_0", FI_PA_FORMPLUGIN, new Object[0]));
        numberMapName.put("org", ResManager.loadKDString("组织", "PaIncomeReportPlugin_1", FI_PA_FORMPLUGIN, new Object[0]));
        numberMapName.put(PERIOD, ResManager.loadKDString("期间", "PaIncomeReportPlugin_2", FI_PA_FORMPLUGIN, new Object[0]));

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        // No filter items at all means the filter form was never submitted, so the query is
        // refused with a prompt.
        if (CollectionUtils.isEmpty(filterItems)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先进行查询操作。", "PaIncomeReportPlugin_3", "fi-pa-formplugin", new Object[0]));
            return false;
        } else {
            // Collects labels of mapped filters whose value is null; unmapped names give null from
            // the map and are dropped. Example: with org and period both null, the tip lists both
            // labels joined by a comma.
            List<String> collect = filterItems.stream()
                    .filter((p) -> p.getValue() == null)
                    .map((p) -> numberMapName.get(p.getPropName()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect)) {
                // The analysismodel value is read as a DynamicObject, and the query may run only
                // if that model already has a non-empty tablenumber.
                DynamicObject dynamicObject = (DynamicObject) queryParam.getFilter().getFilterItem(ANALYSISMODEL).getValue();
                if (StringUtils.isEmpty(dynamicObject.getString("tablenumber"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "PaIncomeReportPlugin_4", "fi-pa-formplugin", new Object[0]));
                    return false;
                }

                return true;
            } else {
                String join = StringUtils.join(collect, ",");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择过滤条件:%s。", "PaIncomeReportPlugin_5", "fi-pa-formplugin", new Object[0]), join));
                return false;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case ANALYSIS_SYSTEM:
                // Clears the selected model when it belongs to a different analysis system than
                // the new one; with no model selected, needToChange returns false and nothing is
                // cleared.
                if (newValue != null && needToChange((DynamicObject) newValue, ANALYSISMODEL, ANALYSIS_SYSTEM)) {
                    getModel().setValue(ANALYSISMODEL, null);
                }
                if (newValue != null && needToChange((DynamicObject) newValue, INCOME, ANALYSIS_SYSTEM)) {
                    getModel().setValue(INCOME, null);
                }
                break;
            case ANALYSISMODEL:
                if (newValue != null) {
                    // Choosing a model writes its analysis_system_id into the system field, so the
                    // system always matches the model.
                    getModel().setValue(ANALYSIS_SYSTEM, ((DynamicObject) newValue).getLong("analysis_system_id"));
                }
                if (newValue != null && needToChange((DynamicObject) newValue, INCOME, ANALYSISMODEL)) {
                    getModel().setValue(INCOME, null);
                }
                break;
            case INCOME:
                if (newValue != null) {
                    // An income record carries both parent ids, so both the system and the model
                    // are filled from it.
                    getModel().setValue(ANALYSIS_SYSTEM, ((DynamicObject) newValue).getLong("analysis_system_id"));
                    getModel().setValue(ANALYSISMODEL, ((DynamicObject) newValue).getLong("analysismodel_id"));
                }
                break;
            case "periodtype":
                // A new period type empties the period; selectPeriod then lists only periods of
                // the new type.
                getModel().setValue(PERIOD, null);
                break;
            default:
                break;
        }

    }

    /**
     * Returns true when field bs holds a value whose bsEntity reference has an id different from
     * newValue's id. Example: the model references system 5 and the new system is 7, so the result
     * is true and the model is cleared; an empty bs field returns false.
     */
    private boolean needToChange(@NotNull DynamicObject newValue, @NotNull String bs, @NotNull String bsEntity) {
        DynamicObject value = (DynamicObject) getModel().getValue(bs);
        if (value == null) {
            return false;
        }
        DynamicObject reference = value.getDynamicObject(bsEntity);
        long id = reference.getLong("id");
        return newValue.getLong("id") != id;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener serves all three controls; beforeF7Select tells them apart by property
        // name.
        BasedataEdit analysisModelEdit = this.getView().getControl(ANALYSISMODEL);
        analysisModelEdit.addBeforeF7SelectListener(this);
        BasedataEdit income = this.getView().getControl(INCOME);
        income.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getView().getControl(PERIOD);
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case ANALYSISMODEL:
                this.selectAnalysismodel(evt, "analysis_system");
                break;
            case INCOME:
                this.selectIncome(evt);
                break;
            case PERIOD:
                selectPeriod(evt);
                break;
            default:
                break;
        }

    }

    private void selectPeriod(BeforeF7SelectEvent evt) {
        // With no period type chosen, the period list is shown without a filter.
        DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
        if (periodType != null) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("periodtype", QCP.equals, periodType.getPkValue()));
        }
    }

    /**
     * filterName is the field on the listed entity that holds its analysis system id.
     */
    private void selectAnalysismodel(BeforeF7SelectEvent evt, String filterName) {
        DynamicObject analysisSystem = (DynamicObject) getModel().getValue(ANALYSIS_SYSTEM);
        if (analysisSystem != null) {
            long id = analysisSystem.getLong("id");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter(filterName, QCP.equals, id));
        }
    }

    private void selectIncome(BeforeF7SelectEvent evt) {
        DynamicObject analysisSystem = (DynamicObject) getModel().getValue(ANALYSIS_SYSTEM);
        DynamicObject analysismodel = (DynamicObject) getModel().getValue(ANALYSISMODEL);
        QFilter q = null;
        if (analysisSystem != null)
            q = new QFilter(ANALYSIS_SYSTEM, QCP.equals, analysisSystem.getLong("id"));

        // When both system and model are set, the model filter replaces the system filter instead
        // of being combined with it; with neither set, q stays null and is passed as is.
        if (analysismodel != null)
            q = new QFilter(ANALYSISMODEL, QCP.equals, analysismodel.getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

}
