/*
 * Drives a grid of receiving dimensions on a share-rule form: it narrows the dimension lookup,
 * opens a value picker suited to each dimension's type, and writes the chosen values back into the
 * current row. A click on the value control routes by dimension type to a list picker or a helper
 * view, and each picker's close callback returns through closedCallBack to callBackFormula or
 * PARuleHelper. Those write the row's value, text and tag fields, which the click handler later
 * reads to preselect earlier choices. Edits to the dimension, the value, the share factor or
 * "comboreceive" reset fields in the row. A share factor rebuilds the grid with one row per factor
 * dimension.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * Registers itself as the before-F7 listener of the dimension field, so the lookup filter is built
 * from the live grid and rule type.
 */
public class PAShareReceiveEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(PAShareReceiveEntryPlugin.class);


	/**
	 * Key of the clickable value control and also of the row field that holds the comma-joined
	 * value names.
	 */
	private static final String RECEIVE_DIM_VALUE = "receivedimvalue";
	/**
	 * Close-callback action id whose return data callBackFormula treats as plain text rather than
	 * selected list rows.
	 */
	private static final String RECEIVE_DIM_VALUE_CALL_BACK = "otherCallBack";
	private static final String RECEIVE_DIM_ENT = "receiveentryentity";
	private static final String RECEIVE_DIM = "receivedimension";
	private static final String SHARE_FACTOR = "sharefactor";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this click listener, click() never sees the value control and no picker opens.
		this.addClickListeners(RECEIVE_DIM_VALUE);
		// The cast assumes the dimension control is a base-data edit; the F7 hook below depends on
		// it.
		BasedataEdit receiveDimensionEdit = this.getView().getControl(RECEIVE_DIM);
		receiveDimensionEdit.addBeforeF7SelectListener(this);
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataModel model = this.getModel();
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

		// Only the receiving dimension lookup is filtered; any other F7 field opens unchanged.
		if (StringUtils.equals(RECEIVE_DIM, name)) {
			DynamicObjectCollection entryEntity = model.getEntryEntity(RECEIVE_DIM_ENT);
			// With no rows the method returns before either filter is added, so the lookup is then
			// unfiltered.
			if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
				return;
			}
			String ruleType = (String) model.getValue("receiverule");
			// Subject and fixed rules hide dimensions flagged as period; subject rules also hide
			// those flagged as account. For example, a model with period dimension P and account
			// dimension A gives "number not in [P, A]" for a subject rule and "number not in [P]"
			// for a fixed rule.
			if (ShareTypeEnum.SHARE_SUBJECT.getType().equals(ruleType) || ShareTypeEnum.SHARE_FIXED.getType().equals(ruleType)) {
				// The analysis model id is read from the custom parameters this form was opened
				// with; without it only the duplicate filter below applies.
				Long analysisModelId = this.getView().getFormShowParameter().getCustomParam("analysismodel");
				if (analysisModelId != null) {
					DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
					if (analysisModel != null) {
						DynamicObjectCollection col = analysisModel.getDynamicObjectCollection("dimension_entry");
						List<String> notSelectList = new ArrayList<>(2);
						for (DynamicObject entryObj : col) {
							DynamicObject dim = entryObj.getDynamicObject("dimension");
							if (dim != null) {
								String necessity = entryObj.getString("necessity_dim");
								if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
									notSelectList.add(dim.getString("number"));
								} else if (ShareTypeEnum.SHARE_SUBJECT.getType().equals(ruleType)) {
									if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
										notSelectList.add(dim.getString("number"));
									}
								}
							}
						}
						// The number filter is added only when at least one dimension was
						// collected.
						if (!notSelectList.isEmpty()) {
							qFilters.add(new QFilter("number", "not in", notSelectList));
						}
					}

				}
			}
			// Ids of dimensions already used in other rows are excluded, so the lookup does not
			// offer the same dimension twice. Rows with no dimension are skipped. The filter is
			// added even when the list is empty.
			List<Object> dims = new ArrayList<>();
			for (DynamicObject dynamicObject : entryEntity) {
				Object dim = dynamicObject.get(RECEIVE_DIM);
				if (Objects.isNull(dim) || StringUtils.isBlank(dim.toString())) {
					continue;
				}
				DynamicObject dimObj = (DynamicObject) dim;
				dims.add(dimObj.get("id"));
			}
			qFilters.add(new QFilter("id", "not in", dims));
		}
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IFormView view = this.getView();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (StringUtils.equals(key, RECEIVE_DIM_VALUE)) {
			// Works on the grid's current row, so a row must be focused when the value control is
			// clicked.
			int index = model.getEntryCurrentRowIndex(RECEIVE_DIM_ENT);
			DynamicObject entryEntity = model.getEntryEntity(RECEIVE_DIM_ENT, index);
			long receiveDimensionId = entryEntity.getLong("receivedimension_id");
			// An id of zero means the row has no dimension yet; a null load result below gets the
			// same tip.
			if (receiveDimensionId == 0L) {
				view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0",  "fi-pa-formplugin"));
				return;
			}
			DynamicObject clickDimension = PADimensionHelper.loadDimension(receiveDimensionId);
			if (Objects.isNull(clickDimension)) {
				view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0",  "fi-pa-formplugin"));
				return;
			}
			String dimensionType = clickDimension.getString("dimensiontype");
			DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
			logger.info(String.format("PAShareReceiveEntryPlugin DimensionType : %s, DimensionTypeEnum: %s", dimensionType, dimensionTypeEnum));
			// A type outside the enum opens nothing; the log line above records the raw value.
			if (dimensionTypeEnum == null) {
				return;
			}
			switch (dimensionTypeEnum) {
			case DATABASE: {
				// The source's primary key is used as an entity number: it names the list form to
				// open and the metadata checked for enable and status fields.
				DynamicObject dimensionsource = clickDimension.getDynamicObject("dimensionsource");
				if (Objects.isNull(dimensionsource)) {
					return;
				}
				Object pkValue = dimensionsource.getPkValue();
				if (Objects.isNull(pkValue)) {
					return;
				}
				Object[] selected = null;
				Object ids = entryEntity.get("receivedimid");

				// The tag field holds the JSON map of primary key to name written by
				// callBackFormula. Its keys become the preselected rows. The comma-joined
				// "receivedimid" is used only when the tag parses to null, as an empty tag does.
				HashMap map = JSON.parseObject(entryEntity.getString("receivedimensiontext_tag"), HashMap.class);
				if (map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
					selected = ids.toString().split(",");
				} else if (map != null) {
					selected = map.keySet().toArray();
				}

				String pkStr = pkValue.toString();
				// Either filter may be null. The two are combined with and when both exist, and
				// the list may open with a null filter when neither does.
				QFilter filter = getEnableStatusFilter(pkStr);
				QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(clickDimension);

				if (!Objects.isNull(dimensionTypeQFilter)) {
					if (Objects.isNull(filter)) {
						filter = dimensionTypeQFilter;
					} else {
						filter = filter.and(dimensionTypeQFilter);
					}
				}

				this.openListView(pkStr, selected, filter);
			}
			break;
			case ASSISTANTDATA: {

				// Assistant-data dimensions are restricted to the group whose number comes from
				// the assistant source.
				DynamicObject dimensionsource = (DynamicObject) clickDimension.get("assistantsource");
				Object number = dimensionsource.get("number");
				if (Objects.isNull(number)) {
					return;
				}

				Object[] selected = null;
				Object ids = entryEntity.get("receivedimid");
				// Same preselection rule as the database branch: tag keys first, then the
				// comma-split ids.
				HashMap map = JSON.parseObject(entryEntity.getString("receivedimensiontext_tag"), HashMap.class);
				if (map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
					selected = ids.toString().split(",");
				} else if (map != null) {
					selected = map.keySet().toArray();
				}
				// Assistant details always get enable = 1 and status = C, without the metadata
				// check used for database sources.
				QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
				this.openFuListView(number.toString(), selected, filter);
			}

			break;
			case OTHER: {
				// For free-form dimensions the tag holds newline-separated text. If the tag is
				// blank but the value is set, the text is rebuilt from the value, e.g. "a,b"
				// becomes "a\nb". A blank value sends empty text even when a tag exists.
				String dimensionValueTag = entryEntity.getString("receivedimensiontext_tag");
				String dimensionName = entryEntity.getString("receivedimension.name");
				String dimensionValue = entryEntity.getString("receivedimvalue");
				if (StringUtils.isNotBlank(dimensionValue)) {
					if (StringUtils.isBlank(dimensionValueTag)) {
						dimensionValueTag = dimensionValue.replace(",", "\n");
					}
				} else {
					dimensionValueTag = "";
				}
				PARuleHelper.openView(this, dimensionName, dimensionValueTag);
			}

			break;
			case DENUMS: {
				logger.info("PAShareReceiveEntryPlugin dimension is enum type");
				// The tag is a JSON map of key to name. Its keys, comma-joined in the map's key
				// order, are passed as the current selection, e.g. {"1":"x","2":"y"} gives "1,2".
				String text = entryEntity.getString("receivedimensiontext_tag");
				if (StringUtils.isNotBlank(text)) {
					Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
					}, new Feature[0]);
					text = String.join(",", map.keySet());
				}
				// The action id passed here matches the "receiverdimensioninfo" case in
				// closedCallBack, which hands the result back to PARuleHelper.
				PARuleHelper.openDimensionInfoView(this, text, clickDimension.getLong("id"), clickDimension.getString("name"),"receiverdimensioninfo", true);
			}
			break;
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
		case RECEIVE_DIM_VALUE: // 维度值
			dimensionValueChange(rowIndex,propValue);
			break;
		case RECEIVE_DIM: // 接收维度
			receivedimensionChangeReset(rowIndex,(DynamicObject) propValue);
			break;
		case SHARE_FACTOR: // 分摊因子
			shareByFactor();
			break;
		case "comboreceive":
			changeCondition(rowIndex, (String) propValue);
			break;
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object result = e.getReturnData();
		switch (actionId) {
		case "bosAssCallBack":
			callBackFormula(e, false);
			break;
		case RECEIVE_DIM_VALUE_CALL_BACK: // 维度值回调
			callBackFormula(e, true);
			break;
			case "receiverdimensioninfo":
				PARuleHelper.processDimensionInfoCloseBack(this, result, RECEIVE_DIM_ENT, "receivedimid", RECEIVE_DIM_VALUE, "receivedimensiontext");
				break;
		}
	}


	/**
	 * Builds an empty object of the given entity only to inspect its properties. It adds enable =
	 * 1 if an enable field exists and status = C if a status field exists, joined with and. It
	 * returns null when neither exists; an entity with only status gets just status = C.
	 */
	private QFilter getEnableStatusFilter(String pkValue) {
		QFilter qFilter = null;
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(pkValue);
		DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
		if (properties.containsKey("enable")) {
			qFilter = new QFilter("enable", "=", "1");
		}
		if (properties.containsKey("status")) {
			QFilter qFilterStatus = new QFilter("status", "=", "C");
			if (qFilter == null) {
				qFilter = qFilterStatus;
			}else {
				qFilter = qFilter.and(qFilterStatus);
			}
		}
		return qFilter;
	}


	/**
	 * The target is the grid row that is current when the picker closes, not the row that opened
	 * it. A null return, such as a cancel, leaves the row untouched.
	 */
	private void callBackFormula(ClosedCallBackEvent e, boolean isStr) {
		Object returnData = e.getReturnData();
		if (Objects.isNull(returnData)) {
			return;
		}
		int row = this.getModel().getEntryCurrentRowIndex(RECEIVE_DIM_ENT);
		String dimensionValue;
		String content;
		if (isStr) {
			// Text results keep the raw text as content and turn line breaks into commas for the
			// value, e.g. "a\nb" gives value "a,b".
			dimensionValue = returnData.toString().replace("\n", ",");
			content = returnData.toString();
		} else {
			// List results store the names comma-joined as the value and a JSON map of primary key
			// to name as content. A later click reads that map to preselect these rows.
			ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
			List<String> names = new ArrayList<>(data.size());
			Map<Object, String> map = new HashMap<>(data.size());
			for (ListSelectedRow datum :data) {
				map.put(datum.getPrimaryKeyValue(),datum.getName());
				names.add(datum.getName());
			}
			dimensionValue =  String.join(",", names);
			 content = SerializationUtils.toJsonString(map);
		}
		// The value is cut to 1024 characters and the text to 255, while the tag keeps the full
		// content. A 300-character JSON map puts its first 255 characters in the text and all 300
		// in the tag, so the tag stays parseable.
		getModel().setValue("receivedimvalue", dimensionValue.length() > 1024 ? dimensionValue.substring(0, 1024) : dimensionValue , row);
		getModel().setValue("receivedimensiontext", content.length() > 255 ? content.substring(0, 255) : content, row);
		getModel().setValue("receivedimensiontext_tag", content, row);
	}


	/**
	 * A cleared factor empties the grid through shareIsNull. Otherwise the factor is reloaded from
	 * cache by its own entity name and primary key, and the loaded object goes to shareSelect.
	 */
	private void shareByFactor() {
		Object value = getModel().getValue(SHARE_FACTOR);
		if (Objects.isNull(value)) {
			shareIsNull();
			return;
		}
		DynamicObject dynamicObject = (DynamicObject) value;
		Object pkValue = dynamicObject.getPkValue();
		String metaName = dynamicObject.getDataEntityType().getName();
		DynamicObject shareFactor = BusinessDataServiceHelper.loadSingleFromCache(metaName, new QFilter("id", "=", pkValue).toArray());
		if (Objects.isNull(shareFactor)) {
			getView().showMessage(ResManager.loadKDString("分摊因子所选维度为空", "PAShareReceiveEntryPlugin_1", "fi-pa-formplugin"));
			return;
		}
		shareSelect(shareFactor);
	}

	private void shareSelect(DynamicObject dynamicObject) {
		// Each entry of the factor's "dimension" collection holds its dimension object under
		// "fbasedataid".
		DynamicObjectCollection dimList = (DynamicObjectCollection) dynamicObject.get("dimension");
		if (Objects.isNull(dimList) || dimList.isEmpty()) {
			getView().showMessage(ResManager.loadKDString("分摊因子所选维度为空", "PAShareReceiveEntryPlugin_1", "fi-pa-formplugin"));
			return;
		}
		IDataModel model = this.getModel();
		// Existing rows are deleted first, then one row is created per factor dimension, so row i
		// takes factor dimension i.
		model.deleteEntryData(RECEIVE_DIM_ENT);
		// Rows are filled between beginInit and endInit through the properties' direct setters.
		// updateView then refreshes the grid once.
		model.beginInit();
		model.batchCreateNewEntryRow(RECEIVE_DIM_ENT, dimList.size());
		DynamicObjectCollection dynamicObjects = model.getEntryEntity(RECEIVE_DIM_ENT);
		DynamicProperty dimensionProp = dynamicObjects.getDynamicObjectType().getProperty(RECEIVE_DIM);
		DynamicProperty mateNameProp =  dynamicObjects.getDynamicObjectType().getProperty("receivematename");
		DynamicProperty mateTypeProp =  dynamicObjects.getDynamicObjectType().getProperty("receivedimtype");
		for (int i = 0; i < dimList.size(); i++) {
			DynamicObject entry =  dynamicObjects.get(i);
			DynamicObject dimensionBaseData = (DynamicObject) dimList.get(i).get("fbasedataid");
			dimensionProp.setValueFast(entry, dimensionBaseData);
			String dimensionType = (String) dimensionBaseData.get("dimensiontype");
			// The type is stored before the mate-name checks, so a skipped source below still
			// leaves the dimension and type set on the row.
			mateTypeProp.setValue(entry,dimensionType);
			DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
			// Mate name follows the same rule as receivedimensionChangeReset: a database source
			// stores its primary key, an assistant source stores the assistant detail entity
			// number, and other types leave it unset.
			if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
				DynamicObject dimensionsource =  (DynamicObject)dimensionBaseData.get("dimensionsource");
				if (Objects.isNull(dimensionsource)) {
					continue;
				}
				Object pkValue = dimensionsource.getPkValue();
				if (Objects.isNull(pkValue)) {
					continue;
				}
				mateNameProp.setValueFast(entry, pkValue);
			} else if (DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
				DynamicObject dimensionsource = (DynamicObject)dimensionBaseData.get("assistantsource");
				Object number = dimensionsource.get("number");
				if (Objects.isNull(number)) {
					continue;
				}
				mateNameProp.setValueFast(entry, "bos_assistantdata_detail");
			} 
		}
		model.endInit();
		this.getView().updateView(RECEIVE_DIM_ENT);
	}
	

	/**
	 * Without a factor the grid is emptied, the ratio input checkbox is cleared and the
	 * "receivesubflex" panel is hidden.
	 */
	private void shareIsNull() {
		this.getModel().deleteEntryData(RECEIVE_DIM_ENT);
		this.getModel().setValue("inputratiobox", false);
		this.getView().setVisible(false, "receivesubflex");
	}

	private void dimensionValueChange(int rowIndex, Object propValue) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// Clearing the value also clears the id, text and tag, so no earlier selection survives to
		// be preselected on the next click.
		if (Objects.isNull(propValue) || StringUtils.isBlank(propValue.toString())) {
			model.setValue("receivedimid", null, rowIndex);
			model.setValue("receivedimvalue", null, rowIndex);
			model.setValue("receivedimensiontext", null, rowIndex);
			model.setValue("receivedimensiontext_tag", null, rowIndex);
			view.updateView("receivedimid", rowIndex);
			view.updateView("receivedimvalue", rowIndex);
			view.updateView("receivedimensiontext", rowIndex);
			view.updateView("receivedimensiontext_tag", rowIndex);
			return;
		}
		// A non-blank value is kept. The row is only checked for a dimension, and a tip is shown
		// when it has none or the dimension fails to load.
		AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;
		DynamicObject entryEntity = abstractFormDataModel.getEntryEntity(RECEIVE_DIM_ENT, rowIndex);
		long receiveDimensionId = entryEntity.getLong("receivedimension_id");
		if (receiveDimensionId == 0L) {
			view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0",  "fi-pa-formplugin"));
			return;
		}
		DynamicObject clickDimension = PADimensionHelper.loadDimension(receiveDimensionId);
		if (Objects.isNull(clickDimension)) {
			view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0",  "fi-pa-formplugin"));
		}
	}


	private void receivedimensionChangeReset(int rowIndex, DynamicObject newDimension) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// A new dimension invalidates the row's earlier values, so the id and value are cleared
		// before the type-specific fields are set.
		model.setValue("receivedimid", null, rowIndex);
		model.setValue("receivedimvalue", null, rowIndex);
		if (newDimension == null ) {
			model.setValue("receivematename", null, rowIndex);
			model.setValue("receivedimtype", null, rowIndex);
		} else {
			// The dimension type is copied into the row for every non-null dimension.
			String dimensionType = (String) newDimension.get("dimensiontype");
			model.setValue("receivedimtype", dimensionType, rowIndex);
			view.updateView("receivedimtype", rowIndex);
			DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
			if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
				DynamicObject dimensionsource = (DynamicObject) newDimension.get("dimensionsource");
				if (!Objects.isNull(dimensionsource)) {
					Object pkValue = dimensionsource.getPkValue();
					if (!Objects.isNull(pkValue)) {
						model.setValue("receivematename", pkValue, rowIndex);
					}
				}
			} else if (DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
				// When the assistant group number is null, the mate name is not written and keeps
				// its previous value.
				DynamicObject dimensionsource = (DynamicObject) newDimension.get("assistantsource");
				Object number = dimensionsource.get("number");
				if (!Objects.isNull(number)) {
					model.setValue("receivematename", "bos_assistantdata_detail", rowIndex);
				}
			} else {
				model.setValue("receivematename", null, rowIndex);
			}
		}
		// Text and tag are cleared last, and the six fields are refreshed together so the grid
		// shows the reset row.
		model.setValue("receivedimensiontext", null, rowIndex);
		model.setValue("receivedimensiontext_tag", null, rowIndex);
		view.updateView("receivedimid", rowIndex);
		view.updateView("receivedimvalue", rowIndex);
		view.updateView("receivematename", rowIndex);
		view.updateView("receivedimtype", rowIndex);
		view.updateView("receivedimensiontext", rowIndex);
		view.updateView("receivedimensiontext_tag", rowIndex);
	}

	/**
	 * Any change to "comboreceive" clears the row's value, id, text and tag, whatever the new
	 * value is.
	 */
	private void changeCondition(int rowIndex, String propValue) {
		this.getModel().setValue(RECEIVE_DIM_VALUE, null, rowIndex);
		this.getModel().setValue("receivedimid", null, rowIndex);
		this.getModel().setValue("receivedimensiontext", null, rowIndex);
		this.getModel().setValue("receivedimensiontext_tag", null, rowIndex);
	}

	/**
	 * Opens the assistant-data detail list as a modal multi-select lookup with no use-org,
	 * restricted to the group whose number is groupNumber. Results return to "bosAssCallBack".
	 */
	private void openFuListView(String groupNumber, Object [] selected , QFilter filter) {
		ListShowParameter para = CoreShowFormHelper.createShowListForm("bos_assistantdata_detail", true);
		para.setHasRight(true);
		para.setLookUp(true);
		// A use-org id of zero opens the detail list without an organization context.
		para.setUseOrgId(0L);
		StyleCss css =new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setShowUsed(true);
		para.setShowTitle(false);
		para.setShowQuickFilter(true);
		para.setIsolationOrg(true);
		if (!Objects.isNull(selected)) {
			para.setSelectedRows(selected);
		}
		para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
		// The group restriction is joined onto the filter passed in, which is then appended to the
		// list's existing filters rather than replacing them.
		filter.and("group.number", "=", groupNumber);
		para.getListFilterParameter().getQFilters().add(filter);
		this.getView().showForm(para);
	}

	/**
	 * Unlike openFuListView, this replaces the list filter parameter with a new one holding only
	 * the given filter, which may be null.
	 */
	private void openListView(String entityNumber, Object[] selected, QFilter filter) {
		ListShowParameter para = CoreShowFormHelper.createShowListForm(entityNumber, true);
		para.setHasRight(true);
		para.setLookUp(true);
		StyleCss css =new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setShowUsed(true);
		para.setShowTitle(false);
		para.setShowQuickFilter(true);
		para.setIsolationOrg(true);
		// Keys from the row's tag or id field preselect the earlier choices in the list.
		if (!Objects.isNull(selected)) {
			para.setSelectedRows(selected);
		}
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setFilter(filter);
		para.setListFilterParameter(listFilterParameter);
		// Uses the same callback id as the assistant picker, so selected rows return through
		// callBackFormula as a list.
		para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
		this.getView().showForm(para);
	}


}
