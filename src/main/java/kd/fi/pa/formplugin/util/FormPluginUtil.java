/*
 * Static helpers for analysis-model forms. They find a model's dimension by its necessity code in
 * the model's dimension_entry rows, then derive from that dimension the base-data entity number, a
 * base-data filter, a column list and the dimension type. Form-side helpers use these results to
 * fill a class-type combo, default the system and model fields, and switch period controls between
 * a date range and a start period. Most lookups start at getDimension. A null model, a null code
 * or an unmatched code therefore reaches callers as null, an empty string, a match-all filter or
 * NOTHING, depending on the method.
 */
package kd.fi.pa.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.EntityMetaHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

public class FormPluginUtil {
	
	/**
	 * Shared condition enable = "1". Every system and model query in processDefaultSysAndModel
	 * includes it, so only enabled records become defaults.
	 */
	private static final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
	
	
	/**
	 * 从分析模型对应的分析维度中，获取指定必要维度的维度
	 * @param anaModel 分析模型
	 * @param necessityDim 必要维度
	 * @return
	 */
    public static DynamicObject getDimension(DynamicObject anaModel, String necessityDim) {
    	if(anaModel == null || necessityDim == null) {
    		return null;
    	}else{
    		DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");
        	long dimId = 0l;
        	// Scans entries in order and keeps the first whose necessity_dim equals the code;
        	// later entries with the same code are ignored.
        	for (DynamicObject dyo : dimEntryCol) {
        		if (necessityDim.equals(dyo.getString("necessity_dim"))) {
        			dimId = dyo.getLong("dimension_id");
        			break;
        		}
        	}
        	// When no entry matches, dimId is still 0 and the cache lookup is made with id 0.
        	return BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension");
    	}
    }
    
    
    /**
	 * 根据分析模型和必要维度，获取指定必要维度的真正基础数据实体标识
	 * @param anaModel 分析模型
	 * @param necessityDim 必要维度
	 * @return
	 */
    public static String getBaseEntityId(DynamicObject anaModel, String necessityDim) {
    	if(anaModel == null || necessityDim == null) {
    		return null;
    	}else{
    		DynamicObject dimension = getDimension(anaModel, necessityDim);
        	if(dimension == null) {
        		return null;
        	}
        	DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        	
        	// PERIOD and DATABASE dimensions name their entity through the dimensionsource
        	// reference. Assistant-data dimensions map to the assistant-data detail entity. Any
        	// other type, such as DATE, yields an empty string rather than null, which
        	// setItemClassTypeEntityId treats as blank.
        	switch(dimType){
        	case PERIOD:
        	case DATABASE:
        		return dimension.getDynamicObject("dimensionsource").getString("number");
        	case ASSISTANTDATA://按辅助资料分组的，需要查辅助资料明细实体
        		return "bos_assistantdata_detail";
        	default:
        		return "";
        	}
    	}
    }
    
