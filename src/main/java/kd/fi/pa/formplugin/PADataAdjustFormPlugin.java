/*
 * Runs a bill form that adjusts analysis-model data by keeping the whole adjustment table as JSON
 * in the adjustjson_tag field. The JSON is a list with one PADynamicEntryDTO holding column
 * definitions, row data, cell colours keyed "field,rowIndex", a child-to-parent row index map and
 * dimension enum maps. setAdjustJsonColumn builds the columns from the chosen analysis model,
 * showDataAdjustShow draws the table in an embedded pa_dataadjust_show page whose page id sits in
 * the page cache, and toolbar clicks open a modal pa_select_sourcedata page whose close callback
 * merges its rows back into the JSON. The colour of a row's adjustdatastate cell gives its kind,
 * and later steps branch on it: gray for a source row, red for an added row, orange for an
 * adjusted child row. Before save or submit, rows are checked against the model's detail table
 * using a summary-to-detail id map that was cached in the page when the rows were picked.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 *数据调整
 */
public class PADataAdjustFormPlugin extends AbstractBillPlugIn {

    /**
     * Filter for analysis models whose enable flag is "1"; setAdjustJsonColumn does not use it,
     * but setAnalysisModelDefault joins it to the system, period and date filters when choosing a
     * default model.
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", "1");
    /**
     * Static, so one set is shared by every instance of this plugin in the JVM; it is only handed
     * to FormPluginUtil.setItemClassTypeEntityId, which decides what it holds.
     */
    private static final Set<String> baseEntityIdSet = new HashSet<>(16);
    /**
     * Page-cache key for the summary id to detail ids map, stored as JSON;
     * saveSummaryDetailToCache writes it and the save and submit checks read it to spot deleted
     * detail rows.
     */
    private static final String summaryDetailCache = "summaryDetailMapping";

    /**
     * Runs before an existing bill opens and cancels the open with a message when DataAdjustUtils
     * reports a problem with the bill's data table, or finds the bill's dimensions or measures out
     * of line with its analysis model. New bills skip both checks, and a bill with no primary key
     * opens without them.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        OperationStatus statusType = preOpenFormEventArgs.getFormShowParameter().getStatus();
        if (!statusType.equals(OperationStatus.ADDNEW)) {// 非新增状态才校验
            // The event source is cast to BillShowParameter, so this plugin expects to be opened
            // as a bill form.
            Object pkId = ((BillShowParameter) preOpenFormEventArgs.getSource()).getPkId();
            if (pkId == null) {
                return;
            }
            // A non-empty text means the check failed; that text is used unchanged as the cancel
            // message.
            String errorMsg = DataAdjustUtils.existDBTable(pkId);
            if (!StringUtils.isEmpty(errorMsg)) {
                preOpenFormEventArgs.setCancel(true);
                preOpenFormEventArgs.setCancelMessage(errorMsg);
                return;
            }
            // The helper takes an array of ids and returns the bill numbers it finds inconsistent;
            // any hit means this bill may only be deleted, so opening is refused.
            if (!DataAdjustUtils.getWrongAdjustJsonDataBillno(new Object[]{pkId}).isEmpty()) {
                preOpenFormEventArgs.setCancel(true);
                preOpenFormEventArgs.setCancelMessage(ResManager.loadKDString("该调整单维度或度量与分析模型不一致，仅可删除。", "PADataAdjustFormPlugin_26", "fi-pa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Maps the stored billstatus letter to the bill status on the show parameter: A becomes EDIT,
     * B SUBMIT, C and D VIEW, E AUDIT; any other letter leaves the status as it was. Entities
     * without a billstatus property are left alone.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        IDataModel model = getModel();
        IDataEntityProperty property = model.getProperty("billstatus");
        if (property != null) {
            String billstatus = (String) model.getValue("billstatus");
            switch (billstatus) {
                case "A":
                    showParameter.setBillStatus(BillOperationStatus.EDIT);
                    break;
                case "B":
                    showParameter.setBillStatus(BillOperationStatus.SUBMIT);
                    break;
                case "C":
                case "D":
                    showParameter.setBillStatus(BillOperationStatus.VIEW);
                    break;
                case "E":
                    showParameter.setBillStatus(BillOperationStatus.AUDIT);
                    break;
            }
        }
    }

    /**
     * Only in add-new mode: fills the default analysis system and model, then builds an empty
     * column layout into adjustjson_tag so the embedded table has columns before any rows are
     * added.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            processDefaultData(model, view);
            setAdjustJsonColumn(model);
        }
    }

    /**
     * Sets the period's base entity type and selector filter from the analysis model, then reloads
     * the period object when only its id is known. When the period base type is bd_period nothing
     * further is done.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        setPeriodBaseEntityId(model, view);
        String baseEntityId = (String) model.getValue("periodbasetype");
        if("bd_period".equals(baseEntityId)){
            return;
        }
        // The reload below runs between beginInit and endInit, the pattern this class uses for
        // values it sets itself rather than the user.
        model.beginInit();
        if (StringUtils.isNotEmpty(baseEntityId) && model.getValue("period") == null) {
            Object periodId = model.getValue("period_id");
            if (periodId != null) {
                // The period is loaded from cache with the entity type held in periodbasetype,
                // because the period field can point at different base entities.
                model.setValue("period", BusinessDataServiceHelper.loadSingleFromCache(periodId, baseEntityId));
            }
        }
        model.endInit();
        // Refreshes the base-info panel so the reloaded period is shown.
        view.updateView("fs_baseinfo");
    }

    /**
     * Draws the embedded adjustment table, then for a new bill presets the period and creating org
     * from the customParamPeriodId and customParamOrgId show parameters.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        showDataAdjustShow(model, view);
        OperationStatus status = view.getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            model.beginInit();
            Object periodId = view.getFormShowParameter().getCustomParams().get("customParamPeriodId");
            // The period is set even when the parameter is absent, which leaves it null; the org
            // is only set when one was passed.
            model.setValue("period", periodId);
            Object orgId = view.getFormShowParameter().getCustomParams().get("customParamOrgId");
            if(orgId!=null){
                model.setValue("createorg", orgId);
            }
            view.updateView("fs_baseinfo");
            model.endInit();
        }
        // Clears the dirty flag so the preset values and the JSON rewrites done while drawing do
        // not count as user edits.
        model.setDataChanged(false);
        //调整表列表添加调整前数据时发起的新增，设置期间、分析系统等基础信息的可操作性
        String checkConditionId = this.getView().getFormShowParameter().getCustomParam("checkconditionid");
        if(StringUtils.isNotEmpty(checkConditionId)){
            setVisibleAndEnableByDataCheck();
        }
    }
    //调整表列表添加调整前数据时发起的新增，设置期间、分析系统等基础信息的可操作性
    private void setVisibleAndEnableByDataCheck() {
        this.getView().setEnable(false, "billno", "analysissystem", "analysismodel", "createorg","periodtype", "periodbasetype", "period");//不可用
        this.getView().setVisible(false, "advsel", "advadd");//不可见
    }

    /**
     * Derives the period's base entity and selector filter from the analysis model; with no model
     * it clears the period and stops.
     */
    private void setPeriodBaseEntityId(IDataModel model, IFormView view) {
        Object anaModel = model.getValue("analysismodel");
        if (anaModel == null) {
            model.setValue("period", null);
            return;
        }
        DynamicObject analysisModel = (DynamicObject) anaModel;
        FormPluginUtil.setItemClassTypeEntityId(baseEntityIdSet, analysisModel, "1", "periodbasetype", model, view);
        QFilter qFilter = FormPluginUtil.getBaseQFilter(analysisModel, "1");
        // The filter from FormPluginUtil is attached to the period ItemClassEdit control,
        // narrowing what its selector lists.
        ItemClassEdit period = this.getControl("period");
        period.setQFilter(qFilter);

    }

    /**
     * The default system and model are filled first so setPeriodBaseEntityId can read the chosen
     * model.
     */
    private void processDefaultData(IDataModel model, IFormView view) {
        FormPluginUtil.processDefaultSysAndModel(model, view);
        setPeriodBaseEntityId(model, view);

        String checkConditionId = this.getView().getFormShowParameter().getCustomParam("checkconditionid");
        if(StringUtils.isNotEmpty(checkConditionId)){//调整表列表添加调整前数据时发起的新增，赋条件id
            // checkconditionid must be a numeric string here; Long.parseLong throws on anything
            // else.
            this.getModel().setValue("checkconditionid",Long.parseLong(checkConditionId));
        }

    }

