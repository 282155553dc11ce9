/*
 * Report plugin behind both embedded boards. The filter's analysis type (schema or snapshot)
 * decides which F7 filters are registered and how choosing an analysis object fills the model,
 * period and other fields. verifyQuery turns the filter into a CvprofitQueryParam stored under
 * "queryParam". afterQuery caches that param as JSON in the page cache and pushes a refresh with
 * data to the board control. Save-as runs in two steps: the toolbar first checks that the current
 * filter equals the cached one and sends "saveas" to the control. A "saveas" custom event from
 * that control is then verified again and opens the snapshot editor with the built snapshot.
 */
package kd.fi.pa.cost;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.pa.common.PAReportFilter;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.cost.data.CvprofitModel;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.cost.data.CvprofitSchema;
import kd.fi.pa.cost.data.CvprofitSnapshoot;
import kd.fi.pa.utils.PAUtil;

/**
 * @Description 成本利润分析看板，快照列表插件 查询插件
 * 
 */
public class CvprofitBoardRptPlugin extends AbstractReportFormPlugin {

    /**
     * Page-cache key for the JSON of the last queried param; afterQuery writes it and the toolbar
     * save-as compares against it.
     */
    private static final String CACHE_REFRESH_PARAM = "cache_refresh_param";


    @Override
    public void initialize() {
        // Declaring the filter container as a custom control gives onGetControl the chance to swap
        // in a PAReportFilter.
        this.getView().addCustomControls(new String[] {"reportfilterap"});
    }

