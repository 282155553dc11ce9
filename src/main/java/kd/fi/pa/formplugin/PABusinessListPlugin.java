/*
 * Fills the analysis system and model filter combos of a business list and keeps the model choices
 * tied to the chosen system. filterContainerInit builds both combos and caches the default model
 * under "modelComboItem", which filterContainerSearchClick passes on to PARuleHelper with the two
 * id keys. filterContainerBeforeF7Select narrows the model pickers to the chosen system's enabled
 * models. beforeShowBill hands the list's current system, model and org filters to a new bill as
 * custom params.
 */
package kd.fi.pa.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 业务列表插件基类: the analysis system and model filters of the business plan, business rule and
 * data adjustment lists, and the defaults a new bill takes from them.
 */
public class PABusinessListPlugin extends AbstractListPlugin {

    /**
     * Shared by the system combo, the model combos and both model pickers, so only enabled records
     * are ever offered.
     */
    protected static final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

    /**
     * Filter field keys as they appear in the list's control filters; the model key is also the
     * field name tested in the picker event.
     */
    private static final String SYSTEM_ID = "analysissystem.id";
    private static final String MODEL_ID = "analysismodel.id";

    /** What the models offered must pass, beside being enabled and of the chosen system. */
    public QFilter getModelQFilters() {
        // Both setModelBySystemId and the id-based model picker AND this in, so an override
        // changes the combo and the picker alike.
        return PARuleHelper.getAnalysisPeriodFilter();
    }

    /**
     * The system combo offers the enabled systems, the first by default; the model combo the
     * models of the chosen system, the first by default.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        IPageCache pageCache = getPageCache();
        // Cleared first so a default model from an earlier init never survives; setModelBySystemId
        // puts a fresh one back only for a CommonFilterColumn.
        pageCache.remove("modelComboItem");
        ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
        FilterColumn systemFilter = args.getFilterColumn("analysissystem.name");
        FilterColumn modelFilter = args.getFilterColumn("analysismodel.name");
        // With no control filters yet, the combos are built from scratch; otherwise the model
        // combo follows the system already chosen in the filters.
        if (controlFilters == null) {
            List<ComboItem> systemComboItems = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            PARuleHelper.setComboItems(systemFilter, systemComboItems);
            // With no enabled systems the model combo gets empty items, and no system or model
            // default is set.
            if (systemComboItems.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                return;
            }
            // Combo values are id strings, so the first one, e.g. "1001", becomes the default and
            // is parsed to 1001L for the model query.
            String system = systemComboItems.get(0).getValue();
            systemFilter.setDefaultValue(system);
            setModelBySystemId(modelFilter, Long.valueOf(system), pageCache);
        } else {
            List<Object> systems = controlFilters.getFilter(SYSTEM_ID);
            // Only the first chosen system drives the model combo; with none chosen the model
            // combo is left empty.
            if (systems != null && !systems.isEmpty()) {
                setModelBySystemId(modelFilter, Long.valueOf(systems.get(0).toString()), pageCache);
            } else {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
            }
        }
    }

    private void setModelBySystemId(FilterColumn modelFilter, Long system, IPageCache pageCache) {
        QFilter modelFilters = new QFilter("analysis_system", QCP.equals, system).and(enableFilter).and(getModelQFilters());
        List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", modelFilters);
        PARuleHelper.setComboItems(modelFilter, modelComboItems);
        // Other column types get the items but no default, and the cache entry stays removed; with
        // no models the default and cached value are null.
        if (modelFilter instanceof CommonFilterColumn) {
            String defaultModel = modelComboItems.isEmpty() ? null : modelComboItems.get(0).getValue();
            modelFilter.setDefaultValue(defaultModel);
            pageCache.put("modelComboItem", defaultModel);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // A null common filter passes "" as the field name; otherwise the first entry under
        // "FieldName" is passed.
        PARuleHelper.processFilterItemSelectedByDefault(args, getPageCache(),
                currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString(), SYSTEM_ID, MODEL_ID);
    }

    /** The model picker needs a system and offers its models. */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
        // The id field picks by system id; the name field below must first turn the chosen system
        // name into ids.
        if (MODEL_ID.equals(args.getFieldName())) {
            List<Object> systems = controlFilters.getFilter(SYSTEM_ID);
            if (systems == null || systems.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择分析体系。", "PABusinessListPlugin_0", "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Only the first chosen system is used, with the same enabled and model filters as the
            // combo, so picker and combo offer the same models.
            args.getQfilters().add(new QFilter("analysis_system", QCP.equals, Long.parseLong(systems.get(0).toString()))
                    .and(enableFilter).and(getModelQFilters()));
        } else if ("analysismodel.name".equals(args.getFieldName())) {
            List<Object> systemNames = controlFilters.getFilter("analysissystem.name");
            if (systemNames == null || systemNames.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择分析体系。", "PABusinessListPlugin_0", "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Set<Object> systemIds = new HashSet<>();
            // Several enabled systems may share a name, so all their ids are gathered and matched
            // with QCP.in; if none match, the set is empty.
            QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter("name", QCP.equals, systemNames.get(0)).and(enableFilter).toArray())
                    .forEach(system -> systemIds.add(system.get("id")));
            args.getQfilters().add(new QFilter("analysis_system", QCP.in, systemIds).and(enableFilter).and(getModelQFilters()));
        }
    }

    /**
     * A new bill takes the list's system, model and org: customParamAnaSysId, customParamAnaModelId,
     * customParamOrgId; with no org filter on the list, the org is the user's current org.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
        // Only new bills are prefilled, and only once the list has control filters; edits and
        // views are left as they are.
        if (BillOperationStatus.ADDNEW != parameter.getBillStatus() || controlFilters == null) {
            return;
        }
        parameter.setCustomParam("customParamAnaSysId", first(controlFilters, SYSTEM_ID));
        parameter.setCustomParam("customParamAnaModelId", first(controlFilters, MODEL_ID));
        // The creating org is preferred over the using org, then the user's current org; e.g. no
        // createorg filter and useorg [2001] gives "2001".
        String org = first(controlFilters, "createorg.id");
        org = org != null ? org : first(controlFilters, "useorg.id");
        parameter.setCustomParam("customParamOrgId", org != null ? org : String.valueOf(RequestContext.get().getOrgId()));
    }

    /** The first value of a filter field as text, or null. */
    private static String first(ControlFilters controlFilters, String field) {
        List<Object> values = controlFilters.getFilter(field);
        // A null first element counts as no value, so a missing system or model param is passed as
        // null.
        return values == null || values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
    }
}
