/*
 * Base plugin for execution forms. It filters the F7 pickers for analysis system, analysis model,
 * start period and org, and keeps dependent fields consistent when the system or model changes.
 * Subclasses supply the entity number used for the org permission lookup, plus the checks that
 * must pass before the model and period pickers open. The listeners registered below are what make
 * the filters apply. When a model with a data table is chosen, the period type field is pointed at
 * that model's period base entity, which the start period picker then lists.
 */
package kd.fi.pa.formplugin.execute;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 模型、基准日期控件过滤
 */
public abstract class DefaultExecuteFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Each of the four control keys must exist on the subclass form, since the returned
        // control is used without a null check.
        BasedataEdit systemControl = this.getControl("analysis_system");
        systemControl.addBeforeF7SelectListener(this);
        BasedataEdit analysisModelEdit = this.getControl("analysis_model");
        analysisModelEdit.addBeforeF7SelectListener(this);
        ItemClassEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getControl("org_field");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name decides which filter is set; fields not listed open with no added
        // filter.
        String key = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        IDataModel model = this.getModel();
        // Reads the id values behind the system and model fields, which feed the model filter and
        // the model load for the period picker.
        Long analysisSystemId = (Long) model.getValue("analysis_system_id");
        Long analysisModelId = (Long) model.getValue("analysis_model_id");

        switch (key) {
            case "analysis_system":
                filterParameter.setFilter(PAExecutorHelper.getEnableFilter());
                break;
            case "analysis_model":
                // When the subclass check fails, the picker is cancelled and no filter is set.
                if (!verificationAnalysisSystem()) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // Lists models of the chosen system that have a data table. A tablenumber of a
                // single space, an empty string or null all count as no table. The models must
                // also pass the enable filter and the analysis-period filter.
                QFilter filter = new QFilter("analysis_system", "=", analysisSystemId)
                        .and(new QFilter("tablenumber", "!=", " ")).and(new QFilter("tablenumber", "!=", "")).and(new QFilter("tablenumber", "is not null", null))
                        .and(PAExecutorHelper.getEnableFilter()).and(PARuleHelper.getAnalysisPeriodFilter());
                filterParameter.setFilter(filter);
                break;
            case "startperiod":
                if (!verificationAnalysisModel()) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // Loads the selected model so the period filter can be built from its period
                // dimension.
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                QFilter periodTypeQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                filterParameter.setFilter(periodTypeQFilter);
                break;
            case "org_field":
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(this.getEntityNumber());
                // Users with permission on all orgs see every org; other users see only ids in
                // their permitted set.
                if (!permOrgResult.hasAllOrgPerm()) {
                    filterParameter.setFilter(new QFilter("id", "in", permOrgResult.getPermOrgs()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取实体标识
     */
    protected abstract String getEntityNumber();
    /**
     * 校验分析体系
     */
    protected abstract boolean verificationAnalysisSystem();
    /**
     * 校验分析模型
     */
    protected abstract boolean verificationAnalysisModel();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the first change-set entry is read, so this assumes a single-row change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        long analysisModelId;
        switch (key) {
            case "analysis_system":
                //切换分析体系后清空分析模型、基准日期控件
                model.setValue("analysis_model", null);
                model.setValue("startperiod", null);
                break;
            case "analysis_model":
                // An emptied model clears the period type and start period, then stops here.
                if (ObjectUtils.isEmpty(newValue)) {
                    //切换后为空时同步清空基准日期控件
                    model.setValue("itemclasstypefield", null);
                    model.setValue("startperiod", null);
                    return;
                }
                analysisModelId = ((DynamicObject) newValue).getLong("id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                // A model with no data table only gets a tip. The selection stays, and the period
                // fields keep their previous values.
                if (StringUtils.isEmpty(analysisModelObj.getString("tablenumber"))) {
                    view.showTipNotification(ResManager.loadKDString("模型没有创建数据表，请重新选择。", "DefaultExecuteFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                // When processDateDim returns true, the period type setup below is skipped.
                boolean isChangeDate = FormPluginUtil.processDateDim(this, analysisModelObj);
                if (isChangeDate) return;
                String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                ItemClassTypeEdit periodTypeEdit = this.getControl("itemclasstypefield");
                // The field value and the property's item type and base entity list are all set to
                // the same period base entity, so the start period picker works against that
                // entity's metadata.
                model.setValue("itemclasstypefield", baseEntityId);
                ItemClassTypeProp prop = (ItemClassTypeProp) periodTypeEdit.getProperty();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                prop.setItemType(mainEntityType);
                prop.setBaseEntityIds(Collections.singletonList(baseEntityId));
                break;
            default:
                break;
        }
    }

}