    /**
     * Registers clicks on the toolbar of the embedded table area and the selector guards for model
     * and period.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"advcontoolbarap"});// 注册工具栏
        initF7();
    }

    /**
     * The analysis system is read once here, when listeners are registered, and the model selector
     * lambda uses that captured value; the period selector lambda reads the model's current
     * analysis model on each click instead.
     */
    private void initF7() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object analysisSystem = model.getValue("analysissystem");
        BasedataEdit analysisModelF7 = this.getControl("analysismodel");
        analysisModelF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (analysisSystem == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "PADataAdjustFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Offers only models of the chosen analysis system, further narrowed by the period and
            // date filters from PARuleHelper.
            QFilter qFilter = new QFilter("analysis_system", "=", ((DynamicObject) analysisSystem).get("id"));
            qFilter.and(PARuleHelper.getAnalysisPeriodFilter());
            qFilter.and(PARuleHelper.getDateTimeFilterInModel());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit periodF7 = this.getControl("period");
        periodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object anaModel = model.getValue("analysismodel");
            if (anaModel == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PADataAdjustFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    /**
     * Reacts to base-field edits. A system or model change rebuilds the column layout and redraws
     * the table; when rows already exist it first asks and leaves the change to confirmCallBack. A
     * period change only asks when rows exist. A new period base type clears the period.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the old value comes from that entry
        // alone.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (propertyName) {
            case "analysissystem":
            case "analysismodel":
                //有调整数据则切换体系要弹框
                if (this.checkAdjustData(model)) {
                    // The custom value packs the field name and the old id, for example
                    // "analysismodel,1001", or "analysissystem,0" when the old value was empty;
                    // confirmCallBack uses it to apply or roll back the change.
                    view.showConfirm(ResManager.loadKDString("切换分析体系或分析模型会清空调整表信息，是否继续？", "PADataAdjustFormPlugin_2", "fi-pa-formplugin", new Object[0]),
                            null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackAnalysis", this), null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                    break;
                }
                // Only a system change picks a new default model; a model change keeps the model
                // the user chose.
                if ("analysissystem".equals(propertyName)) {
                    this.setAnalysisModelDefault(model, view);
                }
                setPeriodBaseEntityId(model, view);
                // Rebuilding the layout discards all rows, which is why the confirmation above is
                // needed when rows exist.
                setAdjustJsonColumn(model);
                showDataAdjustShow(model, view);
                break;
            // Without rows a period change needs no rebuild, since the columns depend on the model
            // and not on the period.
            case "period":
                if (this.checkAdjustData(model)) {
                    view.showConfirm(ResManager.loadKDString("切换期间会清空调整表信息，是否继续？", "PADataAdjustFormPlugin_3", "fi-pa-formplugin", new Object[0]),
                            null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackAnalysis", this), null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                }
                break;
            case "periodbasetype":
                // The period is cleared inside beginInit/endInit and the panel refreshed by hand;
                // the user then picks a period of the new base type.
                model.beginInit();
                model.setValue("period", null);
                model.endInit();
                view.updateView("fs_baseinfo");
                break;
        }
    }

    /**
     * Rebuilds the table layout from the analysis model and stores it as a one-element
     * PADynamicEntryDTO list in adjustjson_tag, dropping any rows. Each column is a String array:
     * 0 type, 1 field name, 2 caption, 3 data source or measure type, 4 canModify, 5 mandatory, 6
     * visible, 7 autoCollect; measures add slot 8. Without a model the field stays null.
     */
    private void setAdjustJsonColumn(IDataModel model) {
        model.setValue("adjustjson_tag", null);
        DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
        if (anaModel == null) {
            return;
        }
        Map<String, DynamicObject[]> columnMap = PAAnalysisModelHelper.queryDimensionAndMeasureById(anaModel.get("id"));
        DynamicObject[] dims = columnMap.get("dimensionmapentry");
        DynamicObject[] meas = columnMap.get("measuremapentry");
        // 只保留普通度量
        meas = Arrays.stream(meas).filter(mea -> MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(mea.getString("measuretype"))).toArray(DynamicObject[]::new);

        // Five extra columns: sequence and data state at the front, remark, valid and id at the
        // end. With 3 dimensions and 2 ordinary measures there are 10 columns: 0 adjustseq, 1
        // adjustdatastate, 2 to 4 dimensions, 5 and 6 measures, 7 remark, 8 valid, 9 id.
        String[][] columns = new String[dims.length + meas.length + 5][];
        int i = 0;
        // 增加序号列
        columns[i] = new String[8];
        // Fixed columns use type "3" and leave slot 3 empty.
        columns[i][0] = "3"; // type
        columns[i][1] = "adjustseq"; // name
        columns[i][2] = ResManager.loadKDString("序号", "PADataAdjustFormPlugin_4", "fi-pa-formplugin", new Object[0]); // caption
        columns[i][4] = "false"; // canModify
        columns[i][5] = "false"; // mandatory
        columns[i][6] = "true"; // visible
        columns[i++][7] = "false"; // autoCollect
        // 增加数据类型列
        columns[i] = new String[8];
        columns[i][0] = "3"; // type
        columns[i][1] = "adjustdatastate"; // name
        columns[i][2] = ResManager.loadKDString("数据类型", "PADataAdjustFormPlugin_5", "fi-pa-formplugin", new Object[0]); // caption
        columns[i][4] = "false"; // canModify
        columns[i][5] = "false"; // mandatory
        columns[i][6] = "true"; // visible
        columns[i++][7] = "false"; // autoCollect

        DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");
        // Collects, per lower-cased dimension number, the enum value-to-title pairs of dimensions
        // that define them; the map goes into the DTO with the columns.
        Map<String, LinkedHashMap<String, String>> dimenumsMap = new HashMap<>(2);

        for (DynamicObject dim : dims) {
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
            columns[i] = new String[8];
            // A dimension column's type code comes from its DimensionTypeEnum.
            columns[i][0] = String.valueOf(dimType.getType()); // type
            // Locale.ENGLISH keeps lower-casing independent of the server's default locale; the
            // result is the field name used in row data, style keys and source-table filters.
            String dimnumber = dim.getString("number").toLowerCase(Locale.ENGLISH);
            columns[i][1] = dimnumber; // name
            columns[i][2] = dim.getString("name"); // caption
            // 辅助资料、基础资料
            if (DimensionTypeEnum.ASSISTANTDATA == dimType || DimensionTypeEnum.DATABASE == dimType) {
                // Assistant-data columns store the assistant source id, base-data columns the
                // source entity number; other dimension types leave slot 3 empty.
                columns[i][3] = DimensionTypeEnum.ASSISTANTDATA == dimType
                        ? dim.getDynamicObject("assistantsource").get("id").toString()
                        : dim.getDynamicObject("dimensionsource").getString("number");
            }
            // 按维度必要性设置可编辑与必填
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dimEntryCol.get(i - 2).getString("necessity_dim"));
            // The necessity is read at dimEntryCol index i - 2, which is the dimension's position
            // because i is 2 for the first one; this relies on the model's dimension_entry being
            // in the same order as dims. No necessity: read-only but mandatory; ACCOUNT: editable
            // and mandatory; any other: editable and optional.
            if (necessityEnum == null) {
                columns[i][4] = "false"; // canModify
                columns[i][5] = "true"; // mandatory
            } else if (necessityEnum == DimensionNecessityEnum.ACCOUNT) {
                columns[i][4] = "true"; // canModify
                columns[i][5] = "true"; // mandatory
            } else {
                columns[i][4] = "true"; // canModify
                columns[i][5] = "false"; // mandatory
            }
            columns[i][6] = "true"; // visible
            columns[i++][7] = "false"; // autoCollect

            DynamicObjectCollection entryentityenums = dim.getDynamicObjectCollection("entryentityenums");
            if (!CollectionUtils.isEmpty(entryentityenums)) {
                // Duplicate enum values keep their first title, and LinkedHashMap keeps the
                // defined order of the options.
                dimenumsMap.put(dimnumber,
                        entryentityenums.stream()
                                .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title"), (o1, o2) -> o1, LinkedHashMap::new)));
            }
        }
        for (DynamicObject mea : meas) {
            // Measure columns have nine slots; type "99" marks them as measures, and slot 8 is
            // filled with "10".
            columns[i] = new String[9];
            columns[i][0] = "99"; // type
            columns[i][1] = mea.getString("number").toLowerCase(Locale.ENGLISH); // name
            columns[i][2] = mea.getString("name"); // caption
            String meaType = mea.getString("measuretype");
            columns[i][3] = meaType; // calculate
            // Measures of type "2" become read-only and optional; every other measure type is
            // editable and mandatory.
            String notCalculate = String.valueOf(!"2".equals(meaType));
            columns[i][4] = notCalculate; // canModify
            columns[i][5] = notCalculate; // mandatory
            columns[i][6] = "true"; // visible
            columns[i][7] = "false"; // autoCollect
            columns[i++][8] = String.valueOf(10);
        }
        // 增加摘要列
        columns[i] = new String[8];
        columns[i][0] = "3"; // type
        columns[i][1] = "remark"; // name
        columns[i][2] = ResManager.loadKDString("摘要", "PADataAdjustFormPlugin_23", "fi-pa-formplugin", new Object[0]); // caption
        columns[i][4] = "true"; // canModify
        columns[i][5] = "true"; // mandatory
        columns[i][6] = "true"; // visible
        columns[i++][7] = "false"; // autoCollect
        // 增加状态列
        columns[i] = new String[8];
        columns[i][0] = "3"; // type
        columns[i][1] = "valid"; // name
        columns[i][2] = ResManager.loadKDString("状态", "PADataAdjustFormPlugin_22", "fi-pa-formplugin", new Object[0]); // caption
        // The valid column starts hidden; validFieldShowControl shows it only for a bill in status
        // A opened for editing.
        columns[i][4] = "false"; // canModify
        columns[i][5] = "false"; // mandatory
        columns[i][6] = "false"; // visible
        columns[i++][7] = "false"; // autoCollect
        // 增加主键ID列
        columns[i] = new String[8];
        // The id column stays last; later code reads row ids from the last cell and writes
        // generated ids there.
        columns[i][0] = "3"; // type
        columns[i][1] = "id"; // name
        columns[i][2] = "fid"; // caption
        columns[i][4] = "false"; // canModify
        columns[i][5] = "false"; // mandatory
        columns[i][6] = "false"; // visible
        // No increment here because this fills the final slot of the array.
        columns[i][7] = "false"; // autoCollect
        Object[][] data = null;
        Map<String, String> dataStyleMap = null;
        // When opened from the adjustment-table list, the first rows come in the entry_data show
        // parameter as a JSON array of row arrays and are copied cell by cell, stored as row data
        // of this same layout without any mapping.
        String checkConditionId = this.getView().getFormShowParameter().getCustomParam("checkconditionid");
        if(StringUtils.isNotEmpty(checkConditionId)) {
            JSONArray dataArray = this.getView().getFormShowParameter().getCustomParam("entry_data");
            data = new Object[dataArray.size()][];
            for (int row = 0; row < dataArray.size(); row++) {
                JSONArray array = dataArray.getJSONArray(row);
                data[row] = new Object[array.size()];
                for (int col = 0; col < array.size(); col++) {
                    data[row][col] = array.get(col);
                }
            }
            //数据类型设置灰色
            if (ArrayUtils.isNotEmpty(data)) {
                // Gray in the adjustdatastate style is what later steps read as a
                // before-adjustment source row.
                dataStyleMap = new HashMap<>(data.length);
                for (int row = 0; row < data.length; row++) {
                    dataStyleMap.put("adjustdatastate," + row, "gray");
                }
            }
        }
        // The DTO is wrapped in a single-element list; every reader of adjustjson_tag in this
        // class works on element 0.
        PADynamicEntryDTO paDynamicEntryDTO = new PADynamicEntryDTO(true, false, "adjusttreeentry", columns, data, dataStyleMap, null, dimenumsMap);
        List<PADynamicEntryDTO> dynamicEntryDTOS = Collections.singletonList(paDynamicEntryDTO);
        model.setValue("adjustjson_tag", JSON.toJSONString(dynamicEntryDTOS));
    }

    /**
     * Merges the result of the modal pa_select_sourcedata page into the adjustment JSON. The
     * returned map carries opeType and a map of entry key to PADynamicEntryDTO; the branch for
     * opeType rewrites rows, styles and the child-to-parent map, then the JSON is stored and the
     * embedded table redrawn.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 选择数据回调
        if ("closeCallbackSourceData".equalsIgnoreCase(actionId)) {
            // A null result means the dialog closed without data, and nothing changes.
            if (result == null) {
                return;
            }
            Map<String, Object> resultMap = (Map<String, Object>) result;
            String opeType = (String) resultMap.get("opeType");
            Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = (Map<String, PADynamicEntryDTO>) resultMap.get("data");

            String adjustJson = (String) model.getValue("adjustjson_tag");
            List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
            });
            PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
            String[][] columns = dynamicEntryDTO.getColumns();
            Object[][] oldData = dynamicEntryDTO.getData();
            // Finds the highest sequence so far by scanning back to the last row that has one,
            // since child rows leave it empty. With sequences "1", "", "2", "" this gives 2, and
            // new rows get 3, 4 and so on.
            int adjustSeq = 0;
            if (oldData != null) {
                for (int i = oldData.length - 1; i >= 0; i--) {
                    String lastSeq = (String) oldData[i][0];
                    if (StringUtils.isNotEmpty(lastSeq)) {
                        adjustSeq = Integer.parseInt(lastSeq);
                        break;
                    }
                }
            } else {
                // An empty table is treated as zero rows so the copy code below needs no special
                // case.
                oldData = new Object[0][];
            }
            Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
            switch (opeType) {
                case "1":
                case "2": // 新增、选择源数据类型
                    // opeType 1 takes rows from the dialog's source-data grid, 2 from its
                    // free-entry grid.
                    boolean selectFlag = "1".equals(opeType);
                    PADynamicEntryDTO addDTO = dynamicEntryDTOMap.get(selectFlag ? "sourcedataentry" : "adjustresultentry");

                    Object[][] addData = addDTO.getData();
                    int validIndex = DataAdjustUtils.getValidFieldIndex(addDTO.getColumns());
                    // Only selected source rows are marked valid up front; typed rows keep what
                    // the dialog returned.
                    if (validIndex != -1 && "1".equals(opeType)) {
                        IntStream.iterate(0, seed -> seed + 1).limit(addData.length).forEach(index -> addData[index][validIndex] = ResManager.loadKDString("有效", "PADataAdjustFormPlugin_24", "fi-pa-formplugin", new Object[0]));
                    }

                    // Records the detail ids behind each added row now, so a later save can tell
                    // whether any of them were deleted meanwhile.
                    saveSummaryDetailToCache(addData);
                    // 添加数据
                    Object[][] newData = new Object[oldData.length + addData.length][columns.length];
                    // Existing rows keep their indexes; new rows are appended after them.
                    System.arraycopy(oldData, 0, newData, 0, oldData.length);
                    // 新增数据行预先生成id
                    long[] ids =null;
                    // Only typed rows get fresh global ids; selected source rows already carry
                    // their source id in the last cell.
                    if(!selectFlag){
                        ids= DB.genGlobalLongIds(addData.length);
                    }
                    int idx = 0;
                    for (int i = oldData.length; i < newData.length; i++) {
                        // Dialog rows lack the sequence and state columns, so each is copied in
                        // starting at column 2.
                        System.arraycopy(addData[idx], 0, newData[i], 2, addData[idx++].length);
                        // Every new row is a top-level row and gets the next sequence number.
                        newData[i][0] = String.valueOf(++adjustSeq);
                        newData[i][1] = selectFlag ? ResManager.loadKDString("调整前","PADataAdjustFormPlugin_6", "fi-pa-formplugin", new Object[0]) : ResManager.loadKDString("新增","PADataAdjustFormPlugin_7", "fi-pa-formplugin", new Object[0]);
                        if (!selectFlag && ids != null) {
                            newData[i][columns.length - 1] = ids[i-oldData.length];//id的初始值
                        }
                        if (dataStyleMap == null) {
                            dataStyleMap = new HashMap<>(16);
                        }
                        // 设置背景色
                        dataStyleMap.put("adjustdatastate," + i, selectFlag ? "gray" : "red");
                    }
                    dynamicEntryDTO.setData(newData);
                    dynamicEntryDTO.setDataStyle(dataStyleMap);
                    break;
                case "3": // 修改源数据类型
                    // Modifying a source row replaces the whole group of its adjusted child rows
                    // with the rows the dialog returned, which can be more or fewer than before.
                    Map<Integer, Integer> supSonMap = dynamicEntryDTO.getSupSonMap();
                    if (supSonMap == null) {
                        supSonMap = new HashMap<>(2);
                    }
                    String subPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
                    IFormView subView = view.getView(subPageId);
                    IDataModel subModel = subView.getModel();
                    int curIdx = subModel.getEntryCurrentRowIndex("adjusttreeentry");
                    // When a child row is selected the map yields its parent, so the change lands
                    // on the source row; a row not in the map is used as it is.
                    curIdx = supSonMap.getOrDefault(curIdx, curIdx);
                    int parentIdx = curIdx;
                    // 选中行的下级索引集合
                    Set<Integer> subIdxSet = supSonMap.entrySet().stream().filter(p -> Objects.equals(p.getValue(), parentIdx)).map(Map.Entry::getKey).collect(Collectors.toSet());
                    // 修改数据
                    PADynamicEntryDTO modifyDTO = dynamicEntryDTOMap.get("adjustresultentry");
                    Object[][] modifyData = modifyDTO.getData();
                    Map<String, String> modifyDataStyleMap = modifyDTO.getDataStyle();
                    int modifyValidIndex = DataAdjustUtils.getValidFieldIndex(modifyDTO.getColumns());
                    if (modifyValidIndex != -1) {
                        // Adjusted rows get a blank status, since only source rows are checked for
                        // validity.
                        IntStream.iterate(0, seed -> seed + 1).limit(modifyData.length).forEach(index -> modifyData[index][modifyValidIndex] = " ");
                    }
                    // addDataCnt is the change in row count and can be negative. Example: 5 rows,
                    // source row 1 with children 2 and 3, dialog returns 3 rows: addDataCnt is 1,
                    // the new array has 6 rows, rows 0 and 1 are copied as they are, old row 4
                    // moves to 5 and indexes 2 to 4 take the dialog rows. This relies on a source
                    // row's children directly following it.
                    int addDataCnt = modifyData.length - subIdxSet.size();
                    // 添加数据
                    newData = new Object[oldData.length + addDataCnt][columns.length];
                    // 复制选中行之前的数据
                    System.arraycopy(oldData, 0, newData, 0, curIdx + 1);
                    // 复制选中行之后的数据
                    System.arraycopy(oldData, curIdx + 1 + subIdxSet.size(), newData, curIdx + 1 + modifyData.length, oldData.length - subIdxSet.size() - curIdx - 1);

                    // Rebuilds the child-to-parent map: the old children of this row are dropped,
                    // indexes up to curIdx stay, later ones shift by addDataCnt.
                    Map<Integer, Integer> newSupSonMap = new HashMap<>(16);
                    for (Map.Entry<Integer, Integer> entry : supSonMap.entrySet()) {
                        Integer subIdx = entry.getKey();
                        if (subIdxSet.contains(subIdx)) {
                            continue;
                        }
                        Integer supIdx = entry.getValue();
                        newSupSonMap.put(subIdx <= curIdx ? subIdx : subIdx + addDataCnt, supIdx <= curIdx ? supIdx : supIdx + addDataCnt);
                    }
                    // 调整原有样式的行索引
                    Map<String, String> newDataStyleMap = new HashMap<>(16);
                    // Style keys have the form "field,rowIndex"; they are shifted the same way so
                    // colours stay on their rows, and the old children's styles are dropped.
                    for (Map.Entry<String, String> entry : dataStyleMap.entrySet()) {
                        String[] keyAndIdx = entry.getKey().split(",");
                        int styleIdx = Integer.parseInt(keyAndIdx[1]);
                        if (subIdxSet.contains(styleIdx)) {
                            continue;
                        }
                        styleIdx = styleIdx <= curIdx ? styleIdx : styleIdx + addDataCnt;
                        newDataStyleMap.put(keyAndIdx[0] + ',' + styleIdx, entry.getValue());
                    }
                    // Each adjusted row gets a fresh global id in the last cell.
                    long[] afterRowIds = DB.genGlobalLongIds(modifyData.length);
                    idx = 0;
                    // Adjusted rows have no sequence number; they are labelled after-adjustment,
                    // coloured orange and mapped to curIdx as their parent.
                    for (int i = curIdx + 1; i < curIdx + 1 + modifyData.length; i++) {
                        System.arraycopy(modifyData[idx], 0, newData[i], 2, modifyData[idx++].length);
                        newData[i][1] = ResManager.loadKDString("调整后","PADataAdjustFormPlugin_8", "fi-pa-formplugin", new Object[0]);
                        newData[i][columns.length - 1] = afterRowIds[i-curIdx-1];//id的初始值
                        newDataStyleMap.put("adjustdatastate," + i, "orange");
                        newSupSonMap.put(i, curIdx);
                    }
                    // 添加选中行下级的样式
                    if (modifyDataStyleMap != null) {
                        // The dialog's style keys use the result grid's field names, which end in
                        // "?"; that last character is cut off and the row index offset by curIdx +
                        // 1. Example: "amount?,0" with curIdx 1 becomes "amount,2".
                        for (Map.Entry<String, String> entry : modifyDataStyleMap.entrySet()) {
                            String[] keyAndIdx = entry.getKey().split(",");
                            int styleIdx = Integer.parseInt(keyAndIdx[1]);
                            String styleColumn = keyAndIdx[0].substring(0, keyAndIdx[0].length() - 1);
                            newDataStyleMap.put(styleColumn + ',' + (styleIdx + curIdx + 1), entry.getValue());
                        }
                    }

                    dynamicEntryDTO.setData(newData);
                    dynamicEntryDTO.setSupSonMap(newSupSonMap);
                    dynamicEntryDTO.setDataStyle(newDataStyleMap);
                    break;
                case "3_2": // 修改新增类型的源数据数据
                    // Edits an added (red) row in place: the first dialog row overwrites the
                    // current row of the embedded grid from column 2 on, while row count, sequence
                    // and styles stay as they were.
                    String showPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
                    IFormView showView = view.getView(showPageId);
                    IDataModel showModel = showView.getModel();
                    PADynamicEntryDTO editDTO = dynamicEntryDTOMap.get("adjustresultentry");
                    Object[][] editData = editDTO.getData();
                    //复制到oldData一行中的字段
                    int editIdx = showModel.getEntryCurrentRowIndex("adjusttreeentry");
                    System.arraycopy(editData[0], 0, oldData[editIdx], 2, editData[0].length);
                    break;
                case "4":
                    //源数据替换
                    PADynamicEntryDTO sourcedataentry = dynamicEntryDTOMap.get("sourcedataentry");
                    Object[][] replaceData = sourcedataentry.getData();
                    //调整表列表
                    int[] adjustEntrySelectRows = getAdjustEntrySelectRows();
                    if(adjustEntrySelectRows.length != 1){
                        view.showTipNotification(ResManager.loadKDString("请单选一行需要替换的源数据。","PADataAdjustFormPlugin_15", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                    // Marks the view as coming from a dialog callback, which makes
                    // executeAdjustJsonValidCheck skip the validity check when the table is
                    // redrawn.
                    view.getFormShowParameter().setCustomParam("closeCallBackActionId", actionId);
                    int adjustEntrySelectRowIndex = adjustEntrySelectRows[0];
                    // The selected row's cells from column 2 on, the id included, are replaced by
                    // the new source row.
                    System.arraycopy(replaceData[0], 0, oldData[adjustEntrySelectRowIndex], 2, replaceData[0].length);
                    //替换的源数据将状态改为有效
                    int replaceValidIndex = DataAdjustUtils.getValidFieldIndex(columns);
                    oldData[adjustEntrySelectRowIndex][replaceValidIndex] = ResManager.loadKDString("有效", "PADataAdjustFormPlugin_24", "fi-pa-formplugin", new Object[0]);
                    //调整前行若有调整后行，则将与替换后源数据不同的调整后行字段标红
                    supSonMap = dynamicEntryDTO.getSupSonMap();
                    if (supSonMap != null && !supSonMap.isEmpty()){
                        List<Integer> subIndexs = new ArrayList<>(1);
                        // Collects the children of the replaced row; with none, the cleanup and
                        // marking below do nothing.
                        if(supSonMap.containsValue(adjustEntrySelectRowIndex)){
                            for(Map.Entry<Integer,Integer> entry:supSonMap.entrySet()){
                                if(entry.getValue().compareTo(adjustEntrySelectRowIndex)==0){
                                    subIndexs.add(entry.getKey());
                                }
                            }
                        }
                        List<String> skipFields = Arrays.asList("id", "adjustseq", "adjustdatastate", "valid");//有效不标红
                        // Styles on the children's cells are cleared except for the skip fields,
                        // then every child cell that differs from the new source value by
                        // valueEquals is marked red. Example: a child at index 4 with amount 120
                        // against a new source amount of 100 gets "amount,4" set to red.
                        dataStyleMap.entrySet().removeIf(styleEntry->{
                            String[] fieldAndIndex = styleEntry.getKey().split(",");
                            return subIndexs.contains(Integer.valueOf(fieldAndIndex[1])) && !skipFields.contains(fieldAndIndex[0]);
                        });
                        for(Integer subIndex:subIndexs){
                            Object[] subData = oldData[subIndex];
                            for(int i=0; i<columns.length; i++){
                                String field = columns[i][1];
                                if(!skipFields.contains(field)){//有效不标红
                                    if(!valueEquals(subData[i], oldData[adjustEntrySelectRowIndex][i])){
                                        dataStyleMap.put(field + "," + subIndex, "red");
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

            // 标记来自选择数据回调，展示时跳过有效性校验
            view.getFormShowParameter().setCustomParam("closeCallBackActionId", actionId);

            // 设置数据至模型
            model.setValue("adjustjson_tag", JSON.toJSONString(dynamicEntryDTOs));

            // 重新加载数据调整明细侧
            showDataAdjustShow(model, view);
        }
    }

    /**
     * Compares two cell values for the red-mark check. Two nulls are equal, one null is not;
     * values of different classes never match, so Integer 1 and Long 1 differ. BigDecimal uses
     * compareTo, so 1.0 equals 1.00; anything else falls back to equals.
     */
    private boolean valueEquals(Object a,Object b){
        if(a == null || b == null){
            return a == b;
        }
        if(a.getClass()!=b.getClass()){
            return false;
        }
        if(a instanceof Integer){
            return ((Integer)a).compareTo(((Integer)b)) == 0;
        }
        if(a instanceof Long){
            return ((Long)a).compareTo(((Long)b)) == 0;
        }
        if(a instanceof BigDecimal){
            return ((BigDecimal)a).compareTo(((BigDecimal)b)) == 0;
        }
        return a.equals(b);
    }

    /**
     * Reads the selected rows of the adjusttreeentry grid in the embedded page, found through the
     * page id cached by showDataAdjustShow.
     */
    private int[] getAdjustEntrySelectRows() {
        IFormView view = this.getView();
        String subPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
        IFormView subView = view.getView(subPageId);
        EntryGrid grid = subView.getControl("adjusttreeentry");
        return grid.getSelectRows();
    }

    /**
     * Handles the three confirm dialogs this form raises. On Yes, a system, model or period switch
     * is applied, a delete removes the current row with its children, and a submit is retried with
     * a one-shot mark. On any other answer only a switch is rolled back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // 切换分析体系和分析模型
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                // The custom value is "field,oldId" as built in propertyChanged; only a system
                // switch also resets the model.
                String[] oldValueArr = oldValue.split(",");
                if ("analysissystem".equals(oldValueArr[0])) {
                    this.setAnalysisModelDefault(model, view);
                }
                // A period switch takes this path too, so it also rebuilds the columns and empties
                // the table.
                setPeriodBaseEntityId(model, view);
                setAdjustJsonColumn(model);
                showDataAdjustShow(model, view);
            }
            //调整表侧 删除调整数据
            else if ("customAdjustDeleteAdjustData".equalsIgnoreCase(actionId)) {
                String adjustJson = (String) model.getValue("adjustjson_tag");
                String subPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
                IFormView subView = view.getView(subPageId);
                IDataModel subModel = subView.getModel();
                // Deletion targets the current row of the embedded grid, not the checkbox
                // selection tested in itemClick.
                int curIdx = subModel.getEntryCurrentRowIndex("adjusttreeentry");
                model.setValue("adjustjson_tag", deleteAdjustRows(adjustJson, curIdx));
                this.showDataAdjustShow(model, view);
            }
            //提交
            else if("confirmCallbackSubmit".equalsIgnoreCase(actionId)){
                view.getPageCache().put("pageCacheSubmitMark", "mark");// 标记已确认，再次提交时跳过该校验
                // Re-running submit calls beforeDoOperation again, which finds the mark, skips the
                // pending-bill query and removes the mark.
                view.invokeOperation("submit");
            }
        } else {
            // 切换分析体系和分析模型
            if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                model.beginInit();
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                String[] oldValueArr = oldValue.split(",");
                // Puts back the old id, or null for "0", then refreshes the panel; rows and layout
                // are left as they were.
                model.setValue(oldValueArr[0], "0".equals(oldValueArr[1]) ? null : Long.parseLong(oldValueArr[1]));
                model.endInit();
                view.updateView("fs_baseinfo");
            }
        }
    }
    //调整表侧 删除调整数据
    private String deleteAdjustRows(String oldAdjustJson, int curIdx) {
        // Removes the source row behind curIdx with all its child rows and returns the new JSON.
        // The index is mapped to its parent first, so deleting from a child removes the whole
        // group.
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(oldAdjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        });
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        String[][] columns = dynamicEntryDTO.getColumns();
        Object[][] data = dynamicEntryDTO.getData();
        Map<Integer, Integer> supSonMap = dynamicEntryDTO.getSupSonMap();
        Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
        if (supSonMap == null) {
            supSonMap = new HashMap<>(2);
        }
        curIdx = supSonMap.getOrDefault(curIdx, curIdx);
        int parentIdx = curIdx;

        // 选中行的下级索引集合
        Set<Integer> subIdxSet = supSonMap.entrySet().stream().filter(p -> Objects.equals(p.getValue(), parentIdx)).map(Map.Entry::getKey).collect(Collectors.toSet());
        // The group includes the parent itself, so deleteSize is at least 1.
        subIdxSet.add(curIdx);
        int deleteSize = subIdxSet.size();
        // 删除该行及其下级的所有数据
        if (data.length == deleteSize) {
            // Removing every row resets data, map and styles to null, which checkAdjustData then
            // reads as a table without rows.
            dynamicEntryDTO.setData(null);
            dynamicEntryDTO.setSupSonMap(null);
            dynamicEntryDTO.setDataStyle(null);
        } else {
            Map<Integer, Integer> newSupSonMap = new HashMap<>(16);
            for (Map.Entry<Integer, Integer> entry : supSonMap.entrySet()) {
                Integer subIdx = entry.getKey();
                if (subIdxSet.contains(subIdx)) {
                    continue;
                }
                Integer supIdx = entry.getValue();
                // Entries before the group keep their index; later ones move up by deleteSize.
                // This, like the block copy below, relies on a parent's children directly
                // following it.
                newSupSonMap.put(subIdx < curIdx ? subIdx : subIdx - deleteSize, supIdx < curIdx ? supIdx : supIdx - deleteSize);
            }
            // 调整样式的行索引
            Map<String, String> newDataStyleMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : dataStyleMap.entrySet()) {
                String[] keyAndIdx = entry.getKey().split(",");
                int styleIdx = Integer.parseInt(keyAndIdx[1]);
                if (subIdxSet.contains(styleIdx)) {
                    continue;
                }
                styleIdx = styleIdx < curIdx ? styleIdx : styleIdx - deleteSize;
                newDataStyleMap.put(keyAndIdx[0] + ',' + styleIdx, entry.getValue());
            }

            Object[][] dataCopy = new Object[data.length - deleteSize][columns.length];
            // Slides the rows after the deleted block down over it inside the same array, then
            // copies the leading part into a shorter array. Example: 6 rows, delete rows 1 to 3:
            // rows 4 and 5 move to 1 and 2, and the first 3 rows are kept.
            System.arraycopy(data, curIdx + deleteSize, data, curIdx, data.length - (curIdx + deleteSize));
            System.arraycopy(data, 0, dataCopy, 0, data.length - deleteSize);
            // 调整序号
            for (int i = curIdx; i < dataCopy.length; i++) {
                // Each following numbered row is lowered by one, since exactly one numbered row,
                // the parent, was removed; child rows without a sequence are skipped. Example:
                // sequences 1, "", 2, 3 lose their first group and become 1, 2.
                String oldSeq = (String) dataCopy[i][0];
                if (!StringUtils.isNotEmpty(oldSeq)) {
                    continue;
                }
                dataCopy[i][0] = String.valueOf(Integer.parseInt(oldSeq) - 1);
            }
            dynamicEntryDTO.setData(dataCopy);
            // An empty map is stored as null, matching the null checks other readers make.
            dynamicEntryDTO.setSupSonMap(newSupSonMap.isEmpty() ? null : newSupSonMap);
            dynamicEntryDTO.setDataStyle(newDataStyleMap);
        }

        return JSON.toJSONString(dynamicEntryDTOs);
    }

    /**
     * True only when adjustjson_tag parses to a list whose first DTO has row data; a layout
     * without rows counts as no data, so switches then need no confirmation.
     */
    private boolean checkAdjustData(IDataModel model) {
        String adjustJson = (String) model.getValue("adjustjson_tag");
        if (StringUtils.isEmpty(adjustJson)) {
            return false;
        }
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        });

        return !(dynamicEntryDTOs == null || dynamicEntryDTOs.isEmpty() || dynamicEntryDTOs.get(0).getData() == null);
    }