    public void onGetControl(OnGetControlArgs e) {
        final String key = e.getKey();
        if ("reportfilterap".equals(key)) {
            Control control = e.getControl();
            // The instanceof check keeps an already wrapped control from being wrapped a second
            // time.
            if (control != null && !(control instanceof PAReportFilter)) {
                e.setControl(PAReportFilter.create((ReportFilter) control));
            }
        }
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Field values are read once, when listeners are registered, so only the F7 filters
        // matching the values present at that moment are added.
        Object analysistype = this.getModel().getValue("analysistype");
        if (Objects.equals(analysistype, "pa_cvprofitschema")) {
            BasedataEdit analysisobjectF7 = this.getControl("analysisobject");
            analysisobjectF7.addBeforeF7SelectListener(event->{
                CtrlUnitUseOrg useOrg = CtrlUnitUseOrg.create("pa_cvprofitschema");
                event.addCustomQFilter(useOrg.getBaseDataFilter());
            });
        }else if (Objects.equals(analysistype, "pa_cvprofitsnapshoot")) {
            BasedataEdit analysisobjectF7 = this.getControl("analysisobject");
            analysisobjectF7.addBeforeF7SelectListener(event->{
                // Snapshots are limited by their schema org, using all use orgs derived from the
                // schema entity rather than the snapshot entity.
                CtrlUnitUseOrg useOrg = CtrlUnitUseOrg.create("pa_cvprofitschema");
                event.addCustomQFilter(new QFilter("schemaorg","in",useOrg.getAllUseOrgIds()));
            });
        }
        Object periodentity = this.getModel().getValue("periodentity");
        if (Objects.equals(periodentity, "bd_period")) {
            BasedataEdit periodF7 = this.getControl("period");
            periodF7.addBeforeF7SelectListener(event->{
                // The model is rebuilt from the current model_id each time the picker opens, so
                // the period filter follows later model changes.
                CvprofitModel model = CvprofitModel.create(getModel().getValue("model_id"));
                event.addCustomQFilter(new QFilter("periodtype","=",model.getPeriodtypeID()));
            });
        }
        Object value = this.getModel().getValue("model");
        // The org and dimension pickers are filtered only when a model was already set at
        // registration time.
        if (value instanceof DynamicObject) {
            BasedataEdit orgsetF7 = this.getControl("orgset");
            orgsetF7.addBeforeF7SelectListener(event->{
                Set<Long> permOrgs = CvprofitBusinessHelper.getMergePermOrgs();
                event.addCustomQFilter(new QFilter("id","in",permOrgs));
            });
            BasedataEdit dimensionF7 = this.getControl("dimension");
            dimensionF7.addBeforeF7SelectListener(event->{
                CvprofitModel model = CvprofitModel.create(getModel().getValue("model_id"));
                event.addCustomQFilter(new QFilter("id","in",model.getOrdinaryDimensionSet()));
            });
        }
        this.addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        Object sourceformid = this.getView().getFormShowParameter().getCustomParam("sourceformid");
        Object sourcepkValue = this.getView().getFormShowParameter().getCustomParam("sourcepkValue");
        // Only a board opened with source params (see CvprofitBoardPlugin) is prefilled; otherwise
        // the default new data stays.
        if (StringUtils.isNotBlank(sourceformid)) {
            // A fresh instance replaces the default data, and the field handles write values
            // straight into it without going through model setValue.
            DynamicObject instance = (DynamicObject) this.getModel().getDataEntityType().createInstance();
            e.setDataEntity(instance);
            DataEntityPropertyCollection properties = instance.getDataEntityType().getProperties();
            ((IFieldHandle) properties.get("analysistype")).setFieldValue(this.getModel(), instance, sourceformid);
            ((IFieldHandle) properties.get("analysisobject")).setFieldValue(this.getModel(), instance, sourcepkValue);
            Long model_id = CvprofitBusinessHelper.queryModelBySchema(sourcepkValue);
            ((IFieldHandle) properties.get("model")).setFieldValue(this.getModel(), instance, model_id);
            // The period entity is filled only when the source resolves to a model and that model
            // names a period entity.
            if(PAUtil.idNotNull(model_id)) {
                CvprofitModel model = CvprofitModel.create(model_id);
                if(StringUtils.isNotEmpty(model.getPeriodEntityName())) {
                    ((IFieldHandle) properties.get("periodentity")).setFieldValue(this.getModel(), instance, model.getPeriodEntityName());
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 按分析类型切换分析对象的标题
        FieldEdit edit = this.getControl("analysisobject");
        Object value = this.getModel().getValue("analysistype");
        // The caption becomes the display name of the entity whose number is the analysis type, so
        // the schema and snapshot boards label the field differently.
        if (value instanceof String) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) value);
            edit.setCaption(dataEntityType.getDisplayName());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, which assumes a single-row change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object analysistype = this.getModel().getValue("analysistype");
        if (Objects.equals(name, "analysisobject")) {
            if (newValue instanceof DynamicObject) {
                Object pkvalue = ((DynamicObject) newValue).get("id");
                // For a schema, only the model is derived from the choice; for a snapshot, the
                // whole filter is restored from it.
                if (Objects.equals(analysistype, "pa_cvprofitschema")) {
                    this.changeSchema(pkvalue);
                    return;
                } else if (Objects.equals(analysistype, "pa_cvprofitsnapshoot")) {
                    this.changeSnapshoot(pkvalue);
                    return;
                }
            }
            // Reached when the object is cleared or the analysis type is neither known type, so
            // the model is cleared too.
            this.getModel().setValue("model", null);
        } else if (Objects.equals(name, "model")) {
            if (newValue instanceof DynamicObject) {
                // 同时切换周期
                Object pkvalue = ((DynamicObject) newValue).get("id");
                CvprofitModel model = CvprofitModel.create(pkvalue);
                String periodEntityName = model.getPeriodEntityName();
                if (StringUtils.isNotEmpty(periodEntityName)) {
                    this.getModel().setValue("periodentity", periodEntityName);
                }
            } else {
                this.getModel().setValue("periodentity", null);
            }
            // 切换模型, 清空公司，期间，维度，值
            this.getModel().setValue("orgset", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("dimension", null);
            this.getModel().setValue("dimensionmembertxt", null);
            this.getModel().setValue("dimensionmember_TAG", null);
        }
    }
    
    private void changeSchema(Object pkvalue) {
        Object modelId = CvprofitBusinessHelper.queryModelBySchema(pkvalue);
        this.getModel().setValue("model", modelId);
    }    
    
    private void changeSnapshoot(Object pkvalue) {
        CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(pkvalue);
        // The snapshot's stored query param is bound back onto the filter fields, and updateView
        // then pushes every field to the client.
        CvprofitQueryParam queryParam = snapshoot.getCvprofitQueryParam();
        CvprofitBusinessHelper.bindSnapshootInfo(this.getModel(),queryParam);
        this.getView().updateView();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (Objects.equals(itemKey, "tblsaveas")) {
            ReportQueryParam queryParam = new ReportQueryParam();
            // A failed verification has already shown its tip, so nothing more happens here.
            if (this.verifyQuery(queryParam)) {
                CvprofitQueryParam param =
                    (CvprofitQueryParam) queryParam.getCustomParam().get("queryParam");
                String bigObject = this.getPageCache().getBigObject(CACHE_REFRESH_PARAM);
                if (StringUtils.isEmpty(bigObject)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先“查询”后，再“另存为快照”。", "CvprofitBoardRptPlugin_0", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                CvprofitQueryParam cacheParam = SerializationUtils.fromJsonString(bigObject, CvprofitQueryParam.class);
                // For example, after querying, changing the period and then clicking save-as, the
                // params no longer match and the user is asked to query again.
                if (!param.equals(cacheParam)) {
                    this.getView().showTipNotification(ResManager.loadKDString("过滤条件发生改变，请先“查询”后，再“另存为快照”。", "CvprofitBoardRptPlugin_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                // send_event runs queryResult again for this param, so the client receives freshly
                // computed data together with the "saveas" event.
                CvprofitBoadCusViewHelper.send_event(this.getView(), "saveas", param);
            }
        }
    }

    /**
     * Builds the query param from the filter fields and stores it under "queryParam". It returns
     * true only when the param is usable. It returns false after showing a tip when the object is
     * missing, validation fails or any exception is thrown.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            CvprofitQueryParam param = new CvprofitQueryParam();
            String analysistype = (String) this.getModel().getValue("analysistype");
            param.setAnalysistype(analysistype);
            Object object = this.getModel().getValue("analysisobject");
            if (!(object instanceof DynamicObject)) {
                Object pkvalue = this.getModel().getValue("analysisobject_id");
                // If an id is still present but no object loaded, the value is unusable and the
                // "fill again" tip is shown; otherwise the "please fill" tip is shown.
                this.showTips(Collections.singletonList("analysisobject"), PAUtil.idNotNull(pkvalue));
                return false;
            } else {
                param.setAnalysisobjectId((Long) ((DynamicObject) object).getPkValue());
            }
            // For a snapshot, the param comes from the snapshot itself with the current type and
            // id written over it. Any type other than schema or snapshot returns true without
            // storing a param.
            if (!Objects.equals(analysistype, "pa_cvprofitschema")) {
                if (Objects.equals(analysistype, "pa_cvprofitsnapshoot")) {
                    CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(((DynamicObject) object).getPkValue());
                    CvprofitQueryParam from = snapshoot.getCvprofitQueryParam();
                    from.setAnalysistype(param.getAnalysistype());
                    from.setAnalysisobjectId(param.getAnalysisobjectId());
                    queryParam.getCustomParam().put("queryParam", from);
                    // The param is stored before the enable check, but a throw here still ends in
                    // the catch and returns false.
                    snapshoot.validEnable();
                }
                return true;
            }
            param.setName(((DynamicObject) object).getString("name"));
            param.setModelId((Long) this.getModel().getValue("model_id"));
            DynamicObjectCollection orgset = (DynamicObjectCollection) this.getModel().getValue("orgset");
            if (orgset != null) {
                // Org set is a multi-select base-data field, so each entry's id is read from
                // fbasedataid_id.
                param.setOrgsetId(orgset.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
            param.setPeriodentity((String) this.getModel().getValue("periodentity"));
            Object period = this.getModel().getValue("period");
            if (period instanceof DynamicObject) {
                param.setPeriodId((Long) ((DynamicObject) period).getPkValue());
            }
            param.setDimensionId((Long) this.getModel().getValue("dimension_id"));
            param.setDimensionmember((String) this.getModel().getValue("dimensionmembertxt"));
            param.setDimensionmember_tag((String) this.getModel().getValue("dimensionmember_TAG"));
            queryParam.getCustomParam().put("queryParam", param);
            CvprofitSchema cvprofitSchema = CvprofitSchema.create(param.getAnalysisobjectId());
            cvprofitSchema.validEnable();
            // valid returns the keys of fields that fail the schema's rules; showTips turns those
            // keys into field captions for the tip.
            List<String> valid = cvprofitSchema.valid(param);
            if (valid.isEmpty()) {
                return true;
            }
            this.showTips(valid, false);
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
        return false;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        try {
            CvprofitQueryParam param =
                (CvprofitQueryParam) queryParam.getCustomParam().get("queryParam");
            // The param is cached before pushing, so a later save-as can compare against exactly
            // what was queried.
            this.getPageCache().putBigObject(CACHE_REFRESH_PARAM, SerializationUtils.toJsonString(param));
            CvprofitBoadCusViewHelper.send_event(this.getView(), "refresh", param);
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && Objects.equals(parentView.getEntityId(), "pa_cvprofitboard")) {
            parentView.close();
            this.getView().sendFormAction(parentView);
            e.setCancel(true);
        }
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        final String key = e.getKey();
        final String eventName = e.getEventName();
        // Only a "saveas" event raised by the board control is handled; every other event is
        // ignored.
        if ("cvprofitboard".equals(key) && "saveas".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            ReportQueryParam queryParam = new ReportQueryParam();
            // Re-verifying ensures the snapshot is built from the filter as it is now, not as it
            // was when the event was sent.
            if (this.verifyQuery(queryParam)) {
                try {
                    CvprofitSnapshoot cvprofitSnapshoot;
                    CvprofitQueryParam param = (CvprofitQueryParam) queryParam.getCustomParam().get("queryParam");
                    String snapshoot;
                    String useorg;
                    if (Objects.equals(param.getAnalysistype(), "pa_cvprofitschema")) {
                        CvprofitSchema cvprofitSchema = CvprofitSchema.create(param.getAnalysisobjectId());
                        Map<String, Object> argsMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
                        // The client payload can flag noData, and in that case save-as is refused
                        // with a tip.
                        if(Objects.equals(argsMap.getOrDefault("noData", Boolean.FALSE), Boolean.TRUE)) {
                            String tip = ResManager.loadKDString("分析看板必要参数值为空，不支持另存为快照，请检查分析方案取值。",
                                    "CvprofitBoardRptPlugin_4", "fi-pa-formplugin");
                            this.getView().showTipNotification(tip);
                            return;
                        }
                        snapshoot = cvprofitSchema.builSnapshoot(param,eventArgs);
                        // The use org for a schema comes from the form's custom param; for a
                        // snapshot it is the snapshot's creating org.
                        useorg = this.getUseorg();
                    } else {
                        if (!Objects.equals(param.getAnalysistype(), "pa_cvprofitsnapshoot")) {
                            // Any other analysis type exits silently without a tip.
                            return;
                        }
                        cvprofitSnapshoot = CvprofitSnapshoot.create(param.getAnalysisobjectId());
                        snapshoot = cvprofitSnapshoot.builSnapshoot(param,eventArgs);
                        useorg = cvprofitSnapshoot.getCreateOrg();
                    }
                    // The built snapshot string and use org are handed to the snapshot edit form,
                    // which opens as a new record.
                    CvprofitSnapshootEdit.openByAsNew(this,snapshoot,useorg);
                } catch (Exception ex) {
                    ViewHelper.showTip(this.getView(), ex);
                }
            }
        }
    }
    
    private void showTips(List<String> valid, boolean isDelete) {
        // Each key is turned into its field caption in curly quotes and joined with "、", so two
        // keys give "“A”、“B”".
        String collect = valid.stream()
            .map(s -> String.format("“%s”", ((FieldEdit) this.getControl(s)).getDisplayName().getLocaleValue()))
            .collect(Collectors.joining("、"));
        // isDelete picks the "current value unusable, fill again" message over the plain "please
        // fill" one.
        if (isDelete) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请按要求重新填写%s，当前填入的值不可用。", "CvprofitBoardRptPlugin_2", "fi-pa-formplugin", new Object[0]), collect));
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "CvprofitBoardRptPlugin_3", "fi-pa-formplugin", new Object[0]), collect));
        }
    }
    
    /**
     * 获取使用组织
     */
    public String getUseorg() {
        // Returns null when the board was opened without a use org.
        return (String)this.getView().getFormShowParameter().getCustomParam("useorg");
    }
    
}