    /**
                 * 获取维度类型枚举
     * @param anaModel 分析模型
     * @param necessityDim 必要维度
     * @return
     */
    public static DimensionTypeEnum getDimensionTypeEnumByModelAndDim(DynamicObject anaModel, String necessityDim) {
        // A missing model, code or matching dimension gives NOTHING instead of null, so a switch
        // on the result, as in processDateDim, falls to its default branch.
        DynamicObject dimension=getDimension(anaModel, necessityDim);
        if(dimension == null) {
    		return DimensionTypeEnum.NOTHING;
    	}
        return DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
    }
    
    
    /**
	 * 根据维度，获取真正基础数据实体标识
	 * @param dimension 维度
	 * @return
	 */
    public static String getBaseEntityIdByDimension(DynamicObject dimension) {
    	if(dimension == null) {
    		return null;
    	}else{
        	DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        	// As in getBaseEntityId, PERIOD and DATABASE dimensions name their entity in
        	// dimensionsource; every other type falls through to the assistant-data detail entity.
        	return DimensionTypeEnum.DATABASE == dimType || DimensionTypeEnum.PERIOD == dimType ? dimension.getDynamicObject("dimensionsource").getString("number") 
        							: "bos_assistantdata_detail";//按辅助资料分组的，需要查辅助资料明细实体
    	}
    }
    
    
    /**
	 * 根据分析模型和必要维度，获取该维度基础资料的过滤条件
	 * @param anaModel 分析模型
	 * @param necessityDim 必要维度
	 * @return
	 */
    public static QFilter getBaseQFilter(DynamicObject anaModel, String necessityDim) {
    	// Starts from the always-true condition 1=1, which is returned whenever no narrower filter
    	// applies.
    	QFilter qFilter = QFilter.of("1=1");
    	
    	if(anaModel == null || necessityDim == null) {
    		return qFilter;
    	}else{
	    	DynamicObject dimension = getDimension(anaModel, necessityDim);
	    	if(dimension == null) {
	    		return qFilter;
	    	}
	    	DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
	    	// For a base-data dimension the filter is typefield = group_id. For example, typefield
	    	// "group" with group_id 100 gives group = 100. With no typefield the match-all filter
	    	// stays.
	    	if(DimensionTypeEnum.DATABASE == dimType) {
	    		String typeField = dimension.getString("typefield");
	    		Object groupId = dimension.get("group_id");
	    		if (StringUtils.isNotEmpty(typeField)) {
					qFilter = new QFilter(typeField, QCP.equals, groupId);
				}
	    	}else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
	    		// Assistant-data details are narrowed to the group given by the dimension's
	    		// assistantsource_id; other types such as PERIOD keep 1=1.
	    		Object groupId = dimension.get("assistantsource_id");
	    		qFilter = new QFilter("group", QCP.equals, groupId);
	    	}
	    	return qFilter;
    	}
    }
    
    /**
	 * 根据分析模型和必要维度，获取该维度基础资料的有效字段
	 * 即过滤掉不合适的字段，多语言字段等
	 * @param anaModel 分析模型
	 * @param necessityDim 必要维度
	 * @return
	 */
    @SuppressWarnings("unchecked")
	public static String getBaseEntityColumn(DynamicObject anaModel, String necessityDim) {
    	
    	if(anaModel == null) {
    		return null;
    	}else{
	    	String baseEntityId = FormPluginUtil.getBaseEntityId(anaModel, necessityDim);
	    	IDataEntityType dt = EntityMetadataCache.getDataEntityType(baseEntityId);
	    	List<Map<String,String>> columns = EntityMetaHelper.parseEntryEntityFields(dt, null, null);
	    	// Collects each parsed field's shownumber in parse order.
	    	List<String> columnList = new ArrayList<String>(columns.size());
			for (Map<String,String> map : columns) {
				columnList.add(map.get("shownumber"));
			}
			// id is appended last when the parsed fields lack it, so number and name become
			// "number,name,id". When id is already present it keeps its original position.
			if(!columnList.contains("id")) {
				columnList.add("id");
			}
	    	return String.join(",", columnList);
    	}
    }
    
    
    /**
	 * 从分析模型中计算得出该模型中类别维度包含的实体标识集合，并设置到类别维下拉选项中
	 * @param baseEntityIdSet
	 * @param anaModel
	 * @param necessityDim
	 * @param itemClassKey
	 * @param model
	 * @param view
	 */
    public static void setItemClassTypeEntityId(Set<String> baseEntityIdSet, DynamicObject anaModel, String necessityDim, String itemClassKey, IDataModel model, IFormView view) {
    	if(anaModel == null){
    		return;
    	}
    	
    	// A blank entity number, from no matching dimension or an unmapped type, leaves both the
    	// control and the set untouched.
    	String baseEntityId = FormPluginUtil.getBaseEntityId(anaModel, necessityDim);
    	if(StringUtils.isBlank(baseEntityId)) {
    		return;
    	}
    	// baseEntityIdSet belongs to the caller and accumulates across calls, so the combo offers
    	// every entity collected so far, not only this model's; repeated numbers collapse in the
    	// set.
    	baseEntityIdSet.add(baseEntityId);
    	//ItemClassTypeEdit控件itemtype属性加载分析模型对应的真正基础资料标识
    	ItemClassTypeEdit itemClassTypeEdit = view.getControl(itemClassKey);
    	ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp)itemClassTypeEdit.getProperty();
    	List<ComboItem> items = new ArrayList<>(baseEntityIdSet.size()+1);
    	// Each entity becomes one combo item whose id and value are its number and whose caption
    	// is its metadata display name; item order follows the set's iteration order.
    	for(String entityId : baseEntityIdSet) {
    		ComboItem comboItem = new ComboItem();
    		comboItem.setId(entityId);
    		comboItem.setValue(entityId);
    		comboItem.setCaption(EntityMetadataCache.getDataEntityType(entityId).getDisplayName());
    		items.add(comboItem);
    	}
    	itemClassTypeEdit.setComboItems(items);
    	// The item type and field value are set after the options are replaced, so the value
    	// written is the entity just resolved, which is among the new items.
    	itemClassTypeProp.setItemType(EntityMetadataCache.getDataEntityType(baseEntityId));
    	model.setValue(itemClassKey, baseEntityId);
    }
    
    
    /**
     * 给【分析体系】和【分析模型】字段设置默认值
     * @param model
     * @param view
     */
	public static void processDefaultSysAndModel(IDataModel model, IFormView view) {
		// Defaults come from the show parameter's custom params. Both ids are cast to String and
		// parsed as long, so they must arrive as numeric strings, or the cast or parse throws.
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Object anaSysId = customParams.get("customParamAnaSysId");
		Object anaModelId = customParams.get("customParamAnaModelId");
		if(anaSysId != null){//有指定【分析体系】
			model.setValue("analysissystem", anaSysId);
			if(anaModelId != null) {//有指定【分析模型】
				// The requested model is kept only if it belongs to the given system, is enabled
				// and passes the analysis-period filter; the query returns at most one id.
				DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
						new QFilter[] {new QFilter("analysis_system", QCP.equals, Long.parseLong((String)anaSysId))
						.and(enableFilter)
						.and("id", QCP.equals, Long.parseLong((String)anaModelId))
						.and(PARuleHelper.getAnalysisPeriodFilter())},
						"number",
						1);
				
				if(anaModel != null && !anaModel.isEmpty()) {
					model.setValue("analysismodel", Long.parseLong((String)anaModelId));
				}else {
					// Otherwise falls back to the system's first qualifying model ordered by
					// number, leaving the model field unset when none qualifies.
					anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
							new QFilter[] {new QFilter("analysis_system", QCP.equals, Long.parseLong((String)anaSysId))
							.and(enableFilter)
							.and(PARuleHelper.getAnalysisPeriodFilter())},
							"number",
							1);
					if(anaModel != null && !anaModel.isEmpty()) {
						model.setValue("analysismodel", anaModel.get(0).get("id"));
					}
				}
			}else{
				DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
						new QFilter[] {new QFilter("analysis_system", QCP.equals, Long.parseLong((String)anaSysId))
						.and(enableFilter)
						.and(PARuleHelper.getAnalysisPeriodFilter())},
						"number",
						1);
				if(anaModel != null && !anaModel.isEmpty()) {
					model.setValue("analysismodel", anaModel.get(0).get("id"));
				}
			}
		}else{
			// With no system passed, takes the first enabled system by number and that system's
			// first qualifying model by number. When no enabled system exists, both fields stay as
			// they were.
			DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id",enableFilter.toArray(),"number",1);
			if(anaSystem == null || anaSystem.isEmpty()){
				return;
			}else{
				DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
						new QFilter[] {new QFilter("analysis_system", QCP.equals, anaSystem.get(0).get("id"))
						.and(enableFilter)
						.and(PARuleHelper.getAnalysisPeriodFilter())},
						"number",
						1);
				
				model.setValue("analysissystem", anaSystem.get(0).get("id"));
				if(anaModel != null && !anaModel.isEmpty()) {
					model.setValue("analysismodel", anaModel.get(0).get("id"));
				}
				
			}
		}
		
	}

	
	/**
	 * Maps each entity number to its cached records keyed by id, loading one batch per entity.
	 * Entities whose id set is empty are left out of the result rather than mapped to an empty
	 * map.
	 */
	public static Map<String, Map<Object, DynamicObject>> getBaseEntityDataMap(Map<String, Set<Object>> periodIdMap) {
		Map<String, Map<Object, DynamicObject>> periodMap = new HashMap<>(periodIdMap.size());
		periodIdMap.forEach((k,v)-> {
			if(!v.isEmpty()) {//v为空的不拼SQL
				periodMap.put(k, BusinessDataServiceHelper.loadFromCache(v.toArray(), k));
			}
		});
		return periodMap;
	}

	public static boolean exists(String entityName, QFilter[] qFilters) {
		return QueryServiceHelper.exists(entityName, qFilters);
	}
    
    /**
                 * 根据模型系统维度，处理日期动态显示
     * @param plugin 插件对象
     * @param analysisModelObj 分析模型
     * @return 是否为日期类型
     */
	public static boolean processDateDim(AbstractFormPlugin plugin, DynamicObject analysisModelObj) {

		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		// The period necessity dimension's type decides the layout; with a null model or no period
		// dimension the type is NOTHING and the start-period branch applies.
		DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj,
				DimensionNecessityEnum.PERIOD.getCode());
		BasedataEdit startPeriodEdit = view.getControl("startperiod");
		FieldEdit dateRangeEdit = view.getControl("daterange");
		boolean isDateDim = false;
		switch (dimType) {
		case DATE:
			isDateDim = true;
			// Switching to a date dimension clears the start period, and the opposite switch
			// clears both range dates, so the hidden control keeps no stale value.
			model.setValue("startperiod", "");
			break;
		default:
			isDateDim = false;
			model.setValue("range_startdate", "");
			model.setValue("range_enddate", "");
			break;
		}
		// Exactly one of daterange and startperiod is visible and required after this call, and
		// the returned flag lets callers act on the same decision.
		view.setVisible(isDateDim, new String[] { "daterange" });
		view.setVisible(!isDateDim, new String[] { "startperiod" });
		dateRangeEdit.setMustInput(isDateDim);
		startPeriodEdit.setMustInput(!isDateDim);
		
		return isDateDim;

	}

    /**
     * 校验期间规则(单个)
     * @param analysisModelId
     * @param orgId
     * @param periodId
     * @return
     */
	public static boolean validatePeriodStatus(Long analysisModelId, Long orgId, Long periodId) {
		// Wraps the single org and period into one-element sets and reuses the batch check.
		return validatePeriodStatus(analysisModelId, Collections.singleton(orgId), Collections.singleton(periodId));
	}

	public static boolean validatePrePeriodStatus(long analysisModelId) {
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
		String entityId = getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode());
		List<String> entityArr = Arrays.asList(new String[] { "bd_period", "pa_analysisperiod" });
		// True only when the model's period dimension is backed by bd_period or pa_analysisperiod.
		// If the model loads as null or its dimension maps to nothing, the entity is null or
		// empty, which the list does not contain, so the result is false.
		return entityArr.contains(entityId);
	}
	
	/**
	 * 
	 * @Description 批量校验期间状态
	 * @param analysisModelId 分析模型id
	 * @param orgIds 组织id列表
	 * @param periodIds 期间id列表
	 * @return
	 * @returnType boolean
	 */
	public static boolean validatePeriodStatus(Long analysisModelId, Set<Long> orgIds, Set<Long> periodIds) {
		return PeriodServiceHelper.batchCheckPeriod(analysisModelId, orgIds, periodIds);
	}
	
	
}
