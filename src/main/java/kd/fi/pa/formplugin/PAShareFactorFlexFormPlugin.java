/*
 * Builds a popup grid whose columns are decided at run time by the parent form. There is a period
 * column when the parent's factor type equals the period code, one column per record in the
 * parent's dimension collection, and a final decimal value column. The same column list is built
 * three times and the three must stay in step: getEntityType adds data properties to a clone of
 * the entity type, initialize registers matching field controls through buildRunTimeFieldMeta, and
 * afterCreateNewData sends the client grid column definitions. afterBindData then copies each row
 * of the parent's share_factor_entry into show_entry, spreading its stored dimension JSON across
 * the columns whose keys equal the dimension numbers. Edits in the popup are flagged in the page
 * cache under entryChange, and beforeF7Select narrows base data pickers by the dimension's group.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 *
 * @ClassName PAShareFactorFlexFormPlugin
 * @description 分摊系数sdk弹窗底层插件
 */
public class PAShareFactorFlexFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Shared logger. Each private builder catches every exception and logs only its message here,
     * so a failure leaves the popup with whatever columns or rows were built before it.
     */
    private static final Log log = LogFactory.getLog(PAShareFactorFlexFormPlugin.class);

    /**
     * Localised caption of the period column, used by the entity property, the runtime control and
     * the client grid column so all three show the same header.
     */
    private final String periodName = ResManager.loadKDString("期间","PAShareFactorFlexFormPlugin_3","fi-pa-formplugin",new Object[0]);
    /**
     * Localised caption of the value column, shared the same way by the property, the control and
     * the grid column.
     */
    private final String valueName = ResManager.loadKDString("值","PAShareFactorFlexFormPlugin_4","fi-pa-formplugin",new Object[0]);

    @Override
    public void initialize() {
        // The runtime controls are registered after the base initialisation and read the parent
        // view's model, so the popup needs a parent form holding factortype, dimension and
        // analysis_model_id.
        super.initialize();
        // 初始化时构建显示列的动态属性
        this.initRunTimeColumnMeta();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the toolbar tbmain is listened to, so itemClick below sees only its item keys.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Grid columns are sent to the client once the new data exists; buildColumnUI returns
        // without sending anything if the parent model has no data loaded.
        this.buildColumnUI();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows are copied after binding so they land in the columns that getEntityType and
        // initRunTimeColumnMeta have already added.
        this.buildDataToShowEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field change in this form, whichever property, marks the popup as edited by storing
        // the string "true" under entryChange in the page cache.
        getPageCache().put("entryChange", Boolean.TRUE.toString());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // Copying, adding or deleting rows changes the entry, so these three item keys set the
        // same flag as propertyChanged; all other keys are ignored.
        switch (key) {
            case "copy":
            case "btn_add":
            case "btn_del":
                getPageCache().put("entryChange", Boolean.TRUE.toString());
                break;
            default:
                break;
        }
    }

    /**
     * 翻译系数数据
     */
    private void buildDataToShowEntry() {
        // The parent's share_factor_entry is the source of truth; this rebuilds show_entry from
        // it, giving one popup row per parent row.
        try {
            IDataModel model = getModel();
            IFormView view = this.getView();
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            OperationStatus status = parentView.getFormShowParameter().getStatus();
            // When the parent form is in view status, the control advconap is disabled so the grid
            // cannot be edited.
            if(OperationStatus.VIEW == status) {
                view.setEnable(Boolean.FALSE, "advconap");
            }
            String isPropertyChangeStr = this.getView().getFormShowParameter().getCustomParam("factorChildPropertyChange");
            boolean isPropertyChange = Boolean.parseBoolean(isPropertyChangeStr);
            // When the caller passes factorChildPropertyChange as true, the parent's factor rows
            // are deleted and the popup is left unfilled. A missing or any other value parses to
            // false, and the copy goes ahead.
            if (isPropertyChange) {
                // 属性变化时清空数据
                parentModel.deleteEntryData("share_factor_entry");
                return;
            }

            // 清空分录
            model.deleteEntryData("show_entry");
            // Clearing first keeps row indexes aligned, so the i-th created row is row i in both
            // entries. Between beginInit and endInit the writes count as initialisation of the
            // model rather than as edits.
            model.beginInit();

            // Example: a parent with three factor rows yields show_entry rows 0, 1 and 2, each
            // copied from the parent row with the same index. A parent with zero rows leaves the
            // grid empty.
            int sourceEntryRowCount = parentModel.getEntryRowCount("share_factor_entry");
            // 数据迁移到展示分录
            for (int i = 0; i < sourceEntryRowCount; i++) {
                model.createNewEntryRow("show_entry");
                // 金额不需要翻译
                model.setValue("value", parentModel.getValue("value", i), i);

                // 获取json维度信息
                String jsonTag = (String) parentModel.getValue("dimensionjson_tag", i);
                // 避免值为空导致反序列化失败
                if (!StringUtils.isEmpty(jsonTag)) {
                    // The JSON is read as a list of dimension DTOs, each with a dimension number
                    // and a value. Each number doubles as a column key, so an item with number
                    // dept sets the dept column of row i. A tag that fails to parse throws, and
                    // the catch below ends the whole copy.
                    List<ShareFactorDimensionDTO> factorDimensionDTOList = JSON.parseObject(jsonTag, new TypeReference<List<ShareFactorDimensionDTO>>() {
                    });
                    if (factorDimensionDTOList != null && !factorDimensionDTOList.isEmpty()) {
                        // 根据编码,设置分录值
                        for (ShareFactorDimensionDTO dto : factorDimensionDTOList) {
                            model.setValue(dto.getNumber(), dto.getValue(), i);
                        }
                    }

                }
            }
            model.endInit();
            // The client grid is refreshed once, after every row has been written.
            view.updateView("show_entry");
        } catch (Exception ex) {
            log.error(String.format("buildDataToShowEntry error : %s", ex.getMessage()));
        }
    }

    /**
     * 初始化显示属性
     */
    private void initRunTimeColumnMeta() {
        // Builds one runtime control per column, in the order period, dimensions, value, and
        // registers the list with the view. The keys used here must match the property names in
        // getEntityType and the dataIndex values in buildColumnUI.
        try {
            IFormView view = this.getView();
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();

            List<Control> controlList = new ArrayList<>(3);

            // 添加"期间"列，分析模型中期间的类型通过基础分析维度类型来配置。
            if (ShareFactorTypeEnum.PERIOD.getCode().equals(parentModel.getValue("factortype"))) {
                // The analysis model is loaded from cache to find which base data entity serves as
                // its period dimension; that entity becomes the F7 source of the period column.
                Long analysisModelId = (Long) parentModel.getValue("analysis_model_id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                // The period column has the literal key period and a fixed literal control id, not
                // an id taken from a dimension record.
                controlList.add(buildRunTimeFieldMeta(DimensionTypeEnum.DATABASE.getTypeString(), "period", this.periodName, periodEntity, "12345678912345", null));
            }

            // 添加维度列
            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            // Each dimension row holds its dimension record at index 1, read the same way in every
            // dimension loop of this class.
            for (DynamicObject obj : dimensionCol) {
                // 获取值类型
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                String dimensionType = (String) dimensionObj.get("dimensiontype");
                String name = dimensionObj.getString("name");
                // For DENUMS and OTHER dimensions getDimensionSourceNumber returns null, which
                // buildRunTimeFieldMeta does not use for those types. The dimension's id becomes
                // the control id and field id, which ties each column to its dimension record.
                String sourceEntity = this.getDimensionSourceNumber(DimensionTypeEnum.getEnum(dimensionType), dimensionObj);
                // 主键ID
                String pkId = dimensionObj.get("id").toString();
                // 枚举组装
                Map<String, String> enumMap = dimensionObj.getDynamicObjectCollection("entryentityenums")
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString("value"), dy->dy.getString("title")));
                // Collectors.toMap throws on two enum rows with the same value, or on a null
                // title. The catch below turns that into a log line, and no further columns are
                // registered.
                controlList.add(buildRunTimeFieldMeta(dimensionType, number, name, sourceEntity, pkId, enumMap));
            }

            // 添加"值"列
            controlList.add(buildRunTimeFieldMeta("decimal", "value", this.valueName, null, "12345678954321", null));
            // Reached only when every column was built without an exception; the whole list is
            // registered with the view in one call.
            view.createControlIndex(controlList);
        } catch (Exception ex) {
            log.error(String.format("initRunTimeColumnMeta error : %s", ex.getMessage()));
        }
    }

    /**
     * 构建动态列
     */
    private void buildColumnUI() {
        // Describes the client grid as a sequence column followed by the same period, dimension
        // and value columns as the other builders. All of it is sent to show_entry in one
        // createGridColumns call.
        try {
            IFormView view = this.getView();
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            // Without loaded parent data the factor type and dimensions are unknown, so no columns
            // are sent.
            if (!parentModel.isDataLoaded()) {
                return;
            }

            // rk and fseq map to themselves and travel in the same payload as the column list.
            Map<String, Object> entryEntityMap = new HashMap<>();
            // 查询分录编码
            entryEntityMap.put("rk", "rk");
            // 分录编码
            entryEntityMap.put("fseq", "fseq");
            List<Map<String, Object>> list = new ArrayList<>(4);

            // 构建第一列"#"
            list.add(this.genRKColumn());

            // 添加"期间"列，分析模型中期间的类型通过基础分析维度类型来配置。
            if (ShareFactorTypeEnum.PERIOD.getCode().equals(parentModel.getValue("factortype"))) {
                // The period column reuses the base data editor, and false keeps it out of the
                // footer sum.
                Map<String, Object> periodMap = genColumn("period", this.periodName, this.genF7Editor(), false);
                list.add(periodMap);
            }

            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            for (DynamicObject obj : dimensionCol) {
                // 获取值类型
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum((String) dimensionObj.get("dimensiontype"));
                String name = dimensionObj.getString("name");
                // 值列编辑
                Map<String, Object> editorMap;
                // Base data and assistant data dimensions get an F7 editor, enumerations a combo
                // editor and OTHER dimensions a text editor. Any other type throws inside the try,
                // so no column call reaches the client at all. If getEnum returns null, the switch
                // itself throws NullPointerException with the same result.
                switch (dimensionType) {
                    case ASSISTANTDATA:
                    case DATABASE:
                        editorMap = this.genF7Editor();
                        break;
                    case DENUMS:
                        editorMap = this.genEnumEditor();
                        break;
                    case OTHER:
                        editorMap = this.genTextEditor();
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFlexFormPlugin_2", "fi-pa-formplugin",
                                new Object[0]));
                }
                // 维度列不可求和
                Map<String, Object> columnMap = this.genColumn(number, name, editorMap, false);
                list.add(columnMap);
            }

            // 值列
            Map<String, Object> valueMap = this.genColumn("value", this.valueName, this.genDecimalEditor(), true);
            // Only the value column is summed, so the grid footer totals the factor values.
            list.add(valueMap);

            entryEntityMap.put("columns", list);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // preInvokeControlMethod queues createGridColumns on show_entry, with the whole map as
            // its single argument.
            clientViewProxy.preInvokeControlMethod("show_entry", "createGridColumns", new Object[]{entryEntityMap});
        } catch (Exception ex) {
            log.error(String.format("buildColumnUI error : %s", ex.getMessage()));
        }
    }

    /**
     * 构建第一列'#'
     */
    public Map<String, Object> genRKColumn() {
        // The row number column shows the seq field at a fixed width of 50 and cannot be filtered
        // or sorted.
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    /**
     * 构建动态列
     *
     * @param key        编码
     * @param name       名称
     * @param editor     编辑器
     * @param needSum 是否需要合计
     * @return 列信息
     */
    public Map<String, Object> genColumn(String key, String name, Map<String, Object> editor, boolean needSum) {
        // Every dynamic column is filterable, unsortable and 100px wide, with the caption as its
        // header and the given editor. The sum key is written only when needSum is true, so the
        // other columns carry no sum entry.
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("100px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        // 是否需要合计
        if (needSum) {
            map.put("sum", 1);
        }
        return map;
    }

    /**
     * F7
     */
    public Map<String, Object> genF7Editor() {
        // 编辑器
        Map<String, Object> editor = new HashMap<>();
        // Base data editor shared by the period column and base data dimension columns, with dsp
        // naming name and number as the displayed properties. Each call builds a new map, so no
        // two columns share one editor instance.
        editor.put("type", "basedata");
        editor.put("con", "()");
        editor.put("dsp", "name,number");
        editor.put("dst", 0);
        editor.put("ep", 0);
        editor.put("mi", Boolean.TRUE);
        editor.put("qan", Boolean.FALSE);
        return editor;
    }

    /**
     * enum下拉选框
     */
    public Map<String, Object> genEnumEditor() {
        // 编辑器
        Map<String, Object> editor = new HashMap<>();
        // The combo editor sends an empty option list st. The enumeration options for these
        // columns are set on the runtime ComboEdit and on the ComboProp elsewhere in this class.
        editor.put("type", "combo");
        editor.put("mi", Boolean.TRUE);
        editor.put("eb", Boolean.TRUE);
        editor.put("st", new ArrayList<>(4));
        editor.put("sd", Boolean.FALSE);
        editor.put("vas", "underline");
        return editor;
    }

    /**
     * 文本框
     */
    public Map<String, Object> genTextEditor() {
        // 编辑器
        Map<String, Object> editor = new HashMap<>();
        // Text editor used for OTHER dimensions, built fresh on each call.
        editor.put("type", "text");
        editor.put("mi", Boolean.TRUE);
        editor.put("eb", Boolean.TRUE);
        editor.put("isshowtooltip", Boolean.TRUE);
        return editor;
    }

    /**
     * decimal编辑框
     */
    public Map<String, Object> genDecimalEditor() {
        // 编辑器
        Map<String, Object> editor = new HashMap<>();
        // Number editor for the value column. It bounds input between min 0 and max 9999999999999,
        // and sends the bracket characters in minm and maxm with each bound.
        editor.put("type", "number");
        editor.put("max", 9999999999999L);
        editor.put("maxm", "]");
        editor.put("mi", Boolean.TRUE);
        editor.put("min", 0);
        editor.put("minm", "[");
        editor.put("nt", "D");
        editor.put("pc", 23);
        editor.put("roundMethod", 1);
        editor.put("sc",2);
        editor.put("vas", "underline");
        editor.put("zs", Boolean.TRUE);
        return editor;
    }

    /**
     * 构建运行时属性
     *
     * @param type         字段类型
     * @param columnNumber 列编码
     * @param columnName   列名称
     * @param sourceEntity F7类型时,F7来源实体
     * @param pkId         主键ID
     * @param enumMap      枚举值与标题的映射
     * @return 控件
     */
    private Control buildRunTimeFieldMeta(String type, String columnNumber, String columnName, String sourceEntity, String pkId, Map<String, String> enumMap) {
        // Each call re-reads the form and entity runtime metadata for this form's entity name and
        // appends a new field to that entity metadata. It then builds a matching control from an
        // EntryFieldAp and adds it to show_entry's items.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Container entryContainer = this.getControl("show_entry");

        MainEntityType mainType = model.getDataEntityType();
        String number = mainType.getName();
        Object pkValue = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(pkValue, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);

        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // decimal is checked before the dimension type lookup because it is the type string of the
        // value column, not a dimension type.
        if ("decimal".equals(type)) {
            DecimalField decimalField = new DecimalField();
            // Field ids are new short UUIDs on every call. The EntryFieldAp id and field id come
            // from pkId, so a dimension column keeps the same control id each time the popup
            // opens.
            decimalField.setId(Uuid8.generateShortUuid());
            decimalField.setKey(columnNumber);
            decimalField.setName(new LocaleString(columnName));
            decimalField.setMustInput(true);
            decimalField.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(decimalField);

            entryFieldAp.setId(pkId);
            entryFieldAp.setFieldId(pkId);
            entryFieldAp.setKey(columnNumber);
            entryFieldAp.setName(new LocaleString(columnName));
            entryFieldAp.setField(decimalField);
            entryFieldAp.setWidth(new LocaleString("100px"));
            // Summary 1 is set on both the field appearance and the control, in line with the
            // summed value column of the client grid.
            entryFieldAp.setSummary(1);

            DecimalEdit decimalEdit = (DecimalEdit) entryFieldAp.buildRuntimeControl();
            decimalEdit.setFieldKey(columnNumber);
            decimalEdit.setModel(model);
            decimalEdit.setView(view);
            decimalEdit.setEntryKey("show_entry");
            decimalEdit.setSummary(1);
            entryContainer.getItems().add(decimalEdit);
            return decimalEdit;
        }
        // Any other type string is looked up as a dimension type; an unknown string or an
        // unhandled type falls through to return null.
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
        if (dimensionTypeEnum != null) {
            switch (dimensionTypeEnum) {
                case ASSISTANTDATA:
                case DATABASE: {
                    BasedataField basedataField = new BasedataField();
                    basedataField.setId(Uuid8.generateShortUuid());// 生成id
                    basedataField.setKey(columnNumber);
                    basedataField.setName(new LocaleString(columnName));
                    // sourceEntity decides which base data list the F7 opens: the analysis model's
                    // period entity for the period column, or the result of
                    // getDimensionSourceNumber for dimensions.
                    basedataField.setBaseEntityId(sourceEntity);
                    basedataField.setMustInput(true);
                    basedataField.setDisplayProp("name");
                    basedataField.setEntityMetadata(entityMeta);
                    entityMeta.getItems().add(basedataField);

                    entryFieldAp.setId(pkId);
                    entryFieldAp.setFieldId(pkId);
                    entryFieldAp.setKey(columnNumber);
                    entryFieldAp.setName(new LocaleString(columnName));
                    entryFieldAp.setField(basedataField);
                    entryFieldAp.setWidth(new LocaleString("100px"));
                    // Quick add is turned off, so the picker offers only existing records.
                    entryFieldAp.setQuickAddNew(false);

                    BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                    bsEdit.setFieldKey(columnNumber);
                    bsEdit.setModel(model);
                    bsEdit.setView(view);
                    bsEdit.setDisplayProp("name");
                    bsEdit.setEntryKey("show_entry");
                    // Registering this plugin as listener routes every F7 opening on the period
                    // column and on base data dimension columns into beforeF7Select.
                    bsEdit.addBeforeF7SelectListener(this);
                    entryContainer.getItems().add(bsEdit);
                    return bsEdit;
                }
                case DENUMS: {
                    ComboField comboField = new ComboField();
                    comboField.setId(Uuid8.generateShortUuid());
                    comboField.setKey(columnNumber);
                    comboField.setName(new LocaleString(columnName));
                    comboField.setMustInput(true);
                    comboField.setEntityMetadata(entityMeta);
                    entityMeta.getItems().add(comboField);

                    entryFieldAp.setId(pkId);
                    entryFieldAp.setFieldId(pkId);
                    entryFieldAp.setKey(columnNumber);
                    entryFieldAp.setName(new LocaleString(columnName));
                    entryFieldAp.setField(comboField);
                    entryFieldAp.setWidth(new LocaleString("100px"));

                    ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                    comboEdit.setFieldKey(columnNumber);
                    comboEdit.setModel(model);
                    comboEdit.setView(view);
                    comboEdit.setEntryKey("show_entry");
                    // enumMap must be non-null for DENUMS columns. Each entry becomes one option,
                    // with its key as the stored value and its title as the caption, in the map's
                    // iteration order.
                    List<ComboItem> comboItemList = enumMap.entrySet()
                            .stream()
                            .map(dy -> new ComboItem(new LocaleString(dy.getValue()), dy.getKey()))
                            .collect(Collectors.toList());
                    comboEdit.setComboItems(comboItemList);
                    entryContainer.getItems().add(comboEdit);
                    return comboEdit;
                }
                case OTHER: {
                    TextField textField = new TextField();
                    textField.setId(Uuid8.generateShortUuid());
                    textField.setKey(columnNumber);
                    textField.setName(new LocaleString(columnName));
                    textField.setMustInput(true);
                    textField.setEntityMetadata(entityMeta);
                    entityMeta.getItems().add(textField);

                    entryFieldAp.setId(pkId);
                    entryFieldAp.setFieldId(pkId);
                    entryFieldAp.setKey(columnNumber);
                    entryFieldAp.setName(new LocaleString(columnName));
                    entryFieldAp.setField(textField);
                    entryFieldAp.setWidth(new LocaleString("100px"));

                    TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                    textEdit.setFieldKey(columnNumber);
                    textEdit.setModel(model);
                    textEdit.setView(view);
                    textEdit.setEntryKey("show_entry");
                    entryContainer.getItems().add(textEdit);
                    return textEdit;
                }
                default:
                    break;
            }
        }
        // Reached for a type string that is neither decimal nor a handled dimension type.
        return null;
    }

    /**
     * Supplies the entity type behind the popup by cloning the original type and adding one
     * property per dynamic column to show_entry's row type. The order and keys are the same as in
     * the control and grid builders, and the parent view's model decides the list.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            IDataModel parentModel = this.getView().getParentView().getModel();
            MainEntityType originalEntityType = e.getOriginalEntityType();
            // Changes go into a clone, so the original entity type stays as it was; a null clone
            // returns without replacing the type.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            if (newEntityType == null) {
                return;
            }
            // Properties are added to the row type of show_entry, so each row gets one value slot
            // per column key.
            EntryProp entry = (EntryProp) newEntityType.getProperty("show_entry");
            DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

            // 添加"期间"列，分析模型中期间的类型通过基础分析维度类型来配置。
            if (ShareFactorTypeEnum.PERIOD.getCode().equals(parentModel.getValue("factortype"))) {
                // Factor type "0" is the only case with a period column; the period's base entity
                // comes from the analysis model's period dimension.
                Long analysisModelId = (Long) parentModel.getValue("analysis_model_id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());

                // The period is stored like a base data reference: period holds the record, and
                // period_id, a long, is its reference id property.
                BasedataProp periodProp = new BasedataProp();
                periodProp.setName("period");
                periodProp.setBaseEntityId(periodEntity);
                periodProp.setDisplayName(new LocaleString(this.periodName));
                periodProp.setComplexType(EntityMetadataCache.getDataEntityType(periodEntity));
                periodProp.setFeatures(FeatureOption.Copyable.getValue());
                LongProp periodIdProp = new LongProp();
                periodIdProp.setName("period_id");
                periodProp.setRefIdProp(periodIdProp);
                periodProp.setRefIdPropName(periodIdProp.getName());

                entryType.addProperty(periodProp);
                entryType.addProperty(periodIdProp);
                // The property index is rebuilt and the clone handed over at once. Later additions
                // change the same object, and each later setNewEntityType call passes that same
                // instance again.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }

            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            for (DynamicObject obj : dimensionCol) {
                // 获取值类型
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum((String) dimensionObj.get("dimensiontype"));
                String name = dimensionObj.getString("name");

                // 枚举组装
                Map<String, String> enumMap = dimensionObj.getDynamicObjectCollection("entryentityenums")
                        .stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy->dy.getString("title")));
                // Collectors.toMap here also throws on duplicate enum values, which ends the
                // method in the catch. If no setNewEntityType call has happened yet, the event
                // keeps the original type.
                String sourceEntity;
                switch (dimensionType) {
                    case ASSISTANTDATA:
                    case DATABASE:
                        sourceEntity = this.getDimensionSourceNumber(dimensionType, dimensionObj);
                        BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(number);
                        newBaseDataProperty.setBaseEntityId(sourceEntity);
                        newBaseDataProperty.setDisplayName(new LocaleString(name));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(sourceEntity));
                        newBaseDataProperty.setFeatures(FeatureOption.Copyable.getValue());
                        // The id property is a string or a long depending on the key type of the
                        // source entity, and is named after the dimension number. Example:
                        // dimension dept yields the properties dept and dept_id.
                        DynamicProperty pkProp = PADimensionModel.isStringPrimaryKeyType(sourceEntity) ? new VarcharProp() : new LongProp();
                        ((PKFieldProp) pkProp).setName(number + "_id");
                        newBaseDataProperty.setRefIdProp(pkProp);
                        newBaseDataProperty.setRefIdPropName(((PKFieldProp) pkProp).getName());

                        entryType.addProperty(newBaseDataProperty);
                        entryType.addProperty(pkProp);
                        break;
                    case DENUMS:
                        ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(number);
                        newComboProperty.setDisplayName(new LocaleString(name));
                        List<ValueMapItem> comboItems = enumMap.entrySet()
                                .stream()
                                .map(dy -> new ValueMapItem(null, dy.getKey(), new LocaleString(dy.getValue())))
                                .collect(Collectors.toList());
                        // Each enum row becomes a combo item with its value as the stored value
                        // and its title as the caption, matching the ComboEdit items built in
                        // buildRunTimeFieldMeta.
                        newComboProperty.setComboItems(comboItems);
                        newComboProperty.setFeatures(FeatureOption.Copyable.getValue());

                        entryType.addProperty(newComboProperty);
                        break;
                    case OTHER:
                        TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(number);
                        newTextProperty.setDisplayName(new LocaleString(name));
                        newTextProperty.setFeatures(FeatureOption.Copyable.getValue());

                        entryType.addProperty(newTextProperty);
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFlexFormPlugin_2", "fi-pa-formplugin",
                                new Object[0]));
                }
                // The index is rebuilt after each dimension, so the type handed over stays indexed
                // even if a later dimension throws.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }

            // The value property is added last, after all dimensions, matching the column order of
            // the other builders.
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName("value");
            decimalProp.setDisplayName(new LocaleString(this.valueName));
            decimalProp.setFeatures(FeatureOption.Copyable.getValue());

            entryType.addProperty(decimalProp);
            newEntityType.createPropIndexsNoCache();
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            log.error(String.format("getEntityType error : %s", ex.getMessage()));
        }
    }

    /**
     * 获取维度资源表
     *
     * @param dimensionType 维度类型
     * @param dimensionObj  维度对象
     */
    private String getDimensionSourceNumber(DimensionTypeEnum dimensionType, DynamicObject dimensionObj) {
        // All assistant data dimensions share one detail entity and are told apart by group in
        // beforeF7Select. Base data and period dimensions name their own source entity through
        // dimensionsource.number. Enumeration and OTHER dimensions get null.
        if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
            return "bos_assistantdata_detail";
        } else if ((DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.PERIOD == dimensionType)) {
            // 维度来源表
            return dimensionObj.getString("dimensionsource.number");
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every F7 opened from this grid is switched to multi-select.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //开启多选
        param.setMultiSelect(true);
        IFormView view = this.getView();
        IDataModel parentModel = view.getParentView().getModel();

        // 获取F7来源实体
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        // The field's base entity separates assistant data columns from other base data columns.
        String baseEntityId = prop.getBaseEntityId();

        ListFilterParameter listFilter = param.getListFilterParameter();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();

        // 获取F7字段与维度字段
        String key = source.getKey();
        // A group id of 0 means no group was found, and then no filter is set.
        Long groupId = 0L;

        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
        // For assistant data, the dimension whose number equals the column key supplies
        // assistantsource_id, and the list is filtered to that group. With no match or an id of 0,
        // the list opens unfiltered.
        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            for (DynamicObject obj : dimensionCol) {
                // 当前维度对象
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                if (key.equals(number)) {
                    groupId = (Long) dimensionObj.get("assistantsource_id");
                    break;
                }
            }
            if (groupId != 0L) {
                QFilter qFilter = new QFilter("group", "=", groupId);
                listFilter.setFilter(qFilter);
            }
            return;
        }
        // For other base data, the matching dimension filters on its own typefield by group_id,
        // but only when both are set. Finding a match always ends the method here, whether or not
        // a filter was set.
        for (DynamicObject obj : dimensionCol) {
            // 当前维度对象
            DynamicObject dimensionObj = (DynamicObject) obj.get(1);
            String number = dimensionObj.getString("number");
            if (key.equals(number)) {
                String typeField = dimensionObj.getString("typefield");
                groupId = (Long) dimensionObj.get("group_id");
                if (typeField != null && !typeField.isEmpty()) {
                    if(groupId != 0L) {
                        QFilter qFilter = new QFilter(typeField, "=", groupId);
                        listFilter.setFilter(qFilter);
                    }
                }
                return;
            }
        }

        // Reached only when no dimension number equals the column key, as with the period column;
        // the period filter then applies only to period factor types.
        String factorType = (String) parentModel.getValue("factortype");
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(factorType)) {
            // 获取期间
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(parentModel.getValue("analysis_model_id"), "pa_analysismodel");
            DynamicObjectCollection cols = analysisModel.getDynamicObjectCollection("dimension_entry");
            DynamicObject periodObj = cols
                    .stream()
                    .filter(dy -> DimensionNecessityEnum.PERIOD.getCode().equals(dy.getString("necessity_dim")))
                    .findFirst()
                    .orElse(null);
            // With no such row, no typefield, or a group id of 0, the period list opens
            // unfiltered.
            if(periodObj != null) {
                DynamicObject dimensionPeriod = periodObj.getDynamicObject("dimension");
                String periodTypeField = dimensionPeriod.getString("typefield");
                Long periodGroupId = (Long) dimensionPeriod.get("group_id");
                if (periodTypeField != null && !periodTypeField.isEmpty()) {
                    // 期间
                    if(periodGroupId != 0L) {
                        QFilter qFilter = new QFilter(periodTypeField, "=", periodGroupId);
                        listFilter.setFilter(qFilter);
                    }
                }
            }
            
        }
    }
}
