/*
 * Runs a modal text input dialog. openBy passes a caption and the previous text as custom
 * parameters and registers the caller's close callback. afterCreateNewData applies both to the
 * text field. OK returns a map with the raw text under value and a comma-joined summary from
 * buildDesc under text, then closes the dialog.
 */
package kd.fi.pa.common;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 输入文本类型维度值输入
 */
public class PAInputTextFormPlugin extends AbstractFormPlugin {

	/** 文本输入表单 */
	private static final String FORMID = "pa_inputdialog";

	public static void openBy(AbstractFormPlugin plugin, String caption, String predata, String actionId) {

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(FORMID);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));

		fsp.setCustomParam("fieldtitle", caption);
		fsp.setCustomParam("predata", predata);
		plugin.getView().showForm(fsp);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String title = getView().getFormShowParameter().getCustomParam("fieldtitle");
		// Without a title the field keeps its designed caption.
		if (title != null) {
			TextEdit text = this.getControl("text");
			text.setCaption(new LocaleString(title));
		}
		String predata = getView().getFormShowParameter().getCustomParam("predata");
		if (StringUtils.isNotEmpty(predata)) {
			// Null or empty predata leaves the field at its default.
			this.getModel().setValue("text", predata);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			this.returnText();
		}

	}

	private void returnText() {
		String text = (String) this.getModel().getValue("text");

		Map<String, String> map = new HashMap<>();
		map.put("value", text);
		map.put("text", buildDesc(text));

		// The caller's closedCallBack receives this map as its return data.
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	/**
	 * Joins at most the first 100 lines with commas; a join over 200 characters is cut to 200 and
	 * ends with "...". A null text throws on split.
	 */
	public String buildDesc(String text) {
		// 逗号分隔最多200，每逗号一个名称
		String[] split = text.split("\n");
		String collect = Arrays.stream(split).limit(100).collect(Collectors.joining(","));
		// For example, a join of 250 characters becomes its first 200 plus "..."; then no
		// line-count marker is added, even if lines were dropped.
		if (collect.length() > 200) {
			collect = collect.substring(0, 200) + "...";
		} else if (split.length > 100) {
			collect = collect + "\n...";
		}
		return collect;
	}
}
