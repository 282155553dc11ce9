/*
 * Opens the business-execute form in a new main tab, passing the system, model, org, plan and rule
 * ids as custom params under fixed keys.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description: 执行发布传值工具类
 */
public class PAF7Util {
	
	public static void showBusinessExecute(IFormView view, Object analysisSystemId, Object analysisModelId, Object orgId,
			Object businessPlanId, Object businessRuleId, AbstractFormPlugin plugin) {
		
		FormShowParameter parameter = new FormShowParameter();
	    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    parameter.setFormId("pa_businessexecute");
	    parameter.setCustomParam("analysis_system", analysisSystemId);
	    parameter.setCustomParam("analysis_model", analysisModelId);
	    parameter.setCustomParam("org_field", orgId);
	    parameter.setCustomParam("business_plan", businessPlanId);
	    parameter.setCustomParam("business_rule", businessRuleId);
	    // When the form closes, the platform calls back the given plugin with action id
	    // closeCallbackExecute, so the caller's close handler must branch on that id to react.
	    parameter.setCloseCallBack(new CloseCallBack(plugin, "closeCallbackExecute"));
	    view.showForm(parameter);
	}
	
	
	

}
