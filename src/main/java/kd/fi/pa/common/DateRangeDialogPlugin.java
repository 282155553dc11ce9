/*
 * Runs a modal dialog for editing a start date and an end date. openBy opens the form with a range
 * string as predata and registers a close callback on the caller. afterCreateNewData parses that
 * string into the two date fields. The OK button builds a range from the fields, returns it to the
 * parent and then closes the dialog. Any failure while parsing or building is rethrown as a
 * business exception with the original message.
 */
package kd.fi.pa.common;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.dto.DateRangeDTO;

/**
 * 日期范围选择表单
 */
public class DateRangeDialogPlugin extends AbstractFormPlugin {

	/** 日期范围选择表单 */
	private static final String FORMID = "pa_daterangedialog";

	public static void openBy(AbstractFormPlugin plugin, String predata, String actionId) {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("predata", predata);

		// The callback carries the caller plugin and actionId, so the caller's closedCallBack can
		// tell which dialog returned.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(showParameter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {
			String predata = this.getView().getFormShowParameter().getCustomParam("predata");
			// Null or empty predata leaves both date fields at their defaults.
			if (StringUtils.isNotEmpty(predata)) {
				DateRangeDTO dateRangeDTO = new DateRangeDTO(predata);
				this.getModel().setValue("startdate", dateRangeDTO.getStartDate());
				this.getModel().setValue("enddate", dateRangeDTO.getEndDate());
			}
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");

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

		try {
			Date startdate = (Date) this.getModel().getValue("startdate");
			Date enddate = (Date) this.getModel().getValue("enddate");
			DateRangeDTO dateRangeDTO = new DateRangeDTO(startdate, enddate);
			// The parent gets the DTO's range value, not the two raw dates.
			this.getView().returnDataToParent(dateRangeDTO.getDateRange());
			this.getView().close();
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}

	}

}
