/*
 * Builds and checks the value-condition filter grid for an analysis model, then hands the finished
 * condition back to the caller as JSON. After new data is created, it hides the expression tab
 * and, given a model id and a filter entity number, fills the grid's columns from the model's
 * fields. After binding, it restores any condition passed in as JSON. On the OK button the rows
 * are checked, compiled into a filter string and have their values fixed before return, while F7
 * lookups on a dimension field are narrowed by that dimension's group filter. Every handler
 * reaches the view through the owning paConditionEdit form.
 */
package kd.fi.pa.formplugin.verification;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;

/**
 * 取值条件衍生插件扩展
 *
 */
public  class  PaDerivationProxy extends IPaConditionEditProxy{

    /**
     * Shared logger for this class; none of its methods write to it.
     */
    private static final Log logger = LogFactory.getLog(PaDerivationProxy.class);
    // 文本属性维度需排除的比较类型
    private static final Set<String> excludeSet = new HashSet<>();


    static {
        // These ids are compared with CompareTypeDto.getId() in initFilterGrid; the set is filled
        // once when the class loads and is only read after that.
        excludeSet.add("21");
        excludeSet.add("36");
        excludeSet.add("19");
        excludeSet.add("65");
    }


    /**
     * Stores the owning edit form in the inherited field; every handler below reaches the view
     * through it, so it must not be null.
     */
    public PaDerivationProxy(PaConditionEdit paConditionEdit){
        this.paConditionEdit = paConditionEdit;
    }


