/*
 * Adds entry grid columns at runtime from a JSON custom parameter, "customEntryInfo", which is
 * parsed into a list of PADynamicEntryDTO, one per entry. Each DTO gives an entry key and column
 * rows laid out as [type, key, name, base entity id, must-input, enabled, visible,
 * filter-and-sort], plus optional row data, cell colours, tree parent links and combo options. The
 * work is spread over the form events: getEntityType adds data properties to a cloned entity type,
 * initialize builds field metadata and edit controls, afterCreateNewData sends column definitions
 * to the client grid, and afterBindData fills rows and colours. Every step re-reads the same
 * parameter, and every switch handles the same type codes ("1", "2", "3", "4", "6", "99") and
 * skips any other code. F7 selection on basedata columns is filtered by the dimension settings of
 * the analysis model held by the parent view.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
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
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * Description: 动态列表单插件
 */
public class PADynamicEntryFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by the catch blocks in buildColumnUI and getEntityType, which log the exception
     * message instead of rethrowing it.
     */
    private static final Log log = LogFactory.getLog(PADynamicEntryFormPlugin.class);
    /**
     * 辅助资料基础资料标识
     */
    private static final String DIMEN_DETAIL = "bos_assistantdata_detail";
    /**
     * 初始化动态实体列表控件的动态字段
     */
    @Override
    public void initialize() {
        // When no customEntryInfo parameter was passed, this does nothing and the form keeps only
        // its designed fields.
        initRunTimeColumnMeta();
    }

    /**
     * 渲染表头UI
     *
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any failure while building the columns is caught and logged inside buildColumnUI, so the
        // new-data event itself never fails because of it.
        buildColumnUI(getView());
    }

    /**
     * 初始化数据，展示在实体列表控件上
     *
     * @param e 参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows are written by column key, so this relies on getEntityType having already
        // registered those keys as entry properties.
        buildDataToShowEntry(getModel(), getView());
    }

    /**
     * 获取表头信息和数据
     * dynamicEntryDto.columns 表头信息，字段类型、字段key、字段名称、F7类型对应的基础资料id、字段必填与否、是否可编辑、表头是否可见、筛选排序
     * dynamicEntryDto.data 实体列表控件数据
     *
     * @param view 表单
     * @return 表头信息和数据
     */
    protected List<PADynamicEntryDTO> getEntryColumnAndData(IFormView view) {
        // The parameter is parsed again on every call, so each caller gets its own fresh list of
        // DTOs.
        String entryInfoJson = view.getFormShowParameter().getCustomParam("customEntryInfo");
        // A missing or empty parameter gives null, which every caller reads as "no dynamic
        // entries" and returns early.
        if (StringUtils.isEmpty(entryInfoJson)) {
            return null;
        }
        return JSON.parseObject(entryInfoJson, new TypeReference<List<PADynamicEntryDTO>>() {
        });
    }

    /**
     * 初始化分录动态字段，构建简单类型
     */
    private void initRunTimeColumnMeta() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        List<PADynamicEntryDTO> dynamicEntryDtoList = getEntryColumnAndData(view);
        if (dynamicEntryDtoList == null) {
            return;
        }
        MainEntityType mainType = model.getDataEntityType();
        // The runtime form metadata is found by the entity name, and the entity metadata is then
        // loaded through the form's entity id; each new field is appended to that entity
        // metadata's items.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        for (PADynamicEntryDTO dto : dynamicEntryDtoList) {
            String[][] columns = dto.getColumns();
            // Collects every control built for this entry, so they can all be indexed on the view
            // in one call after the loop.
            List<Control> controlList = new ArrayList<>(columns.length);
            // The entry named by the DTO must exist as a container on the form, since every new
            // edit is appended to its items.
            Container entryContainer = getControl(dto.getEntryKey());
            for (String[] column : columns) {
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                // column[0] picks the field kind. Example:
                // ["3","remark1","Note","","false","true","true","false"] gives an optional text
                // field keyed remark1 with a 255 limit, because the key starts with "remark".
                String type = column[0];
                switch (type) {
                    case "1":
                    case "2":
                        BasedataField basedataField = new BasedataField();
                        basedataField.setId(Uuid8.generateShortUuid());
                        basedataField.setKey(column[1]);
                        basedataField.setName(new LocaleString(column[2]));
                        // Type "2" ignores column[3] and always refers to assistant data details;
                        // type "1" uses the entity id given in column[3].
                        basedataField.setBaseEntityId("2".equals(type) ? DIMEN_DETAIL : column[3]);
                        // Boolean.parseBoolean yields true only for "true" in any letter case;
                        // anything else, null included, makes the field optional.
                        basedataField.setMustInput(Boolean.parseBoolean(column[4]));
                        // Shows the referenced record's name, which matches the "dsp" value sent
                        // in genF7Editor.
                        basedataField.setDisplayProp("name");
                        basedataField.setEntityMetadata(entityMeta);
                        entityMeta.getItems().add(basedataField);

                        entryFieldAp.setId(Uuid8.generateShortUuid());
                        entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                        entryFieldAp.setKey(column[1]);
                        entryFieldAp.setName(new LocaleString(column[2]));
                        entryFieldAp.setField(basedataField);
                        entryFieldAp.setWidth(new LocaleString("100px"));
                        entryFieldAp.setQuickAddNew(false);
                        // buildRuntimeControl turns the field appearance into a runtime edit; the
                        // cast fits because the appearance wraps a BasedataField.
                        BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                        bsEdit.setFieldKey(column[1]);
                        // Binding the edit to this model, view and entry key lets it read and
                        // write values per entry row.
                        bsEdit.setModel(model);
                        bsEdit.setView(view);
                        bsEdit.setEntryKey(dto.getEntryKey());
                        // Only basedata columns register this plugin, so beforeF7Select runs just
                        // for them and not for the text, date, combo or decimal columns.
                        bsEdit.addBeforeF7SelectListener(this);
                        entryContainer.getItems().add(bsEdit);

                        controlList.add(bsEdit);
                        break;
                    case "3":
                        TextField textField = new TextField();
                        textField.setId(Uuid8.generateShortUuid());
                        textField.setKey(column[1]);
                        textField.setName(new LocaleString(column[2]));
                        textField.setMustInput(Boolean.parseBoolean(column[4]));
                        textField.setEntityMetadata(entityMeta);
                        // The same "remark" prefix rule appears in genTextEditor, so the field
                        // limit and the client editor limit stay the same.
                        if (column[1].startsWith("remark")) {
                            textField.setMaxLength(255);
                        }
                        entityMeta.getItems().add(textField);

                        entryFieldAp.setId(Uuid8.generateShortUuid());
                        entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                        entryFieldAp.setKey(column[1]);
                        entryFieldAp.setName(new LocaleString(column[2]));
                        entryFieldAp.setField(textField);
                        entryFieldAp.setWidth(new LocaleString("100px"));
                        TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                        textEdit.setFieldKey(column[1]);
                        textEdit.setModel(model);
                        textEdit.setView(view);
                        textEdit.setEntryKey(dto.getEntryKey());
                        entryContainer.getItems().add(textEdit);

                        controlList.add(textEdit);
                        break;
                    case "4":
                        DateField dateField = new DateField();
                        dateField.setId(Uuid8.generateShortUuid());
                        dateField.setKey(column[1]);
                        dateField.setName(new LocaleString(column[2]));
                        dateField.setMustInput(Boolean.parseBoolean(column[4]));
                        dateField.setEntityMetadata(entityMeta);
                        entityMeta.getItems().add(dateField);

                        entryFieldAp.setId(Uuid8.generateShortUuid());
                        entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                        entryFieldAp.setKey(column[1]);
                        entryFieldAp.setName(new LocaleString(column[2]));
                        entryFieldAp.setField(dateField);
                        entryFieldAp.setWidth(new LocaleString("100px"));
                        DateEdit dateEdit = (DateEdit) entryFieldAp.buildRuntimeControl();
                        dateEdit.setFieldKey(column[1]);
                        dateEdit.setModel(model);
                        dateEdit.setView(view);
                        dateEdit.setEntryKey(dto.getEntryKey());
                        entryContainer.getItems().add(dateEdit);
                        controlList.add(dateEdit);
                        break;
                    case "6":
                        ComboField comboField = new ComboField();
                        comboField.setId(Uuid8.generateShortUuid());
                        comboField.setKey(column[1]);
                        comboField.setName(new LocaleString(column[2]));
                        comboField.setMustInput(Boolean.parseBoolean(column[4]));
                        comboField.setEntityMetadata(entityMeta);
                        entityMeta.getItems().add(comboField);

                        entryFieldAp.setId(Uuid8.generateShortUuid());
                        entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                        entryFieldAp.setKey(column[1]);
                        entryFieldAp.setName(new LocaleString(column[2]));
                        entryFieldAp.setField(comboField);
                        entryFieldAp.setWidth(new LocaleString("100px"));
                        ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                        comboEdit.setFieldKey(column[1]);
                        comboEdit.setModel(model);
                        comboEdit.setView(view);
                        comboEdit.setEntryKey(dto.getEntryKey());
                        // dimEnumMap maps a column key to an ordered value-to-caption map; a combo
                        // column with no entry there gets no items.
                        Map<String, LinkedHashMap<String, String>> dimEnumMap = dto.getDimEnumMap();
                        LinkedHashMap<String, String> enumMap;
                        if (dimEnumMap != null && (enumMap = dimEnumMap.get(column[1])) != null) {
                            // Each entry becomes one option in map order. For example,
                            // {"A":"Open","B":"Closed"} gives two options with values A and B and
                            // captions Open and Closed.
                            List<ComboItem> comboItems = enumMap.entrySet().stream().map(p -> new ComboItem(new LocaleString(p.getValue()), p.getKey())).collect(Collectors.toList());
                            comboEdit.setComboItems(comboItems);
                        }

                        entryContainer.getItems().add(comboEdit);
                        controlList.add(comboEdit);
                        break;
                    case "99":
                        DecimalField decimalField = new DecimalField();
                        decimalField.setId(Uuid8.generateShortUuid());
                        decimalField.setKey(column[1]);
                        decimalField.setName(new LocaleString(column[2]));
                        decimalField.setMustInput(Boolean.parseBoolean(column[4]));
                        decimalField.setEntityMetadata(entityMeta);
                        entityMeta.getItems().add(decimalField);

                        entryFieldAp.setId(Uuid8.generateShortUuid());
                        entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                        entryFieldAp.setKey(column[1]);
                        entryFieldAp.setName(new LocaleString(column[2]));
                        entryFieldAp.setField(decimalField);
                        entryFieldAp.setWidth(new LocaleString("100px"));
                        DecimalEdit decimalEdit = (DecimalEdit) entryFieldAp.buildRuntimeControl();
                        decimalEdit.setFieldKey(column[1]);
                        decimalEdit.setModel(model);
                        decimalEdit.setView(view);
                        decimalEdit.setEntryKey(dto.getEntryKey());
                        entryContainer.getItems().add(decimalEdit);
                        controlList.add(decimalEdit);
                        break;
                    // Unknown type codes get no field and no control here, and they are skipped
                    // the same way when columns and properties are built.
                    default:
                        break;
                }
            }
            // Registers the new edits in the view's control index once per entry, after every
            // column of that entry has been built.
            view.createControlIndex(controlList);
        }
    }

    /**
     * 构建表格列字段
     */
    private void buildColumnUI(IFormView view) {
        // Any exception is caught and only its message is logged; the form still opens, just
        // without the client columns.
        try {
            List<PADynamicEntryDTO> dynamicEntryDtoList = this.getEntryColumnAndData(view);
            if (dynamicEntryDtoList == null) {
                return;
            }
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            for (PADynamicEntryDTO dto : dynamicEntryDtoList) {
                // Payload for the client method: the two fixed "rk" and "fseq" entries plus the
                // "columns" list added below.
                Map<String, Object> entryEntityMap = new HashMap<>(4);
                entryEntityMap.put("rk", "rk");
                entryEntityMap.put("fseq", "fseq");

                String[][] columns = dto.getColumns();
                // Sized one above the column count because the row-number column always comes
                // first.
                List<Map<String, Object>> columnList = new ArrayList<>(columns.length + 1);
                // genRKColumn is added even when showSeq is false; in that case it is present but
                // hidden.
                columnList.add(genRKColumn(dto.isShowSeq()));
                for (String[] column : columns) {
                    String type = column[0];
                    switch (type) {
                        case "1":
                        case "2":
                            // Each column map joins the shared settings from genColumn with an
                            // editor map that depends on the type; types 1 and 2 both use the
                            // basedata editor.
                            columnList.add(genColumn(column, genF7Editor(column)));
                            break;
                        case "3":
                            columnList.add(genColumn(column, genTextEditor(column)));
                            break;
                        case "4":
                            columnList.add(genColumn(column, getDateEditor(column)));
                            break;
                        case "6":
                            columnList.add(genColumn(column, getComboEditor(column)));
                            break;
                        case "99":
                            columnList.add(genColumn(column, genDecimalEditor(column)));
                            break;
                        default:
                            break;
                    }
                }
                entryEntityMap.put("columns", columnList);
                // Queues the "createGridColumns" call on the client grid named by the entry key,
                // passing the whole payload as its single argument.
                clientViewProxy.preInvokeControlMethod(dto.getEntryKey(), "createGridColumns", new Object[]{entryEntityMap});

                for (String[] column : columns) {
                    // column[5] sets whether each dynamic column can be edited; the row index
                    // passed is -1.
                    view.setEnable(Boolean.parseBoolean(column[5]), -1, column[1]);
                }
            }
        } catch (Exception ex) {
            // Only ex.getMessage() is logged, so the stack trace is lost and a null message prints
            // as "null".
            log.error(String.format("PADynamicEntryFormPlugin.buildColumnUI error : %s", ex.getMessage()));
        }
    }

    /**
     * 构建行列数据再setValue
     */
    protected void buildDataToShowEntry(IDataModel model, IFormView view) {
        // Protected so subclasses can call it or override it; it re-reads the parameter rather
        // than using anything cached.
        List<PADynamicEntryDTO> dynamicEntryDtoList = getEntryColumnAndData(view);
        if (dynamicEntryDtoList == null) {
            return;
        }
        for (PADynamicEntryDTO dto : dynamicEntryDtoList) {
            Object[][] dataArr = dto.getData();
            // An entry with no data still gets its columns; only row filling and styling are
            // skipped.
            if (dataArr == null) {
                continue;
            }
            String[][] columns = dto.getColumns();
            String entryKey = dto.getEntryKey();
            Map<String, String> dataStyle = dto.getDataStyle();
            Map<Integer, Integer> supSonMap = dto.getSupSonMap();
            boolean isTreeEntry = dto.isTreeEntry();
            // Cell styles are gathered across all rows of one entry and applied in a single call
            // after the rows are filled.
            List<CellStyle> styleList = new ArrayList<>(8);
            for (int idx = 0; idx < dataArr.length; idx++) {
                Object[] data = dataArr[idx];
                // supSonMap maps a row's index in dataArr to its parent row's index. A mapped row
                // is inserted at the parent row, and all later writes address it by idx, so the
                // data must be ordered so that the inserted row ends up at idx.
                if (isTreeEntry && supSonMap != null && supSonMap.containsKey(idx)) {
                    Integer supIdx = supSonMap.get(idx);
                    model.insertEntryRow(entryKey, supIdx);
                    // The parent row's "id" value is cast to String and parsed, so it must be a
                    // numeric string. For example, "1024" sets pid to 1024 on row idx.
                    model.setValue("pid", Long.parseLong((String) model.getValue("id", supIdx)), idx);
                } else {
                    // An unmapped row, or any row of a non-tree entry, is appended at the end, so
                    // row numbers match idx only when the entry starts empty.
                    model.createNewEntryRow(entryKey);
                }

                // Values are matched to columns by position: data[i] goes to columns[i][1]. A row
                // may be shorter than the columns, but not longer.
                for (int i = 0; i < data.length; i++) {
                    model.setValue(columns[i][1], data[i], idx);
                    if (dataStyle != null) {
                        // Style keys have the form "<fieldKey>,<row>". For example, "amount,3"
                        // colours the amount cell in row 3, and a missing or empty value adds no
                        // style.
                        String color = dataStyle.get(columns[i][1] + ',' + idx);
                        if (!StringUtils.isEmpty(color)) {
                            CellStyle cellStyle = new CellStyle();
                            cellStyle.setRow(idx);
                            cellStyle.setForeColor(color);
                            cellStyle.setFieldKey(columns[i][1]);
                            styleList.add(cellStyle);
                        }
                    }
                }
            }
            if (isTreeEntry) {
                TreeEntryGrid treeGrid = getControl(entryKey);
                // Tree rows are shown expanded rather than collapsed; the gathered styles are then
                // applied to the tree grid.
                treeGrid.setCollapse(false);
                treeGrid.setCellStyle(styleList);
            } else {
                EntryGrid grid = getControl(entryKey);
                grid.setCellStyle(styleList);
            }
            // Pushes the filled rows and styles of this entry to the client.
            this.getView().updateView(entryKey);
        }
    }

    /**
     * 注册动态字段
     *
     * @param e 事件参数
     */

    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType oldMainType = e.getOriginalEntityType();
            // New properties are added to a clone, and only the clone is handed back through
            // setNewEntityType.
            MainEntityType newMainType = (MainEntityType) oldMainType.clone();
            if (newMainType == null) {
                return;
            }
            IFormView view = getView();
            registerDynamicProps(newMainType, view);
            // Rebuilds the property indexes after the additions, so the new properties can be
            // looked up by name.
            newMainType.createPropIndexsNoCache();
            e.setNewEntityType(newMainType);
        } catch (Exception ex) {
            // If anything throws, setNewEntityType is never called and the form keeps its original
            // entity type without dynamic columns.
            log.error(String.format("PADynamicEntryFormPlugin.getEntityType error : %s", ex.getMessage()));
        }
    }

    /**
     * 注册各个单据数据包动态字段的动态属性
     *
     * @param newMainType 新的主实体类型
     */
    private void registerDynamicProps(MainEntityType newMainType, IFormView view) {
        List<PADynamicEntryDTO> dynamicEntryDtoList = getEntryColumnAndData(view);
        if (dynamicEntryDtoList == null) {
            return;
        }
        for (PADynamicEntryDTO dto : dynamicEntryDtoList) {
            // The entry must exist in the designed entity, because the cast result is used
            // directly when properties are added.
            EntryType entryType = (EntryType) newMainType.getAllEntities().get(dto.getEntryKey());
            String[][] columns = dto.getColumns();
            for (String[] column : columns) {
                String type = column[0];
                switch (type) {
                    case "1":
                    case "2":
                        BasedataProp newProperty = new BasedataProp();
                        newProperty.setName(column[1]);
                        newProperty.setBaseEntityId("2".equals(type) ? DIMEN_DETAIL : column[3]);
                        newProperty.setDisplayName(new LocaleString(column[2]));
                        // Resolves to the same entity id as setBaseEntityId above: column[3] for
                        // type "1" and assistant data details for type "2".
                        String baseEntity = "1".equals(type) ? column[3] : DIMEN_DETAIL;
                        // The reference's complex type is the referenced entity's data type, taken
                        // from the metadata cache.
                        newProperty.setComplexType(EntityMetadataCache.getDataEntityType(baseEntity));
                        newProperty.setFeatures(FeatureOption.Copyable.getValue());

                        // The id-holding property follows the referenced entity's key type: a
                        // varchar for string keys, a long otherwise. Its name is the column key
                        // plus "_id", so "material" becomes "material_id".
                        PKFieldProp refIdProp = PADimensionModel.isStringPrimaryKeyType(baseEntity) ? new VarcharProp() : new LongProp();
                        refIdProp.setName(column[1] + "_id");
                        newProperty.setRefIdProp(refIdProp);
                        newProperty.setRefIdPropName(refIdProp.getName());
                        // Both the reference and its id property are added to the entry, and the
                        // reference is linked to the id property by name.
                        entryType.addProperty(newProperty);
                        entryType.addProperty(refIdProp);
                        break;
                    case "3":
                        TextProp textProp = new TextProp();
                        textProp.setName(column[1]);
                        textProp.setDisplayName(new LocaleString(column[2]));
                        // Marks the property copyable, as is done for every dynamic property type
                        // here.
                        textProp.setFeatures(FeatureOption.Copyable.getValue());
                        entryType.addProperty(textProp);
                        break;
                    case "4":
                        DateProp dateProp = new DateProp();
                        dateProp.setName(column[1]);
                        dateProp.setDisplayName(new LocaleString(column[2]));
                        dateProp.setFeatures(FeatureOption.Copyable.getValue());
                        entryType.addProperty(dateProp);
                        break;
                    case "6":
                        ComboProp comboProp = new ComboProp();
                        comboProp.setName(column[1]);
                        comboProp.setDisplayName(new LocaleString(column[2]));
                        comboProp.setFeatures(FeatureOption.Copyable.getValue());
                        entryType.addProperty(comboProp);
                        break;
                    case "99":
                        DecimalProp decimalProp = new DecimalProp();
                        decimalProp.setName(column[1]);
                        decimalProp.setDisplayName(new LocaleString(column[2]));
                        decimalProp.setFeatures(FeatureOption.Copyable.getValue());
                        entryType.addProperty(decimalProp);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 构建输入框编辑器
     */

    private Map<String, Object> genTextEditor(String[] column) {
        // Client settings for a text column; "mi" carries the same column[4] flag that
        // initRunTimeColumnMeta uses for mustInput.
        Map<String, Object> editor = new HashMap<>(4);
        editor.put("mi", Boolean.parseBoolean(column[4]));
        editor.put("type", "text");
        editor.put("showEditButton", Boolean.FALSE);
        editor.put("isshowtooltip", Boolean.TRUE);
        // Keeps the 255 limit in step with the TextField built for "remark" keys in
        // initRunTimeColumnMeta.
        if (column[1].startsWith("remark")) {
            editor.put("maxlength", 255);
        }
        return editor;
    }

    /**
     * 构建下拉框编辑器
     */

    private Map<String, Object> getComboEditor(String[] column) {
        // The client combo settings carry an empty list under "st"; they hold nothing taken from
        // dimEnumMap.
        Map<String, Object> editor = new HashMap<>();
        editor.put("mi", Boolean.parseBoolean(column[4]));
        editor.put("eb", Boolean.TRUE);
        editor.put("st", new ArrayList<>(4));
        editor.put("type", "combo");
        editor.put("sd", Boolean.FALSE);
        editor.put("vas", "underline");
        return editor;
    }

    /**
     * 构建日期编辑器
     */

    private Map<String, Object> getDateEditor(String[] column) {
        // Date editor settings: the column[4] flag, the type "date", and the same button and
        // tooltip flags as the text editor.
        Map<String, Object> editor = new HashMap<>(4);
        editor.put("mi", Boolean.parseBoolean(column[4]));
        editor.put("type", "date");
        editor.put("showEditButton", Boolean.FALSE);
        editor.put("isshowtooltip", Boolean.TRUE);
        return editor;
    }

    /**
     * 构建行号列对象
     *
     * @param showSeq 是否显示
     */

    private Map<String, Object> genRKColumn(boolean showSeq) {
        // The row-number column is bound to "seq", 50 wide, with filtering and sorting turned off,
        // and visible only when showSeq is true.
        Map<String, Object> map = new HashMap<>(8);
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", showSeq);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    /**
     * 构建列对象
     *
     * @param column 列参数
     * @param editor 编辑器对象
     */

    private Map<String, Object> genColumn(String[] column, Map<String, Object> editor) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("dataIndex", column[1]);
        // The single flag in column[7] turns both filtering and sorting on or off for the column.
        Boolean filterAndSort = Boolean.parseBoolean(column[7]);
        map.put("filter", filterAndSort);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", filterAndSort);
        map.put("w", new LocaleString("100px"));
        map.put("header", new LocaleString(column[2]));
        map.put("editor", editor);
        // column[6] controls whether the column header is visible; editing is set separately from
        // column[5] in buildColumnUI.
        map.put("visible", Boolean.parseBoolean(column[6]));
        return map;
    }

    /**
     * 构建F7查询框
     */

    private Map<String, Object> genF7Editor(String[] column) {
        // Sends "name" under "dsp", matching the setDisplayProp("name") used on the BasedataField.
        Map<String, Object> editor = new HashMap<>(8);
        editor.put("dsp", "name");
        editor.put("dst", 0);
        editor.put("ep", 0);
        editor.put("mi", Boolean.parseBoolean(column[4]));
        editor.put("type", "basedata");
        editor.put("qan", false);
        return editor;
    }

    /**
     * 构建数字框编辑器
     */

    private Map<String, Object> genDecimalEditor(String[] column) {
        Map<String, Object> editor = new HashMap<>(16);
        // The number editor allows values from -10000000000000 to 10000000000000, with 23 under
        // "pc" and 10 under "sc".
        editor.put("max", 10000000000000.0d);
        editor.put("maxm", "]");
        editor.put("mi", Boolean.parseBoolean(column[4]));
        editor.put("min", -10000000000000.0d);
        editor.put("minm", "[");
        editor.put("nt", "D");
        editor.put("pc", 23);
        editor.put("roundMethod", 1);
        editor.put("sc", 10);
        editor.put("type", "number");
        editor.put("vas", "underline");
        editor.put("zs", Boolean.TRUE);
        return editor;
    }

    /**
     * F7按维度分组过滤
     *
     * @param beforeF7SelectEvent 过滤事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Whatever the list settings were, only a single record can be picked.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        param.setMultiSelect(false);
        IFormView view = getView();
        // The analysis model id is read from the parent view's model, so this form must be shown
        // under a view whose model has "analysismodel_id".
        IDataModel parentModel = view.getParentView().getModel();
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        String baseEntityId = prop.getBaseEntityId();
        ListFilterParameter listFilter = param.getListFilterParameter();
        Long analysisModelId = (Long) parentModel.getValue("analysismodel_id");
        // The dimension rows of the loaded analysis model decide the filter for both kinds of
        // basedata column.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        DynamicObjectCollection dimensionCol = analysisModel.getDynamicObjectCollection("dimension_entry");
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        // The edit's key is the column key. It is matched against each dimension number either as
        // is or with a trailing "?", so the number D1 matches the keys "D1" and "D1?".
        String key = source.getKey();
        Long groupId = 0L;
        // For assistant data columns, the first matching dimension's assistantsource_id becomes
        // the group filter, and the method returns without reaching the other branch.
        if (DIMEN_DETAIL.equals(baseEntityId)) {
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = obj.getDynamicObject("dimension");
                String number = dimensionObj.getString("number");
                if (key.equals(number) || key.equals(number + "?")) {
                    groupId = (Long) dimensionObj.get("assistantsource_id");
                    break;
                }
            }
            // A groupId of 0 means no dimension matched, so the list is left unfiltered.
            if (groupId != 0) {
                listFilter.setFilter(new QFilter("group", "=", groupId));
            }
            return;
        }
        String typeField = "";
        // This loop has no break, so when several dimensions match the key, the last one's type
        // field and group id are used.
        for (DynamicObject obj : dimensionCol) {
            DynamicObject dimensionObj = obj.getDynamicObject("dimension");
            String number = dimensionObj.getString("number");
            if (!key.equals(number) && !key.equals(number + "?")) {
                continue;
            }
            typeField = dimensionObj.getString("typefield");
            groupId = (Long) dimensionObj.get("group_id");
        }
        // The filter is applied only when both a type field name and a non-zero group id were
        // found.
        if (StringUtils.isNotEmpty(typeField) && groupId != 0) {
            listFilter.setFilter(new QFilter(typeField, "=", groupId));
        }
    }
}
