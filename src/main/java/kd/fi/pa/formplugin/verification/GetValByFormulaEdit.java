/*
 * Runs a formula editor dialog that returns a value-setting formula to its caller. openForm opens
 * the "pa_formula" form modally and passes the starting formula JSON, the entity number and the
 * field tree as custom params. The close is routed back to the calling plugin under the given
 * action id. On OK, click translates the formula's expression and only then returns the formula
 * JSON to the parent and closes. afterCreateNewData hides the comparison and and/or buttons.
 */
package kd.fi.pa.formplugin.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GetValByFormulaEdit extends FormulaEdit {
	
	
	/**
	 * 通过公式界面，获取取值设置
	 * @param formulaJson
	 * @param entityNumber
	 * @param fieldNodes
	 * @param plugin
	 * @param closeActionId
	 */
	public static void openForm(String formulaJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin, String closeActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The caller receives the result in its close callback under closeActionId; in this class
        // only the OK path of click returns data.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
	}

	
	/**
	 * 继承并重写父类方法
	 * @param evt
	 */
	@Override
	public void click(EventObject evt){
		Control ctlSource = (Control) evt.getSource();
		if ("btnok".equalsIgnoreCase(ctlSource.getKey())){
			String formulaJson = this.getView().getFormShowParameter().getCustomParam("formula");
			// The formula passed in through openForm is the object that gets translated and
			// returned.
			CRFormula formulaObj = this.deserialize(formulaJson);
			this.getFormulaObj(formulaObj);
			
			//保存时进行规则校验，如校验不通过，则提示错误，且不关闭界面
			try{
				String expression = formulaObj.getExpression();
		        this.tranExpression(expression);
		        String tranExpr = this.tranFormula(formulaObj);
		        formulaObj.setExprTran(tranExpr);
			}catch (Throwable e) {
				this.getView().showErrorNotification(ResManager.loadKDString("表达式错误", "GetValByFormulaEdit_0", "fi-pa-formplugin", new Object[0]));
				return;
			}
			
	        this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
	        this.getView().close();
			return;
		}
		// Every other button keeps the inherited handling.
		super.click(evt);	
	}
	
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		// Runs after the inherited setup and hides the comparison and and/or buttons in this value
		// editor.
		this.getView().setVisible(false, new String[] {"btnnotequal", "btnlessthen", 
				"btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor"});
	}
}
