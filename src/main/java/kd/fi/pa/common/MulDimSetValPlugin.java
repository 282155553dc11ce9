/*
 * Lets a user pick members for the chosen dimension. A click on the member text field, or on the
 * custom large-text control's detail button, loads the dimension. Based on the dimension's type,
 * it opens one of these modal dialogs, each with its own action id: a base-data list, an
 * assistant-data list, an enum combo dialog, the date range dialog or the text input dialog.
 * Returned data arrives in closedCallBack and is written to the text field and its _TAG field
 * together. Changing the dimension clears all three member fields. In view mode, edits are
 * reverted or refused with a tip.
 */
package kd.fi.pa.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.cost.CvprofitBusinessHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.util.BaseDataUtil;
import kd.fi.pa.utils.PAUtil;

/**
 * 维度成员设置 表单插件 <br>
 * 按维度类型打开对应的选值表单，并回填成员字段
 */
public class MulDimSetValPlugin extends AbstractFormPlugin {

	/** 当前编辑页的状态 */
	private static final String CK_EDIT_MODEL = "setval_edit_model";

	/** form返回 */
	private static final String ACTION_SET_F_DATABASE = "action_set_database"; // 基础资料
	/**
	 * Each id comes back as the action id in closedCallBack; the database id is also used for the
	 * assistant-data list.
	 */
	private static final String ACTION_SET_F_DATERANGE = "action_set_daterange"; // 日期范围
	private static final String ACTION_SET_F_ENUMS = "action_set_enums"; // 枚举
	private static final String ACTION_SET_F_TEXT = "action_set_text"; // 其他

	/**
	 * 维度字段标识，默认是 dimension
	 */
	public String getDimFieldKey() {
		// Public and overridable, so a subclass can point at another dimension field; the
		// dimension id is read as this key plus _id.
		return "dimension";
	}

