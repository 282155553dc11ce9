/*
 * Drives the execution log list's filter panel and rows. The system, model and period filter
 * options cascade: the system choice limits models, and the model's period dimension decides which
 * entity and filter supply periods. The F7 pickers apply the same limits and cancel with a tip
 * when the upstream choice is missing. Rows are enriched with their period object before display,
 * and the "modify" operation is blocked without org permission. The page cache key
 * "modelComboItem" carries the chosen model between these steps.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PAExecutionLogPluginUtils;
import kd.fi.pa.helper.PARuleHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行日志界面插件
 *
 */
public class ExecutionLogListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ExecutionLogListPlugin.class);
    /**
     * Shared enabled-record condition reused for both system and model queries.
     */
    private static final QFilter enableFilter = new QFilter("enable","=","1");

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // With no common filter an empty string is passed; otherwise the first value of the
        // "FieldName" entry is passed along with the system and model id field keys.
        PARuleHelper.processFilterItemSelectedByDefault(args, getPageCache(), currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString(),"analysis_system.id","analysis_model.id");
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        IListView listView = (IListView)this.getView();
        IPageCache pageCache = getPageCache();
        // Cleared first so a model value cached by an earlier init never survives into this one.
        pageCache.put("modelComboItem",null);
        ControlFilters controlFilters = listView.getControlFilters();
        FormShowParameter fsp = listView.getFormShowParameter();
        FilterColumn systemFilter;
        FilterColumn modelFilter;
        FilterColumn periodFilter;
        systemFilter  = args.getFilterColumn("analysis_system.name");
        modelFilter  = args.getFilterColumn("analysis_model.name");
        periodFilter  = args.getFilterColumn("startperiod.name");
        // No control filters means the list opened without preset filters, so defaults come from
        // the show parameter's custom params; otherwise options are rebuilt from the current
        // control filter values.
        if(controlFilters == null){
            List<ComboItem> systemComboItem= PARuleHelper.getComboItems("pa_anasystemsetting",enableFilter);
            // With no enabled systems, model and period are emptied and the method returns before
            // the system options or the org default are set.
            if (systemComboItem.isEmpty())
            {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                return;
            }
            Object org = fsp.getCustomParam("org_field");
            Object analysisSystem = fsp.getCustomParam("analysis_system");
            Object analysisModel = fsp.getCustomParam("analysis_model");
            Object period = fsp.getCustomParam("startperiod");
            FilterColumn orgFilterColumn = args.getFilterColumn("org_field.name");
            orgFilterColumn.setDefaultValue(org != null?String.valueOf(org):null);

            PARuleHelper.setComboItems(systemFilter, systemComboItem);
            //如没有系统，则取默认系统
            String systemIdStr = analysisSystem != null ? String.valueOf(analysisSystem) : systemComboItem.get(0).getValue();
            systemFilter.setDefaultValue(systemIdStr);
            // Model and period start empty and are only filled when an "analysis_model" param is
            // passed.
            PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
            modelFilter.setDefaultValue(null);
            PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
            periodFilter.setDefaultValue(null);

            if (analysisModel != null) {
                // Models are limited to the chosen system, enabled ones, and the helper's period
                // condition; systemIdStr must parse as a long.
                QFilter modelQFilter = new QFilter("analysis_system", "=", Long.parseLong(systemIdStr)).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter());
                List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", modelQFilter);
                PARuleHelper.setComboItems(modelFilter, modelComboItems);
                String analysisModelStr = analysisModel.toString();
                modelFilter.setDefaultValue(analysisModelStr);
                // 分析系统、分析模型过滤字段
                if (modelFilter instanceof CommonFilterColumn)
                {
                    // The chosen model is cached only when the model filter is a common filter
                    // column.
                    pageCache.put("modelComboItem", analysisModelStr);
                }
                //分析模型有效,再处理分析期间
                if (!modelComboItems.isEmpty())
                {
                    DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(analysisModelStr), "pa_analysismodel");
                    //分析模型不含期间维度时，不显示期间控件。否则根据期间维度过滤字段
                    String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    // A model without a period dimension has no period options, so the period
                    // column is dropped from the panel and init stops here.
                    if (StringUtils.isBlank(periodEntity))
                    {
                        this.removeFilterColumns(args, "startperiod.name");
                        return;
                    }
                    QFilter periodQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    // Period options come from the base entity of the model's period dimension,
                    // narrowed by that dimension's own filter.
                    List<ComboItem> periodComboItems = PARuleHelper.getComboItems(periodEntity, periodQFilter, "id,name","number");
                    PARuleHelper.setComboItems(periodFilter, periodComboItems);
                    if (period != null)
                    {
                        // The period default is applied only when a "startperiod" param is passed;
                        // otherwise the period filter keeps no default.
                        periodFilter.setDefaultValue(period.toString());
                    }
                }
            }

        }else{
            // Only the first selected system id is used, and it is cast to String before parsing.
            List<Object> systemList = controlFilters.getFilter("analysis_system.id");
            if (systemList != null && !systemList.isEmpty())
            {
                QFilter modelQFilter = new QFilter("analysis_system", "=",Long.parseLong((String)systemList.get(0))).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter());
                List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", modelQFilter);
                PARuleHelper.setComboItems(modelFilter, modelComboItems);
                // The model default falls to the first available option, or null when the system
                // has no matching model.
                String currentModelValue = CollectionUtils.isEmpty(modelComboItems) ? null : modelComboItems.get(0).getValue();
                modelFilter.setDefaultValue(currentModelValue);
                // 分析系统、分析模型过滤字段
                if (modelFilter instanceof CommonFilterColumn)
                {
                    pageCache.put("modelComboItem", currentModelValue);
                }
            }
            else
            {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                modelFilter.setDefaultValue(null);
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                periodFilter.setDefaultValue(null);
            }

            // 分析期间

            List<Object> modelList = controlFilters.getFilter("analysis_model.id");
            // Period options follow the model in the control filters, independently of the system
            // branch above.
            if (modelList != null && !modelList.isEmpty())
            {
                DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong((String)modelList.get(0)), "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(modelObj, DimensionNecessityEnum.PERIOD.getCode());
                // As in the first-open branch, a model with no period dimension removes the period
                // column and ends init.
                if (StringUtils.isBlank(periodEntity))
                {
                    this.removeFilterColumns(args, "startperiod.name");
                    return;
                }
                QFilter periodQFilter = FormPluginUtil.getBaseQFilter(modelObj, DimensionNecessityEnum.PERIOD.getCode());
                List<ComboItem> periodComboItems = PARuleHelper.getComboItems(periodEntity, periodQFilter, "id,name","number");
                PARuleHelper.setComboItems(periodFilter, periodComboItems);
            }
            else
            {
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                periodFilter.setDefaultValue(null);
            }
        }
    }


    /**
     * Removes the field from both the common and the scheme column lists, so it appears in neither
     * part of the filter panel.
     */
    private void removeFilterColumns(FilterContainerInitArgs args, String fieldName) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.removeIf(p -> fieldName.equals(p.getFieldName()));
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        schemeFilterColumns.removeIf(p -> fieldName.equals(p.getFieldName()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        switch (fieldName) {
            case "analysis_model.id": {
                //分析模型
                List<Object> anaSysList = controlFilters.getFilter("analysis_system.id");
                if (anaSysList != null && !anaSysList.isEmpty()) {
                    // Only the first selected system id limits the model picker.
                    qFilters.add(new QFilter("analysis_system", "=", Long.parseLong(anaSysList.get(0).toString())).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "ExecutionLogListPlugin_0", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
            case "analysis_model.name": {
                //分析模型
                List<Object> anaSysList = controlFilters.getFilter("analysis_system.name");
                if (anaSysList != null && !anaSysList.isEmpty()) {
                    // A system name may match several enabled systems, so all their ids go into an
                    // "in" condition; an unknown name yields an empty set.
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter("name", "=", anaSysList.get(0)).and(enableFilter).toArray());
                    Set<Object> systemIdSet = new HashSet<>(anaSystem.size());
                    anaSystem.forEach(dyo -> {
                        systemIdSet.add(dyo.get("id"));
                    });
                    qFilters.add(new QFilter("analysis_system", "in", systemIdSet).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "ExecutionLogListPlugin_0", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
            case "startperiod.id": {
                //分析期间
                List<Object> analysisModelList = controlFilters.getFilter("analysis_model.id");
                if (analysisModelList != null && !analysisModelList.isEmpty()) {
                    String analysisModelStr = analysisModelList.get(0).toString();
                    DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(analysisModelStr), "pa_analysismodel");
                    // The period picker is pointed at the model's period dimension base entity,
                    // and that dimension's filter is added.
                    args.setRefEntityId(FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                    qFilters.add(FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "ExecutionLogListPlugin_1", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
            case "startperiod.name": {
                //分析期间
                List<Object> analysisModelList = controlFilters.getFilter("analysis_model.name");
                if (analysisModelList != null && !analysisModelList.isEmpty()) {
                    String analysisModelName = analysisModelList.get(0).toString();
                    // A blank model name adds no filter but does not cancel the picker either.
                    if (analysisModelName != null && !analysisModelName.isEmpty()) {
                        // The model id is looked up by name before the full model is loaded from
                        // the cache.
                        DynamicObject analysisModelIdObj = QueryServiceHelper.queryOne("pa_analysismodel", "id", new QFilter("name", "=", analysisModelName).toArray());
                        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelIdObj.getLong("id"), "pa_analysismodel");
                        args.setRefEntityId(FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                        qFilters.add(FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "ExecutionLogListPlugin_1", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
        }
    }

    private DynamicObject getDynamicObj(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    /**
     * Works in two passes over the page. The first records each row's period dimension id in row
     * order, null when the model has none. One cache load then fetches the distinct dimensions.
     * The second pass walks the rows in the same order through index i.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // 分析期间填充的基础资料处理

        DynamicObjectCollection pageData = e.getPageData();
        if(pageData == null || pageData.isEmpty()){
            return;
        }
        List<Object> dimIdList = new ArrayList<>(pageData.size());
        for (DynamicObject data : pageData) {
            //查找每行分析模型的期间维度
            DynamicObjectCollection dimCol = data.getDynamicObject("analysis_model").getDynamicObjectCollection("dimension_entry");
            Long periodDimId = null;
            for (DynamicObject dyo : dimCol) {
                if(DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))){
                   // Only the first dimension entry marked as the period dimension is taken.
                   periodDimId = dyo.getLong("dimension_id");
                   break;
                }
            }
            dimIdList.add(periodDimId);
        }
        // Duplicates are removed before loading; the null entry from models without a period
        // dimension is included in the id array.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(new HashSet<>(dimIdList).toArray(), "pa_dimension");
        int i = 0;
        // The startperiod property check is made once on the first row's type and applied to every
        // row.
        boolean propExist = pageData.get(0).getDynamicObjectType().getProperties().get("startperiod") != null;
        for (DynamicObject data : pageData) {
            // Each row added one dimension id, null for a model without a period dimension.
            String baseEntityId = FormPluginUtil.getBaseEntityIdByDimension(dimMap.get(dimIdList.get(i++)));
            // Skips a row without a period dimension, when the period is bd_period, when the type
            // has no startperiod property, or when startperiod is already set.
            if (baseEntityId == null || "bd_period".equals(baseEntityId) || (!propExist || data.get("startperiod") != null)) {
                continue;
            }
            // The period object is loaded from the dimension's base entity using the stored
            // startperiod_id; a row without that id is left as is.
            Object periodId = data.get("startperiod_id");
            if (periodId != null) {
                data.set("startperiod", getDynamicObj(periodId, baseEntityId));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only delegates to the base class and adds no filter of its own.
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the "modify" operation is checked; every other operation proceeds untouched.
        if ("modify".equals(operateKey)) { // 修改
            try {
                long userId = RequestContext.get().getCurrUserId();
                Object executionLogPkId = null;
                // A primary key is passed only when exactly one row is selected; with none or
                // several, e.g. two rows, the check receives null.
                if (args.getListSelectedData().size() == 1){
                    executionLogPkId = args.getListSelectedData().get(0).getPrimaryKeyValue() ;
                }
                // A failed org permission check shows an error and cancels the operation.
                if (!PAExecutionLogPluginUtils.hasOrgRight(userId, "47150e89000000ac", executionLogPkId)) {
                    getView().showErrorNotification(ResManager.loadKDString("无“执行日志”的“查询”权限，请联系管理员。","ExecutionLogListPlugin_2","fi-pa-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }catch (Exception e){
                logger.error("verify user execution log right error",e);
                getView().showErrorNotification(ResManager.loadKDString("检查“执行日志”操作权限失败。","ExecutionLogListPlugin_3","fi-pa-formplugin",new Object[0]));
                args.setCancel(true);
            }

        }

    }
}