    @Override
    public void afterCreateNewData(EventObject evt) {
        IFormView view = paConditionEdit.getView();
        //取值条件公式隐藏
        view.setVisible(false, new String[] { "tabpageap_expression" });
        Long analysisModelId = view.getFormShowParameter().getCustomParam("analysismodel");
        String entityNumber = view.getFormShowParameter().getCustomParam("customParamFilterForm");
        // A null or zero model id, or an empty filter entity number, ends here with the grid's
        // columns left unset, though the expression tab is already hidden.
        if ((analysisModelId == null) || (analysisModelId == 0L) || (StringUtils.isEmpty(entityNumber))) {
            return;
        }
        // 获取过滤表单
        FilterGrid filterGrid = view.getControl("ffiltergrid");
        // 初始化过滤表单字段
        initFilterGrid(filterGrid, analysisModelId, entityNumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = paConditionEdit.getView();
        // 从参数、填充条件（取值条件已有的数据）FilterCondition
        String conditionJson = view.getFormShowParameter().getCustomParam("customParamConditionJson");
        // A blank parameter means there is no earlier condition, so the grid keeps whatever
        // initFilterGrid set up.
        if (StringUtils.isNotEmpty(conditionJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            // A JSON string that deserializes to null also leaves the grid untouched.
            if (filterCondition == null) {
                return;
            }
            FilterGrid filterGrid = view.getControl("ffiltergrid");
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the "btnok" button is handled; clicks on any other control do nothing here.
        String key = ((Control)evt.getSource()).getKey();
        IFormView view = paConditionEdit.getView();
        if (StringUtils.equals("btnok", key)) {
            FilterGrid filterGrid = view.getControl("ffiltergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            // 验证filterCondition有效性
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            // With no rows the dialog stays open and shows an error, so an empty condition is
            // never returned.
            if ((filterRowList == null) || (filterRowList.isEmpty())) {
                view.showErrorNotification(ResManager.loadKDString("请填写有效的取值条件。", "PaDerivationProxy_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            String filterFormId = view.getFormShowParameter().getCustomParam("customParamFilterForm");
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterFormId);
            // The condition is compiled against the filter entity's metadata, with the view's user
            // service attached, and the resulting filter text is stored on the condition so the
            // parent receives both the rows and the compiled filter.
            FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
            filterBuilder.setUserService(view.getService(IUserService.class));
            filterBuilder.buildFilter(false);
            FilterObject filterObject = filterBuilder.getFilterObject();
            filterCondition.setFilter(filterObject.getFilter());

            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

            Map<String, FilterField> allFilterFields =  filterObject.getAllFilterFields();
            for(SimpleFilterRow row: filterRow){
                // Each row's field name is looked up in the builder's field map to reach the
                // field's property type and caption.
                FilterField filterField = allFilterFields.get(row.getFieldName());
                IDataEntityProperty fieldProp = filterField.getFieldProp();
                // An is-null or is-not-null row takes no value (none, or one empty): nothing to pad or check.
                String operator = FilterMetadata.get().getCompareType(row.getCompareType()).getOperator();
                if (row.getValue().isEmpty() || "isnull".equals(operator) || "notnull".equals(operator)) {
                    continue;
                }
                // The exact-class test means subclasses of DecimalProp or IntegerProp match
                // neither branch and pass unchanged.
                if(fieldProp.getClass() == DecimalProp.class){
                    // 小数类型补齐小数位
                    List<FilterValue> value = row.getValue();
                    // The empty check above guarantees at least one value; only the first value of
                    // the row is looked at.
                    FilterValue filterValue = value.get(0);
                    String valueText = String.valueOf(filterValue.getValue());
                    // Padding examples: "12" becomes "12.00", "12." becomes "12.00", and "12.5" is
                    // left as it is. Padding runs after buildFilter, so it alters the serialized
                    // row values but not the filter text already stored.
                    if(valueText.contains(".")){
                        if(valueText.endsWith(".")){
                            filterValue.setValue(valueText+"00");
                        }

                    }else{
                        filterValue.setValue(valueText+".00");
                    }

                }else if(fieldProp.getClass() == IntegerProp.class){
                    List<FilterValue> value = row.getValue();
                    FilterValue filterValue = value.get(0);
                    String valueText = String.valueOf(filterValue.getValue());
                    try {
                        // A value that fails the integer parse shows a tip prefixed with the field
                        // caption and returns before anything is sent to the parent, leaving the
                        // dialog open.
                        JavaTypeParseChecker.parseInt(valueText);
                    } catch (KDBizException kex) {
                        view.showTipNotification(String.format("%1$s：%2$s", filterField.getCaption(),
                                kex.getMessage()));
                        return;
                    }
                }
            }

            // Serializes the whole condition, rows and filter text together, then closes the
            // dialog.
            view.returnDataToParent(SerializationUtils.toJsonString(filterCondition));
            view.close();
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        IFormView view = paConditionEdit.getView();
        String fieldName = evt.getFieldName();
        Long analysisModelId = view.getFormShowParameter().getCustomParam("analysismodel");
        // The model is read from cache by the "analysismodel" id; without a model no extra filter
        // is added and the F7 list is left as it is.
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (modelDy == null) {
            return;
        }
        // The dimension number is the text before the first dot, so "dimA.name" gives "dimA"; a
        // name with no dot is used whole.
        String dimNumber = fieldName.split("\\.")[0];
        Long systemId = modelDy.getLong("analysis_system_id");
        QFilter numberFilter = new QFilter("number", "=", dimNumber);
        QFilter systemFilter = new QFilter("system", "=", systemId);
        // The dimension is matched by number within the model's analysis system, so the same
        // number in another system is not picked up.
        DynamicObject dimDy = BusinessDataServiceHelper.loadSingle("pa_dimension", new QFilter[] { numberFilter, systemFilter });
        if (dimDy == null) {
            return;
        }
        // 按维度分组过滤可选数据
        QFilter dimGroupFilter = PADimensionHelper.getDimGroupFilter(dimDy);
        // The helper may return null, in which case the F7 list is left unfiltered.
        if (dimGroupFilter != null) {
            evt.addCustomQFilter(dimGroupFilter);
        }

    }

    // 初始化过滤表单字段
    private void initFilterGrid(FilterGrid filterGrid, Long analysisModelId, String entityNumber) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        filterGrid.setMainEntityType(mainEntityType);
        filterGrid.setEntityNumber(entityNumber);
        List<Map<String, Object>> entityFilterColumnList = EntityTypeUtil.getInstance().createFilterColumns(mainEntityType, false);
        // The entity's generated filter columns are indexed by "fieldName" so model fields can
        // pick them up by name; Collectors.toMap throws IllegalStateException if two columns share
        // a field name.
        Map<String, Map<String, Object>> entityFilterColumnMap = entityFilterColumnList.stream()
                .collect(Collectors.toMap(map -> (String) map.get("fieldName"), map -> map));
        // 分析模型
        Set<String> fieldSet = new LinkedHashSet<>();
        // 分析模型字段
        Set<String> modelFieldSet = PAAnalysisModelHelper.getModelFieldSet(analysisModelId);
        // 日期维度
        Set<String> dateFieldSet = PAAnalysisModelHelper.getSpecialDimNumberSet(analysisModelId, DimensionTypeEnum.DATE);
        // Columns follow the order of the model's fields because fieldSet is a LinkedHashSet, and
        // each dotted field first adds its prefix plus ".id". Example: fields "org", "cust.name",
        // "cust.code" give org, cust.id, cust.name, cust.code, the second cust.id being dropped as
        // a duplicate.
        for (String modelField : modelFieldSet) {
            // 去掉日期维度
            if ((dateFieldSet != null && !dateFieldSet.isEmpty()) && (dateFieldSet.contains(modelField))) {
                continue;
            }
            // 文本维度处理
            if (modelField.contains(".")) {
                String[] parts = modelField.split("\\.");
                // Splitting a field made only of dots, such as ".", yields an empty array, so no
                // ".id" entry is added for it.
                if (parts.length > 0) {
                    fieldSet.add(parts[0] + ".id");
                }
            }
            fieldSet.add(modelField);
        }
        // 文本维度
        Set<String> textFieldSet = PAAnalysisModelHelper.getSpecialDimNumberSet(analysisModelId, DimensionTypeEnum.OTHER);
        // 属性维度
        List<Map<String, Object>> filterColumnList = new ArrayList<>();
        for (String field : fieldSet) {
            // The ".id" test runs first, so such a field always gets the hand-built id column and
            // never reaches the text-attribute branch.
            if (field.endsWith(".id")) {
                // 文本维度，is等于、<>
                Map<String, Object> idFilterColumnMap = createIdFilterColumnMap(mainEntityType, field);
                // A null map comes back only when the field has no usable prefix, and such a field
                // gets no column.
                if (idFilterColumnMap == null || idFilterColumnMap.isEmpty()) {
                    continue;
                }
                filterColumnList.add(idFilterColumnMap);
            } else if ((field.contains(".")) || ((textFieldSet != null) && (!textFieldSet.isEmpty()) && (textFieldSet.contains(field)))) {
                // 文本属性维度，is等于、<>、like、 is null是空 、is not null有数据
                Map<String, Object> filterColumnMap = entityFilterColumnMap.get(field);
                // Dotted fields and the model's OTHER-type dimensions use the generated column
                // with the excluded compare types removed; a field with no generated column is
                // skipped.
                if (filterColumnMap != null) {
                    List<CompareTypeDto> compareTypeDtoList = (List<CompareTypeDto>) filterColumnMap.get("compareTypes");
                    if (compareTypeDtoList != null) {
                        // removeIf changes the compareTypes list inside the generated column map
                        // itself, and that same map is the one added to the grid.
                        compareTypeDtoList.removeIf( dto -> {return excludeSet.contains(dto.getId());});
                    }
                    filterColumnList.add(filterColumnMap);
                }

            } else {
                // 基础字段，使用全部类型
                Map<String, Object> filterColumnMap = entityFilterColumnMap.get(field);
                if (filterColumnMap != null) {
                    filterColumnList.add(filterColumnMap);
                }
            }
        }
        // Replaces the grid's columns with only the model fields kept above, so entity fields
        // outside the model get no column.
        filterGrid.setFilterColumns(filterColumnList);

    }

    /**
     * Description:创建文本维度主键过滤字段
     */

    public Map<String, Object> createIdFilterColumnMap(MainEntityType mainEntityType, String field) {
        String[] parts = field.split("\\.");
        // Returns null only when the split yields no parts, as for ".", which initFilterGrid
        // treats as no column.
        if (parts.length <= 0){
            return null;
        }
        String propName = parts[0];
        DynamicProperty property = mainEntityType.getProperty(propName);
        List<CompareType> compareTypeDtoList = FilterMetadata.get().getCompareTypes("9");
        if(compareTypeDtoList != null){
            // removeIf filters the list returned by getCompareTypes in place, keeping only entries
            // whose id is "-1" or "-2".
            compareTypeDtoList.removeIf( dto -> {return !(StringUtils.equals("-1",dto.getId())
                                                            ||StringUtils.equals("-2",dto.getId()));});
        }
        // Uses the same "fieldName" and "compareTypes" keys that initFilterGrid reads from the
        // generated columns, with the entity name as "entryEntity".
        Map<String, Object> map = new HashMap<>();
        map.put("entryEntity", mainEntityType.getName());
        map.put("fieldName", field);
        map.put("compareGroupID", "9," );
        map.put("fieldCaption", property.getDisplayName().getLocaleValue());
        map.put("compareTypes", compareTypeDtoList);
        map.put("fieldType", "-5");
        map.put("type", "text");
        return map;
    }
}