	@Override
	public void initialize() {
		// Registering the key makes the platform call onGetControl for it, where the custom editor
		// is built.
		this.getView().addCustomControls(new String[] { "dimensionmember" });
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if ("dimensionmember".equals(key)) {
			// Anonymous editor whose detail button runs the same member selection as a click on
			// the text field.
			LargeTextEdit control = new LargeTextEdit() {

				@Override
				public void detailClick(Map<String, Object> args) {

					MulDimSetValPlugin.this.clickSetVal();
				}

			};
			control.setKey("dimensionmember");
			control.setModel(this.getModel());
			control.setView(this.getView());
			e.setControl(control);

		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("dimensionmembertxt");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Labels the member text field with the dimension's name once data is bound; nothing
		// changes when no dimension is set.
		Object value = this.getModel().getValue(getDimFieldKey());
		if (value instanceof DynamicObject) {
			String name = ((DynamicObject) value).getString("name");
			FieldEdit edit = this.getControl("dimensionmembertxt");
			edit.setCaption(new LocaleString(name));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change row is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (Objects.equals(name, getDimFieldKey())) {
			if (newValue instanceof DynamicObject) {
				LocaleString caption = new LocaleString(((DynamicObject) newValue).getString("name"));
				FieldEdit edittxt = this.getControl("dimensionmembertxt");
				edittxt.setCaption(caption);
				FieldEdit edit = this.getControl("dimensionmember");
				edit.setCaption(caption);
			}
			// Any change of dimension, including clearing it, empties the member text, the member
			// and the tag, since a value chosen for one dimension doesn't fit another.
			getModel().setValue("dimensionmembertxt", null);
			getModel().setValue("dimensionmember", null);
			getModel().setValue("dimensionmember_TAG", null);
		} else if (Objects.equals(name, "dimensionmembertxt") && StringUtils.isEmpty((CharSequence) newValue)) {
			String editModel = getPageCache().get(CK_EDIT_MODEL);
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// View mode comes from either the page cache flag or the form's open status.
			boolean isView = Objects.equals(editModel, "view") || OperationStatus.VIEW.equals(status);
			// 查看状态下复原旧值
			if (isView) {
				Object oldValue = e.getChangeSet()[0].getOldValue();
				// In init mode with data-changed reset, the old text is restored without firing
				// this handler again or marking the form as changed.
				getModel().beginInit();
				getModel().setDataChanged(false);

				getModel().setValue("dimensionmembertxt", oldValue);

				getModel().setDataChanged(false);
				getModel().endInit();
				getView().updateView("dimensionmembertxt");

				this.getView().showTipNotification(
						ResManager.loadKDString("当前字段不允许修改。", "MulDimSetValPlugin_0", "fi-pa-formplugin", new Object[0]));

			} else {
				// Outside view mode, clearing the text also drops the tag so the two stay
				// consistent.
				getModel().setValue("dimensionmember_TAG", null);
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = ((Control) evt.getSource());
		if ("dimensionmembertxt".equals(control.getKey())) {
			this.clickSetVal();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();

		// A dialog closed without returning data changes nothing.
		if (e.getReturnData() == null) {
			return;
		}
		String editModel = getPageCache().get(CK_EDIT_MODEL);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		boolean isView = Objects.equals(editModel, "view") || OperationStatus.VIEW.equals(status);

		// In view mode the returned value is only compared with the current one and never written;
		// a tip appears if it differs.
		if (isView) {
			TagTextFiledData filedData = new TagTextFiledData("dimensionmembertxt", "dimensionmember_TAG");
			filedData.callBackValue(e.getReturnData());
			boolean sameValue = filedData.isSameValue(getModel());
			if (!sameValue) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前字段不允许修改。", "MulDimSetValPlugin_0", "fi-pa-formplugin", new Object[0]));

			}
			return;
		}

		// Only this form's four action ids fill the fields; any other callback is ignored here.
		if (ACTION_SET_F_DATABASE.equals(actionId) || ACTION_SET_F_ENUMS.equals(actionId)
				|| ACTION_SET_F_DATERANGE.equals(actionId) || ACTION_SET_F_TEXT.equals(actionId)) {
			TagTextFiledData filedData = new TagTextFiledData("dimensionmembertxt", "dimensionmember_TAG");
			filedData.callBackValue(e.getReturnData());
			filedData.fillValue(getModel());
		}
	}

	// ----------------------------------------------------------------------------//

	public void clickSetVal() {

		// The tag holds the current selection and is passed to each dialog as its starting value.
		String valuetext = (String) this.getModel().getValue("dimensionmember_TAG");

		Object pkvalue = this.getModel().getValue(getDimFieldKey() + "_id");
		// Without a chosen dimension no dialog opens.
		if (PAUtil.idIsNull(pkvalue)) {
			return;
		}
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "pa_dimension");
		String dimensiontype = dimension.getString("dimensiontype");

		// 基础资料类型
		if (DimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
			QFilter qFilter = CvprofitBusinessHelper.getQFilterByDimension(dimension);
			DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
			// The primary key of the dimension's source base data is used as the list form id.
			String numberF7 = (String) baseData.getPkValue();
			showF7FilterForm(numberF7, qFilter, valuetext);
		} else if (DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) { // 辅助资料
			QFilter qFilter = CvprofitBusinessHelper.getQFilterByDimension(dimension);
			String numberF7 = "bos_assistantdata_detail";
			showF7FilterForm(numberF7, qFilter, valuetext);

			// 枚举类型
		} else if (DimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
			// Items and current selection travel as one map, which openFafcombodialog serializes
			// to Base64.
			HashMap<String, Object> map = new HashMap<>();
			map.put("items", CvprofitBusinessHelper.getValueMapItems(dimension));
			map.put("seleted", valuetext);
			openFafcombodialog(this, dimension.getString("name"), map, ACTION_SET_F_ENUMS);

			// 日期范围
		} else if (DimensionTypeEnum.DATE.eqScene(dimensiontype)) {
			DateRangeDialogPlugin.openBy(this, valuetext, ACTION_SET_F_DATERANGE);
		} else if (DimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
			PAInputTextFormPlugin.openBy(this, dimension.getString("name"), valuetext, ACTION_SET_F_TEXT);
		}
	}

	private void openFafcombodialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params,
			String actionId) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("faf_fasdialogcombo");
		fsp.setCaption(caption);
		fsp.setCustomParam("fieldtitle", caption);
		fsp.setCustomParam("params", SerializationUtils.serializeToBase64(params));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(fsp);
	}

	private void showF7FilterForm(String formId, QFilter qFilter, String valuetext) {
		// The F7 list parameter is seeded with the current value; the dimension filter is added
		// only when one was built.
		ListShowParameter lsf = BaseDataUtil.createF7ShowParameter(formId, true, valuetext);
		if (qFilter != null) {
			ListFilterParameter lfp = lsf.getListFilterParameter();
			lfp.getQFilters().add(qFilter);
		}
		lsf.setCloseCallBack(new CloseCallBack(this, ACTION_SET_F_DATABASE));
		getView().showForm(lsf);
	}

}