    /**
     * Picks the default analysis model for the current system: the first by number among enabled
     * models that pass the period and date filters, or none. With no system, or no match, the
     * model is cleared; the query's top of 1 returns at most one id.
     */
    private void setAnalysisModelDefault(IDataModel model, IFormView view) {
        Object anaSystem = model.getValue("analysissystem");
        model.beginInit();
        if (anaSystem == null) {
            model.setValue("analysismodel", null);
        } else {
            DynamicObjectCollection models = QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[]{
                    new QFilter("analysis_system", "=", ((DynamicObject) anaSystem).get("id")).
                            and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel())}, "number", 1);
            if (models != null && !models.isEmpty()) {
                model.setValue("analysismodel", models.get(0).get("id"));
            } else {
                model.setValue("analysismodel", null);
            }
        }
        model.endInit();
        view.updateView("fs_baseinfo");
    }

    /**
     * Toolbar dispatcher for the embedded table. The selection is read from the embedded page
     * before the switch, so that page must already be open. advsel, advadd and advrep open the
     * data dialog with opeType 1, 2 or 4; advmod opens it with 3_2 for an added row or 3
     * otherwise; advdel asks first and leaves deletion to confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String subPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
        IFormView subView = view.getView(subPageId);
        EntryGrid grid = subView.getControl("adjusttreeentry");
        int[] selectRows = grid.getSelectRows();

        switch (itemKey) {
            case "advsel":
            case "advadd":
            case "advrep"://替换源数据
                // All three dialogs filter by or place source data for a period, so a period is
                // required first.
                if (model.getValue("period") == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择期间。", "PADataAdjustFormPlugin_9", "fi-pa-formplugin", new Object[0]));
                    return;
                }

                String caption = "";
                String openType = "";
                if (itemKey.equals("advsel")) {
                    caption = ResManager.loadKDString("选择源数据", "PADataAdjustFormPlugin_10", "fi-pa-formplugin", new Object[0]);
                    openType = "1";
                } else if (itemKey.equals("advadd")) {
                    caption = ResManager.loadKDString("新增数据行", "PADataAdjustFormPlugin_11", "fi-pa-formplugin", new Object[0]);
                    openType = "2";
                } else {
                    DynamicObjectCollection entryEntity = subView.getModel().getEntryEntity("adjusttreeentry");//调整表列表
                    String adjustDataStatus = ResManager.loadKDString("调整前","PADataAdjustFormPlugin_6", "fi-pa-formplugin", new Object[0]);//调整表列表中的选中行的状态只能是调整前
                    // Replacement is allowed only for one selected before-adjustment row, compared
                    // against the localized label in the state column.
                    if(selectRows.length != 1 || !adjustDataStatus.equals(entryEntity.get(selectRows[0]).getString("adjustdatastate"))) {
                        view.showTipNotification(ResManager.loadKDString("请单选一行需要替换的源数据。","PADataAdjustFormPlugin_15", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                    caption = ResManager.loadKDString("替换源数据", "PADataAdjustFormPlugin_27", "fi-pa-formplugin", new Object[0]);
                    openType = "4";
                }
                this.showSelectSourceData(model, view, openType, caption);
                break;
            case "advmod":
                if (selectRows.length < 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择要修改的调整表数据。", "PADataAdjustFormPlugin_12", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                String adjustJson = (String) model.getValue("adjustjson_tag");
                List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
                });
                PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
                Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
                // 修改新增数据
                if ("red".equals(dataStyleMap.get("adjustdatastate," + selectRows[0]))) {
                    this.showSelectSourceData(model, view, "3_2", ResManager.loadKDString("修改新增数据", "PADataAdjustFormPlugin_13", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.showSelectSourceData(model, view, "3", ResManager.loadKDString("修改源数据", "PADataAdjustFormPlugin_14", "fi-pa-formplugin", new Object[0]));
                }

                break;
            case "advdel"://删除调整表数据
                if (selectRows.length < 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择要删除的调整表数据。", "PADataAdjustFormPlugin_28", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                view.showConfirm(ResManager.loadKDString("删行会导致这一行的数据信息无法恢复，请确认是否删除？", "PADataAdjustFormPlugin_16", "fi-pa-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("customAdjustDeleteAdjustData", this));
                break;
        }
    }

    /**
     * Opens the modal pa_select_sourcedata page after checking that a model with a generated data
     * table is chosen. The entry DTOs built for opeType, the opeType and the model id go as show
     * parameters, and the callback id routes the result back to closedCallBack.
     */
    private void showSelectSourceData(IDataModel model, IFormView view, String opeType, String caption) {
        if (this.checkAnaModel(model, view)) {
            List<PADynamicEntryDTO> dynamicEntryDTOS = this.getSelectSourceDataDTO(model, view, opeType);
            FormShowParameter showParameter = new FormShowParameter();// 创建表单
            showParameter.setFormId("pa_select_sourcedata");
            showParameter.setCaption(caption);
            showParameter.setCustomParam("customAdjustDataOperateType", opeType);
            // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
            // of as $ref references; for opeType 3 the two DTOs can share the same row array.
            showParameter.setCustomParam("customEntryInfo", JSON.toJSONString(dynamicEntryDTOS, SerializerFeature.DisableCircularReferenceDetect));
            showParameter.setCustomParam("analysismodel", model.getValue("analysismodel_id"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackSourceData"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);//模态框打开
            view.showForm(showParameter);
        }
    }

    /**
     * Builds the grid definitions for the data dialog from the stored layout. The sequence and
     * state columns are dropped; the remaining column arrays are the same objects as in the
     * freshly parsed list, so the edits below change only this copy and not the stored JSON.
     */
    private List<PADynamicEntryDTO> getSelectSourceDataDTO(IDataModel model, IFormView view, String opeType) {
        // 获取列模型数据
        String adjustJson = (String) model.getValue("adjustjson_tag");
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        });
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        Map<String, LinkedHashMap<String, String>> dimEnumMap = dynamicEntryDTO.getDimEnumMap();
        String[][] columns = dynamicEntryDTO.getColumns();
        // 剔除序号、数据类型列
        String[][] columnsCopy = new String[columns.length - 2][];
        System.arraycopy(columns, 2, columnsCopy, 0, columnsCopy.length);

        switch (opeType) {
            case "1": // 选择源数据
            case "4": // 替换源数据
                // For selection and replacement, remark and valid are hidden, every other column
                // is flagged autoCollect and listed in selectColumn, giving for example
                // "org,account,amount,id"; the DTO also carries the source entity name and a
                // serialized filter.
                String selectColumn = "";
                for (String[] column : columnsCopy) {
                    List<String> excludeFields = Arrays.asList("remark", "valid");
                    if (excludeFields.contains(column[1])) {
                        column[6] = "false";
                    } else {
                        column[7] = "true";
                        if ("".equals(selectColumn)) {
                            selectColumn = column[1];
                        } else {
                            selectColumn += ',' + column[1];
                        }
                    }
                }
                DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
                String entityNumber = PACommonConstans.buildEntityName(anaModel.getString("tablenumber"));
                DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");
                // 构建基础过滤信息
                QFilter filter = new QFilter("collectstatus", "=", 1)
                        .and("situationtype", "=", 0)
                        .and("del", "!=", 1)
                        .and("id", "not in", getSelectedId(model));
                // Source rows must be collected, of situation type 0 and not deleted, and rows
                // already picked as live source rows are excluded by id. Dimensions flagged as
                // organization or period are then tied to the bill's creating org and period.
                for (DynamicObject dyo : dimEntryCol) {
                    // 过滤组织
                    if (DimensionNecessityEnum.ORG.getCode().equals(dyo.getString("necessity_dim"))) {
                        filter.and(dyo.getDynamicObject("dimension").getString("number"), "=", model.getValue("createorg_id"));
                    }
                    // 过滤期间
                    else if (DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))) {
                        filter.and(dyo.getDynamicObject("dimension").getString("number"), "=", model.getValue("period_id"));
                    }
                }
                return Collections.singletonList(new PADynamicEntryDTO(false, true, "sourcedataentry",
                        columnsCopy, null, null, null, dimEnumMap, entityNumber, selectColumn, filter.toSerializedString()));
            case "2": // 新增数据行
                for (String[] column : columnsCopy) {
                    // For free entry, every column except measures of type "2" is made mandatory,
                    // and the valid column is hidden instead.
                    if (!("99".equals(column[0]) && "2".equals(column[3]))) {
                        if ("valid".equals(column[1])) {
                            column[6] = "false";
                        } else {
                            column[5] = "true";
                        }
                    }
                }
                return Collections.singletonList(new PADynamicEntryDTO(false, true,
                        "adjustresultentry", columnsCopy, null, null, null, dimEnumMap));
            case "3_2": // 修改新增数据
                String showPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
                IFormView showView = view.getView(showPageId);
                IDataModel showModel = showView.getModel();
                // 获取选中行数据
                Object[][] data = dynamicEntryDTO.getData();
                int curIdx = showModel.getEntryCurrentRowIndex("adjusttreeentry");
                // The dialog gets a single row: the current added row without its first two cells.
                Object[][] sourceDataCopy = new Object[1][columnsCopy.length];
                System.arraycopy(data[curIdx], 2, sourceDataCopy[0], 0, sourceDataCopy[0].length);
                PADynamicEntryDTO modifyResultDataDTO = new PADynamicEntryDTO(false, true, "adjustresultentry",
                        columnsCopy, sourceDataCopy, null, null, dimEnumMap);
                return Collections.singletonList(modifyResultDataDTO);
            case "3": // 修改源数据
                String subPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
                IFormView subView = view.getView(subPageId);
                IDataModel subModel = subView.getModel();
                // 获取选中行数据
                curIdx = subModel.getEntryCurrentRowIndex("adjusttreeentry");
                Map<Integer, Integer> supSonMap = dynamicEntryDTO.getSupSonMap();
                if (supSonMap == null) {
                    supSonMap = new HashMap<>(2);
                }
                // A selected child row is mapped to its source row, whose values fill the
                // read-only source grid.
                curIdx = supSonMap.getOrDefault(curIdx, curIdx);
                data = dynamicEntryDTO.getData();
                // 修改源数据数据
                sourceDataCopy = new Object[1][columnsCopy.length];
                System.arraycopy(data[curIdx], 2, sourceDataCopy[0], 0, sourceDataCopy[0].length);
                // 源数据表隐藏摘要和状态列
                List<String[]> hideColumnOps = Arrays.stream(columnsCopy).filter(column -> "remark".equals(column[1]) || "valid".equals(column[1])).collect(Collectors.toList());
                // Remark and valid are hidden in the source grid only; the result grid copies the
                // columns and shows remark again.
                if (!hideColumnOps.isEmpty()){
                    for (String[] hideColumnOp : hideColumnOps) {
                        hideColumnOp[6] = "false";// visible
                    }
                }

                PADynamicEntryDTO sourceDataDTO = new PADynamicEntryDTO(false, true, "sourcedataentry1",
                        columnsCopy, sourceDataCopy, null, null, dimEnumMap);
                // 调整后数据 列信息 添加增加?标记以区分两个表格
                String[][] resultColumns = new String[columnsCopy.length][];
                // Result columns are copied arrays whose names get a trailing "?", giving the two
                // grids on one page distinct field names; the enum map is re-keyed to those names.
                // closedCallBack strips the "?" again.
                Map<String, LinkedHashMap<String, String>> columnEnumMap = new HashMap<>(dimEnumMap.size());
                for (int i = 0; i < columnsCopy.length; i++) {
                    String[] column = columnsCopy[i];
                    String[] resultColumn = new String[column.length];
                    System.arraycopy(column, 0, resultColumn, 0, column.length);
                    String oldName = resultColumn[1];
                    resultColumn[1] = resultColumn[1] + '?';
                    LinkedHashMap<String, String> dimEnum = dimEnumMap.get(oldName);
                    if (dimEnum != null) {
                        columnEnumMap.put(resultColumn[1], dimEnum);
                    }
                    if ("remark".equals(oldName)) {
                        resultColumn[6] = "true";
                    }
                    resultColumns[i] = resultColumn;
                }
                int parentIdx = curIdx;
                Set<Integer> subIdxSet = supSonMap.entrySet().stream().filter(p -> Objects.equals(p.getValue(), parentIdx)).map(Map.Entry::getKey).collect(Collectors.toSet());
                Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
                Map<String, String> dataStyleModMap = new HashMap<>(8);
                Object[][] resultDataCopy;
                // With adjusted rows present, the result grid starts from those rows and their
                // cell styles are carried over under "field?,k" keys, k being the row's position
                // in this result. Without children it starts from the source row, and both DTOs
                // then share that row array.
                if (!subIdxSet.isEmpty()) {
                    // 存在下级数据
                    resultDataCopy = new Object[subIdxSet.size()][resultColumns.length];
                    int subIdx = 0;
                    for (Integer idx : subIdxSet) {
                        System.arraycopy(data[idx], 2, resultDataCopy[subIdx], 0, resultDataCopy[subIdx].length);
                        // 获取下级数据样式
                        for (int i = 1; i < columns.length; i++) {
                            String[] column = columns[i];
                            String styleKey = column[1] + ',' + idx;
                            if (dataStyleMap.containsKey(styleKey)) {
                                dataStyleModMap.put(column[1] + "?," + subIdx, dataStyleMap.get(styleKey));
                            }
                        }
                        subIdx++;
                    }
                } else {
                    resultDataCopy = sourceDataCopy;
                }
                PADynamicEntryDTO adjustResultDataDTO = new PADynamicEntryDTO(false, true, "adjustresultentry",
                        resultColumns, resultDataCopy, dataStyleModMap.isEmpty() ? null : dataStyleModMap, null, columnEnumMap);
                return Arrays.asList(sourceDataDTO, adjustResultDataDTO);
            default:
                // Any other opeType gives null, which is then serialized as the entry info.
                return null;
        }
    }

    /**
     * Replaces the embedded pa_dataadjust_show page with a fresh one built from adjustjson_tag.
     * The validity check runs first because it may rewrite the JSON; the new page id is cached so
     * itemClick, confirmCallBack and the dialogs can find the grid.
     */
    private void showDataAdjustShow(IDataModel model, IFormView view) {
        // 清空可能的子页面并关闭，否则旧的子页面不会销毁
        String subPageId = view.getPageCache().get("pageCacheDataAdjustShowPageId");
        if (StringUtils.isNotEmpty(subPageId)) {
            view.getView(subPageId).close();
        }
        // 展示前校验调整数据的有效性
        adjustJsonValidCheck();
        FormShowParameter showParameter = new FormShowParameter();// 创建表单
        showParameter.setFormId("pa_dataadjust_show");
        // InContainer places the page inside this form's advconchildcanelap container.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("advconchildcanelap");
        showParameter.setCustomParam("customEntryInfo", model.getValue("adjustjson_tag"));
        view.showForm(showParameter);
        view.getPageCache().put("pageCacheDataAdjustShowPageId", showParameter.getPageId());
    }

    /**
     * Decides whether adjustJsonValidCheck runs: not for entities lacking a billstatus property,
     * not once a closeCallBackActionId show parameter is set, and not for an empty JSON. That
     * parameter is not cleared in this class, so after the first dialog callback later redraws of
     * the same view skip the check too.
     */
    private boolean executeAdjustJsonValidCheck() {
        IDataModel model = this.getModel();
        if (model.getDataEntity().getDataEntityType().getProperties().get("billstatus") == null) {
            return false;
        }
        String closeCallBackActionId = this.getView().getFormShowParameter().getCustomParam("closeCallBackActionId");
        if (closeCallBackActionId != null && !closeCallBackActionId.isEmpty() || "closeCallbackSourceData".equals(closeCallBackActionId)) {
            return false;
        }
        String adjustJson = (String) model.getValue("adjustjson_tag");
        return adjustJson != null && !StringUtils.isBlank(adjustJson);
    }

    /**
     * Returns a layout with a valid column inserted just before the last (id) column, or null when
     * validIndex shows one exists. Example: 10 columns with id at 9 become 11, columns 0 to 8
     * unchanged, valid at 9 and id at 10.
     */
    private String[][] addMissingValidColumn(int validIndex, String[][] columns) {
        if (validIndex == -1) {
            // 增加状态列
            int orgColumnLength = columns.length;
            String[][] newColums = new String[orgColumnLength + 1][];
            validIndex = orgColumnLength - 1;
            System.arraycopy(columns, 0, newColums, 0, validIndex);
            newColums[validIndex] = new String[8];
            newColums[validIndex][0] = "3"; // type
            newColums[validIndex][1] = "valid"; // name
            newColums[validIndex][2] = ResManager.loadKDString("状态", "PADataAdjustFormPlugin_22", "fi-pa-formplugin", new Object[0]); // caption
            newColums[validIndex][4] = "false"; // canModify
            newColums[validIndex][5] = "false"; // mandatory
            newColums[validIndex][6] = "true"; // visible
            newColums[validIndex][7] = "false"; // autoCollect
            // The former last column, the id, is copied to the new end.
            System.arraycopy(columns, validIndex, newColums, orgColumnLength, 1);
            return newColums;
        }
        return null;
    }

    /**
     * Shows the valid column only for a bill in status A opened for editing; otherwise hides it
     * and writes that straight into adjustjson_tag, resetting the dirty flag. columns belongs to
     * the first DTO of the list, so the change is part of the serialized JSON.
     */
    private void validFieldShowControl(List<PADynamicEntryDTO> dynamicEntryDTOs, String[][] columns, int validIndex) {
        // 校验有效性
        IDataModel model = this.getModel();
        if (validIndex != -1) {// 按单据状态控制状态列的显示
            OperationStatus billStatus = this.getView().getFormShowParameter().getStatus();
            if ("A".equals(model.getValue("billstatus")) && OperationStatus.EDIT.equals(billStatus)) {
                columns[validIndex][6] = "true"; // visible
            } else {
                columns[validIndex][6] = "false"; // visible
                model.setValue("adjustjson_tag", JSON.toJSONString(dynamicEntryDTOs));
                model.setDataChanged(false);
            }
        }
    }

    /**
     * 展示调整数据前，校验源数据行是否仍然有效，并写回调整表JSON
     */
    private void adjustJsonValidCheck() {
        // Each source row costs one query against the model's data table, matching every column
        // except sequence, state, remark and valid; a hit refreshes the row's id and marks it
        // valid, a miss marks it invalid and paints its valid cell red. Added and adjusted rows
        // get a blank status.
        IDataModel model = this.getModel();
        // 过滤不需要执行的情况
        if (!executeAdjustJsonValidCheck()) {
            return;
        }
        String adjustJson = (String) model.getValue("adjustjson_tag");
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        });
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        String[][] columns = dynamicEntryDTO.getColumns();
        int validIndex = DataAdjustUtils.getValidFieldIndex(columns);
        // 校验状态 字段是否需要展示 并写入到json中
        validFieldShowControl(dynamicEntryDTOs, columns, validIndex);
        Object[][] columnDatas = dynamicEntryDTO.getData();
        if (columnDatas == null) {
            return;
        }

        // 排除字段
        String excludeFields = String.join(",", "remark", "valid", "adjustseq", "adjustdatastate");
        // Indexes come from the layout before any valid column is added, which matches the row
        // data as stored.
        List<Integer> excludeIndexs = IntStream.iterate(0, seed -> seed + 1).limit(columns.length).filter(seed -> excludeFields.contains(columns[seed][1])).boxed().collect(Collectors.toList());
        // 缺少状态列时补充状态列
        String[][] newColumn = addMissingValidColumn(validIndex, columns);
        // An old layout without a valid column gets one here; the rows are widened to match
        // further down.
        if (newColumn != null) {
            dynamicEntryDTO.setColumns(newColumn);
            // 重置状态列索引
            validIndex = DataAdjustUtils.getValidFieldIndex(newColumn);
        }
        // 校验数据有效性
        int idIndex = DataAdjustUtils.getIdFieldIndex(dynamicEntryDTO.getColumns());
        // The id index is read from the possibly widened layout, so it already counts the inserted
        // valid column.
        DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
        String entityNumber = PACommonConstans.buildEntityName(anaModel.getString("tablenumber"));
        // 源数据查询的公共过滤条件
        QFilter commonQfilter = new QFilter("collectstatus", "=", 1)
                .and("situationtype", "=", 0)
                .and("del", "!=", 1);
        int oriColumnDatasLength = columnDatas.length;
        Set<Integer> unvalidIndexs = new HashSet<>(oriColumnDatasLength);
        // 键值 索引 - 源数据行iD
        Map<Integer, Long> validRowIds = new HashMap<>(oriColumnDatasLength);
        // 仅校验源数据行
        List<Integer> sourceDataRow = DataAdjustUtils.getSourceDataRow(dynamicEntryDTO.getDataStyle());
        for (int i = 0; i < oriColumnDatasLength; i++) {
            Object[] columnData = columnDatas[i];
            // 新增编辑行不需要校验有效性
            if (!sourceDataRow.contains(i)) {
                continue;
            }
            // copy() keeps the common filter unchanged across rows; each row adds an equality
            // condition per included column, the id column among them.
            QFilter rowFilter = commonQfilter.copy();
            for (int j = 0; j < columnData.length; j++) {
                if (!excludeIndexs.contains(j)) {
                    rowFilter.and(new QFilter(columns[j][1], "=", columnData[j]));
                }
            }
            // 判断该行源数据是否存在
            DynamicObject validData = DataAdjustUtils.isValidRowData(entityNumber, new QFilter[]{rowFilter});
            // A missing row marks the index invalid; a found row keeps its id for the rewrite
            // below.
            if (validData == null) {
                unvalidIndexs.add(i);
            } else {
                validRowIds.put(i, validData.getLong("id"));
            }
        }
        // Rows narrower than the layout were stored before the valid column existed. Each is
        // rebuilt one cell wider: cells before validIndex kept, the status at validIndex, later
        // cells shifted right by one, and the id slot taking the found id when there is one.
        // Example: a 10-cell row with validIndex 9 becomes 11 cells, old cell 9 moving to 10.
        if (columnDatas[0].length != dynamicEntryDTO.getColumns().length) {
            // 数据缺少状态列时，插入状态列数据
            Object[][] newColumnDatas = new Object[oriColumnDatasLength][];
            for (int i = 0; i < oriColumnDatasLength; i++) {
                Object[] columnData = columnDatas[i];
                Object[] newColumnData = new Object[columnData.length + 1];
                for (int j = 0; j < newColumnData.length; j++) {
                    if (j == validIndex) {
                        if (validRowIds.containsKey(i)) {
                            newColumnData[validIndex] = ResManager.loadKDString("有效", "PADataAdjustFormPlugin_24", "fi-pa-formplugin", new Object[0]);
                            newColumnData[idIndex] = validRowIds.get(i);
                        } else if (unvalidIndexs.contains(i)) {
                            newColumnData[validIndex] = ResManager.loadKDString("失效", "PADataAdjustFormPlugin_25", "fi-pa-formplugin", new Object[0]);
                        } else {
                            newColumnData[validIndex] = " ";
                        }
                    } else if (j < validIndex) {
                        newColumnData[j] = columnData[j];
                    } else if (j != idIndex || !validRowIds.containsKey(i)) {
                        // The id slot is skipped when a found id was already placed there while
                        // handling validIndex.
                        newColumnData[j] = columnData[j - 1];
                    }
                }
                newColumnDatas[i] = newColumnData;
            }
            dynamicEntryDTO.setData(newColumnDatas);
        } else {
            // Rows already have the status slot, so it is rewritten in place: valid with a
            // refreshed id, invalid, or a blank for rows that are not source rows.
            Object[][] data = dynamicEntryDTO.getData();
            sourceDataRow = DataAdjustUtils.getSourceDataRow(dynamicEntryDTO.getDataStyle());
            for (int i = 0; i < data.length; i++) {
                Object[] rowData = data[i];
                String validStr = " ";
                if (sourceDataRow.contains(i)) {
                    if (validRowIds.containsKey(i)) {
                        validStr = ResManager.loadKDString("有效", "PADataAdjustFormPlugin_24", "fi-pa-formplugin", new Object[0]);
                        rowData[idIndex] = validRowIds.get(i);
                    }
                    if (unvalidIndexs.contains(i)) {
                        validStr = ResManager.loadKDString("失效", "PADataAdjustFormPlugin_25", "fi-pa-formplugin", new Object[0]);
                    }
                }
                rowData[validIndex] = validStr;
            }
        }
        Map<String, String> dataStyle = dynamicEntryDTO.getDataStyle();
        //向dataStyle中放入失效的
        setValidDataStyle(dataStyle, unvalidIndexs, "red");

        // Written back before showDataAdjustShow reads the field for the embedded page.
        model.setValue("adjustjson_tag", JSON.toJSONString(dynamicEntryDTOs));
    }
    //向dataStyle中放入某种颜色的
    private void setValidDataStyle(Map<String, String> dataStyle, Collection collection, String color) {
        // Adds a "valid,index" entry in the given colour for each index; a null or empty
        // collection leaves the styles as they are.
        if (collection == null || collection.isEmpty())
            return;
        collection.forEach(index -> dataStyle.put("valid," + index, color));
    }

    /**
     * Guards save, submit and unaudit. A newer analysis model version cancels any of them. Save
     * and submit then require rows, reject rows whose detail data was deleted since selection,
     * reject source rows without an adjusted child, and on a first submit ask when another bill
     * for the same system, model, org and period is still pending.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 校验分析模型是否有新版本
        if("save".equals(operateKey) || "submit".equals(operateKey) || "unaudit".equals(operateKey)){
            DynamicObject analysisModel = (DynamicObject)model.getValue("analysismodel");
            if(analysisModel!=null){
                String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(analysisModel.getLong("id"));
                if(StringUtils.isNotEmpty(modelNewVersionMsg)){
                    view.showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                    return;
                }
            }
        }
        switch (operateKey) {
            case "save":
            case "submit":
                String adjustJson = (String) model.getValue("adjustjson_tag");
                List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
                });
                PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
                Object[][] data = dynamicEntryDTO.getData();
                // A table without rows, as after every row was deleted, cannot be saved or
                // submitted.
                if(data == null){
                    view.showTipNotification(ResManager.loadKDString("调整表不能为空。", "PADataAdjustFormPlugin_17", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 调整状态为2或4时，所有行都收集源数据行id
                String adjustStatus = (String) model.getValue("adjuststatus");
                boolean expectedStatus = "2".equals(adjustStatus) || "4".equals(adjustStatus);
                // 源数据行id与序号的对应关系，用于校验明细数据是否已删除
                Map<Long, String> rowDataIdAndSeq = new HashMap<>(data.length);
                Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
                Map<Integer, Integer> supSonMap = dynamicEntryDTO.getSupSonMap();
                // Values of the child map are parent indexes; a row found among them has at least
                // one adjusted child.
                Collection<Integer> supIdxCol = supSonMap == null ? Collections.emptyList() : supSonMap.values();
                // 未调整过的调整前行序号
                List<String> errorSeqList = new ArrayList<>(8);
                String currentRowSeq = null;
                for (int i = 0; i < data.length; i++) {
                    String seq = (String) data[i][0];
                    boolean seqEmpty = StringUtils.isEmpty(seq);
                    // 子数据行没有序号，沿用上级行序号
                    if (!seqEmpty) {
                        currentRowSeq = seq;
                    }
                    String adjustColor = dataStyleMap.get("adjustdatastate," + i);
                    if (expectedStatus || "gray".equals(adjustColor)) {
                        // The id is read from the last cell as text; only texts longer than one
                        // character are parsed.
                        String idStrValue = String.valueOf(data[i][data[i].length - 1]);
                        if (idStrValue != null && idStrValue.length() > 1) {
                            rowDataIdAndSeq.put(Long.parseLong(idStrValue), currentRowSeq);
                        }
                    }
                    // 调整前行没有调整后数据
                    if (!supIdxCol.contains(i) && !seqEmpty && "gray".equals(adjustColor)) {
                        // A numbered gray row that is no row's parent in the child map has not
                        // been adjusted, and its sequence is reported.
                        errorSeqList.add(seq);
                    }
                }
                // 校验明细数据是否已删除
                String detailRowIndexIfDelete = getDetailRowIndexIfDelete(data, rowDataIdAndSeq);
                // Deleted details are checked before unadjusted rows, so only the first failing
                // check is shown.
                if (StringUtils.isNotEmpty(detailRowIndexIfDelete)) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("序号 %s 行的数据在分析模型的导入数据列表中已删除，请删除此数据后重新保存或提交。", "PADataAdjustFormPlugin_18", "fi-pa-formplugin", new Object[0]), detailRowIndexIfDelete));
                    args.setCancel(true);
                    return;
                }
                if (!errorSeqList.isEmpty()) {
                    view.showTipNotification(String.format(ResManager.loadKDString("序号 %s 行的数据还未调整过。", "PADataAdjustFormPlugin_19", "fi-pa-formplugin", new Object[0]), String.join("、", errorSeqList)));
                    args.setCancel(true);
                    return;
                }

                String submitMark = view.getPageCache().get("pageCacheSubmitMark");
                // 提交时校验是否已有在途或已审核但未调整的调整单
                if ("submit".equals(operateKey)) {
                    // 仅仅在首次提交校验
                    if (StringUtils.isEmpty(submitMark)) {
                        // A pending bill is one in status B, C or E with adjust status "1" for the
                        // same system, model, creating org and period; this bill is excluded once
                        // it has a non-zero id.
                        QFilter curFilter = new QFilter("analysissystem", "=", model.getValue("analysissystem_id"))
                                .and("analysismodel", "=", model.getValue("analysismodel_id"))
                                .and("createorg", "=", model.getValue("createorg_id"))
                                .and("period", "=", model.getValue("period_id"))
                                .and("billstatus", "in", new String[]{"B", "C", "E"}).and("adjuststatus", "=", "1");
                        Object id = model.getValue("id");
                        if (id != null && Long.parseLong(id.toString()) != 0) {
                            curFilter.and("id", "!=", id);
                        }
                        // Cancels this submit and asks; a Yes sets pageCacheSubmitMark and invokes
                        // submit again.
                        if (QueryServiceHelper.exists("pa_dataadjust", curFilter.toArray())) {
                            this.getView().showConfirm(ResManager.loadKDString("已经有在途或已审核但未调整实际数的调整单，是否继续？", "PADataAdjustFormPlugin_20", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackSubmit", this));
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        // The mark is removed after one use, so the next submit asks again.
                        view.getPageCache().remove("pageCacheSubmitMark");
                    }
                }
                break;
        }
    }

    /**
     * Requires an analysis model whose data table has been generated, shown by a non-empty
     * tablenumber, and tells the user which of the two is missing.
     */
    private boolean checkAnaModel(IDataModel model, IFormView view) {
        Object anaModel = model.getValue("analysismodel");
        if (anaModel == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PADataAdjustFormPlugin_1", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        DynamicObject anaModelObj = (DynamicObject) anaModel;
        if (StringUtils.isEmpty(anaModelObj.getString("tablenumber"))) {
            view.showTipNotification(ResManager.loadKDString("所选模型还未生成数据表，请先去分析模型中生成数据表。", "PADataAdjustFormPlugin_21", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns ids of before-adjustment rows already in the table, so the selection dialog does not
     * offer them again. A row counts when it has a sequence, is gray in the state style and is not
     * marked invalid; its id comes from the last cell as a Long or parsed from text.
     */
    private Set<Long> getSelectedId(IDataModel model) {
        // 获取列模型数据
        String adjustJson = (String) model.getValue("adjustjson_tag");
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        });
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        Object[][] data = dynamicEntryDTO.getData();
        if (data == null) {
            return Collections.emptySet();
        }
        int validFieldIndex = DataAdjustUtils.getValidFieldIndex(dynamicEntryDTO.getColumns());
        Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
        Set<Long> idSet = new HashSet<>(16);
        // 仅未失效的调整前行
        for (int i = 0; i < data.length; i++) {
            if (!StringUtils.isEmpty((String) data[i][0]) && !ResManager.loadKDString("失效", "PADataAdjustFormPlugin_25", "fi-pa-formplugin", new Object[0]).equals(data[i][validFieldIndex]) && "gray".equals(dataStyleMap.get("adjustdatastate," + i))) {
                Object id = data[i][data[i].length - 1];
                if (id instanceof Long) {
                    idSet.add((Long) id);
                }
                if (id instanceof String) {
                    idSet.add(Long.parseLong(id.toString()));
                }
            }
        }
        return idSet;
    }

    /**
     * After a successful unaudit, resets the adjust status of the affected bills.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("unaudit".equals(operateKey) && operationResult.isSuccess()) {
            unauditUpdate(afterDoOperationEventArgs);
        }
    }

    /**
     * Loads every bill that unaudit reported as successful, sets adjuststatus to "1" on each and
     * writes them back in one update; nothing is written when the list is empty. It is static and
     * uses only the event argument.
     */
    public static void unauditUpdate(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        MainEntityType dataAdjustType = EntityMetadataCache.getDataEntityType("pa_dataadjust");
        Map<Object, DynamicObject> dataAdjustMap = BusinessDataReader.loadFromCache(successPkIds.toArray(), dataAdjustType);
        Collection<DynamicObject> values = dataAdjustMap.values();
        DynamicObject[] dynamicObjects = new DynamicObject[values.size()];
        int index=0;
        for (DynamicObject value : values) {
            // 反审核时，调整状态全部重置为1
            value.set("adjuststatus","1");
            dynamicObjects[index]=value;
            index++;
        }
        if (dynamicObjects.length > 0) {
            BusinessDataWriter.update(dataAdjustType, dynamicObjects);
        }
    }

    /**
     * Merges the summary-to-detail map for newly added rows into the page cache. Cached summary
     * ids that appear again get their detail set replaced; new ids are added; when the query finds
     * no details the cache is left as it was. Example: cache {10:[1,2]} and fresh {10:[1,2,3],
     * 11:[4]} give {10:[1,2,3], 11:[4]}.
     */
    private void saveSummaryDetailToCache(Object[][] newAddSummaryData) {
        // 缓存中获取汇总明细关系
        Map<Long, Set<Long>> summaryDetailFromCache = getSummaryDetailFromCache();
        // 实时计算的汇总明细关系
        Map<Long, Set<Long>> summaryDetailRealTime = getSummaryDetailMappingRealTime(newAddSummaryData);
        if (summaryDetailRealTime != null) {
            if (summaryDetailFromCache != null) {
                // Once a cache exists, summary ids already in it are refreshed and ids that
                // appear for the first time are added.
                for (Map.Entry<Long, Set<Long>> entry : summaryDetailFromCache.entrySet()) {
                    Long summaryId = entry.getKey();
                    Set<Long> detailIdSetCache = entry.getValue();
                    Set<Long> detailIdSetRealTime = summaryDetailRealTime.get(summaryId);
                    if (detailIdSetCache != null && detailIdSetRealTime != null) {
                        detailIdSetCache.clear();
                        detailIdSetCache.addAll(detailIdSetRealTime);
                    }
                }
                // putIfAbsent adds only summaries not yet cached; those already present were
                // refreshed in the loop above.
                summaryDetailRealTime.forEach(summaryDetailFromCache::putIfAbsent);
                // 更新
                this.getPageCache().put(summaryDetailCache, JSON.toJSONString(summaryDetailFromCache));
            } else {
                // 添加
                this.getPageCache().put(summaryDetailCache, JSON.toJSONString(summaryDetailRealTime));
            }
        }
    }

    /**
     * Returns null when nothing has been cached yet in this page.
     */
    private Map<Long, Set<Long>> getSummaryDetailFromCache() {
        String summaryDetailCacheJson = this.getPageCache().get(summaryDetailCache);
        if (StringUtils.isNotEmpty(summaryDetailCacheJson)) {
            return JSON.parseObject(summaryDetailCacheJson, new TypeReference<Map<Long, Set<Long>>>() {
            });
        }
        return null;
    }

    /**
     * Takes the id in each row's last cell as a summary id and queries the model's detail table
     * for detail rows pointing at those ids, grouped by summary id. Null rows and ids of one
     * character or less are skipped; null is returned when there are no ids or no detail rows.
     */
    private Map<Long, Set<Long>> getSummaryDetailMappingRealTime(Object[][] summaryData) {
        Set<Long> summaryIdSet = new HashSet<>(summaryData.length);
        for (Object[] row : summaryData) {
            if (row == null) {
                continue;
            }
            String summaryIdStr = String.valueOf(row[row.length - 1]);
            if (summaryIdStr.length() > 1) {
                summaryIdSet.add(Long.parseLong(summaryIdStr));
            }
        }
        if (!summaryIdSet.isEmpty()) {
            DynamicObject analysisModelObj = (DynamicObject) this.getModel().getValue("analysismodel");
            String detailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModelObj.getString("tablenumber"));
            QFilter summaryIdFilter = new QFilter("summaryid", "in", summaryIdSet);
            DynamicObjectCollection detailDataCol = QueryServiceHelper.query(detailEntityNumber, "id,summaryid", summaryIdFilter.toArray());
            if (detailDataCol != null && !detailDataCol.isEmpty()) {
                // 去重
                Map<Long, Set<Long>> summaryDetailMapping = new HashMap<>(detailDataCol.size());
                for (DynamicObject detailData : detailDataCol) {
                    Long detailId = detailData.getLong("id");
                    Long summaryId = detailData.getLong("summaryid");
                    Set<Long> summaryDetailIdSet = summaryDetailMapping.get(summaryId);
                    // put stores the set when a summary id is first seen and stores the same set
                    // again on later hits.
                    if (summaryDetailIdSet == null) {
                        summaryDetailIdSet = new HashSet<>(1);
                    }
                    summaryDetailIdSet.add(detailId);
                    summaryDetailMapping.put(summaryId, summaryDetailIdSet);
                }
                return summaryDetailMapping;
            }
        }
        return null;
    }

    /**
     * Lists the sequences of rows whose detail rows changed since selection. Without a cache
     * nothing is compared and null comes back. A row is listed when its cached detail set is
     * missing from the fresh query or not wholly contained in it; ids with no cached set are not
     * checked. Example: cached {10:[1,2]}, fresh {10:[1]} and id 10 at sequence 3 give "3".
     */
    private String getDetailRowIndexIfDelete(Object[][] currentSummaryData, Map<Long, String> rowDataIdAndSeq) {
        Map<Long, Set<Long>> summaryDetailFromCache = getSummaryDetailFromCache();
        Map<Long, Set<Long>> summaryDetailMappingRealTime = getSummaryDetailMappingRealTime(currentSummaryData);
        if (summaryDetailFromCache != null) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Long, String> entry : rowDataIdAndSeq.entrySet()) {
                Long summaryId = entry.getKey();
                String summarySeq = entry.getValue();
                if (StringUtils.isNotEmpty(summarySeq)) {
                    Set<Long> detailIdSetFromCache = summaryDetailFromCache.get(summaryId);
                    if (detailIdSetFromCache != null) {
                        // 缓存关系不为空，实时关系为空，表明明细数据已全部删除
                        if (summaryDetailMappingRealTime == null) {
                            builder.append(',').append(summarySeq);
                            continue;
                        }
                        Set<Long> detailIdSetFromRealTime = summaryDetailMappingRealTime.get(summaryId);
                        if (detailIdSetFromRealTime == null || !detailIdSetFromRealTime.containsAll(detailIdSetFromCache)) {
                            builder.append(',').append(summarySeq);
                        }
                    }
                }
            }
            // Each entry is prefixed with a comma, so the first character is cut off; several ids
            // sharing one sequence each add it, so a sequence can repeat.
            return builder.length() > 0 ? builder.substring(1) : null;
        }
        return null;
    }
}
