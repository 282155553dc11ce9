/*
 * Turns the condition editor into a formula editor that keeps three fields in step:
 * fextraexpression, fexpression and fdescription. Clicking a tree node or an operator button
 * inserts a formatted item, the raw item and a readable name or symbol into all three fields at
 * once, and clear and backspace act on all three. Several handlers call setIproxy(null) on the
 * owning form and then run the form's own handler of the same name. On OK the expression must be
 * non-empty, equal ftranexpr and pass tranExpression before expression, extra expression and
 * description are returned as a JSON map.
 */
package kd.fi.pa.formplugin.verification;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.excel.FormulaException;
import kd.fi.pa.formplugin.util.CalculateUtils;

/**
 * 取值条件公式代理类扩展
 *
 */
public class PaIncomeProxy extends IPaConditionEditProxy {

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The whole tree is deserialized from the "treenodes" show parameter on every click, and
        // the clicked node is found by id at any depth.
        String treenodes = paConditionEdit.getView().getFormShowParameter().getCustomParam("treenodes");

        TreeNode treeNode = SerializationUtils.fromJsonString(treenodes, TreeNode.class);
        String nodeId = e.getNodeId().toString();
        TreeNode clickNode = treeNode.getTreeNode(nodeId,Integer.MAX_VALUE);
        String text = clickNode.getText();
        // The name is the text after the first space, so "1001 Sales" gives "Sales"; text with no
        // space is used whole because indexOf returns -1.
        String name = text.substring(text.indexOf(" ") + 1);
        // The formatted item goes to fextraexpression, the bare node id to fexpression and the
        // name to fdescription.
        FormulaEditHelper.insertExpression(paConditionEdit.getView(), "tv_fields", "fextraexpression", CalculateUtils.formulaItemFormat(nodeId));
        FormulaEditHelper.insertExpression(paConditionEdit.getView(), "tv_fields", "fexpression", nodeId);
        FormulaEditHelper.insertExpression(paConditionEdit.getView(), "tv_fields", "fdescription", name);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The proxy is cleared before delegating to the form's afterCreateNewData, so the hiding
        // and locking below run after the form's own setup.
        paConditionEdit.setIproxy(null);
        paConditionEdit.afterCreateNewData(e);
        // Hides the condition tab and the comparison, logic and function buttons;
        // clickCompareButton still maps their keys.
        paConditionEdit.getView().setVisible(false, new String[]{"tabpageap_condition", "btnequal", "btnnotequal","btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor","btnfunction"});
        // fexpression and fdescription are disabled for direct editing; the insert, clear and
        // backspace handlers here fill them in.
        paConditionEdit.getView().setEnable(false,  new String[]{"fexpression"  ,"fdescription"});
    }

    @Override
    void afterBindData(EventObject e) {
        String fextraexpression = paConditionEdit.getView().getFormShowParameter().getCustomParam("fextraexpression");
        // A blank "fextraexpression" parameter falls back to the fexpression value already in the
        // model.
        if(StringUtils.isBlank(fextraexpression)){
            fextraexpression = (String)paConditionEdit.getView().getModel().getValue("fexpression");
        }
        // The extra expression is set before the proxy is cleared and the form's own afterBindData
        // runs.
        paConditionEdit.getView().getModel().setValue("fextraexpression", fextraexpression);
        paConditionEdit.setIproxy(null);
        paConditionEdit.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        String ctlSourceKey = ctlSource.getKey();
        if ("btnok".equals(ctlSourceKey))
        {
            IFormView view = paConditionEdit.getView();
            IDataModel model = view.getModel();
            String fexpression = (String)model.getValue("fexpression");
            String ftranexpr = (String)model.getValue("ftranexpr");
            String fextraexpression = (String)model.getValue("fextraexpression");
            String fdescription = (String)model.getValue("fdescription");
            // Only an exactly empty fexpression triggers this tip.
            if ("".equals(fexpression)) {
                this.paConditionEdit.getView().showTipNotification(ResManager.loadKDString("请输入公式表达式。", "PaIncomeProxy_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            // fexpression must match ftranexpr character for character, otherwise a tip is shown
            // and the dialog stays open.
            if(!fexpression.equals(ftranexpr)){
                this.paConditionEdit.getView().showTipNotification(ResManager.loadKDString("表达式错误。", "PaIncomeProxy_1", "fi-pa-formplugin", new Object[0]));
                return;
            }
            // tranExpression is called only as a check: its result is discarded, and any exception
            // it throws becomes a KDBizException with the same error text.
            try {
                tranExpression(fexpression);
            }catch (Exception e){
                throw new KDBizException(ResManager.loadKDString("表达式错误。", "PaIncomeProxy_1", "fi-pa-formplugin", new Object[0]));
            }
            // The returned map holds the keys "expression", "fextraexpression" and "description".
            Map<String,String> formulaObj = new HashMap(3);
            formulaObj.put("expression", fexpression);
            formulaObj.put("fextraexpression", fextraexpression);
            formulaObj.put("description", fdescription);
            this.paConditionEdit.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            this.paConditionEdit.getView().close();
        }
        // This chain also runs after the OK branch; for "btnok" it ends in clickCompareButton,
        // which inserts nothing for that key.
        if ("btncancel".contains(ctlSourceKey))
        {

            this.paConditionEdit.setIproxy(null);
            this.paConditionEdit.click(evt);
        }
        else if ("clr".equalsIgnoreCase(ctlSourceKey))
        {

            // Clear empties all three fields and moves each cursor to position zero.
            this.paConditionEdit.getView().getModel().setValue("fextraexpression", "");
            this.paConditionEdit.getView().getModel().setValue("fexpression", "");
            this.paConditionEdit.getView().getModel().setValue("fdescription", "");
            FormulaEditHelper.setCursorIndex(this.paConditionEdit.getView(), "fextraexpression", 0);
            FormulaEditHelper.setCursorIndex(this.paConditionEdit.getView(), "fexpression", 0);
            FormulaEditHelper.setCursorIndex(this.paConditionEdit.getView(), "fdescription", 0);
        }
        else if (StringUtils.equalsIgnoreCase(ctlSourceKey, "backspace"))
        {

            // Backspace is applied to all three fields so they stay in step.
            FormulaEditHelper.backSpaceExpression(this.paConditionEdit.getView(), "backspace", "fextraexpression");
            FormulaEditHelper.backSpaceExpression(this.paConditionEdit.getView(), "backspace", "fexpression");
            FormulaEditHelper.backSpaceExpression(this.paConditionEdit.getView(), "backspace", "fdescription");
        }
        else
        {

            clickCompareButton(ctlSourceKey);
        }
    }

    /**
     * Stores the owning edit form in the inherited field that all handlers use.
     */
    public PaIncomeProxy(PaConditionEdit paConditionEdit){
        this.paConditionEdit=paConditionEdit;
    }

    @Override
    public String tranExpression(String expression) {
        // Clears the form's proxy before delegating to the form's own tranExpression.
        paConditionEdit.setIproxy(null);
        String expression_desc = expression;
        String fextraexpression = (String)paConditionEdit.getView().getModel().getValue("fextraexpression");

        // The text translated comes from the model's fextraexpression, not from the argument:
        // CalculateUtils.format rewrites each item p as "(A"+p+")", so an item "X" becomes "(AX)".
        String  expression_new = CalculateUtils.format(fextraexpression, (p -> "(A"+p+")"));
        String tranExpressionReturnData ="";
        try{
            tranExpressionReturnData = paConditionEdit.tranExpression(expression_new);
        }catch (Exception e){
            // Any failure in the form's translator is rethrown as a FormulaException carrying the
            // localized error text.
            throw new FormulaException(ResManager.loadKDString("表达式错误。", "PaIncomeProxy_1", "fi-pa-formplugin", new Object[0]));
        }

        // If the translator returns its input unchanged, the original argument is returned instead
        // of the rewritten text.
        if(tranExpressionReturnData.equals(expression_new)) return expression_desc;
        return tranExpressionReturnData;
    }

    /**
     * The first switch maps a button key to a code and the second maps the code to an operator
     * symbol, so "btnlessequal" gives 8 and then "<=".
     */
    private void clickCompareButton(String compareKey){
        String compareValue ="";
        // -1 matches no case below, so "btnfunction" and any unknown key leave compareValue empty.
        byte compareCode = -1;
        switch (compareKey) {
            case "btnequal":
                compareCode = 4;
                break;
            case "btnnotequal":
                compareCode = 5;
                break;
            case "btnlessthen":
                compareCode = 6;
                break;
            case "btnmorethen":
                compareCode = 7;
                break;
            case "btnlessequal":
                compareCode = 8;
                break;
            case "btnmoreequal":
                compareCode = 9;
                break;
            case "btnand":
                compareCode = 10;
                break;
            case "btnor":
                compareCode = 11;
                break;
            case "btnleft":
                compareCode = 12;
                break;
            case "btnright":
                compareCode = 13;
                break;
            case "btnadd":
                compareCode = 0;
                break;
            case "btnsubtraction":
                compareCode = 1;
                break;
            case "btnmultiplication":
                compareCode = 2;
                break;
            case "btndivison":
                compareCode = 3;
                break;
            case "btnfunction":
                break;
        }

        switch (compareCode) {
            case 4:
                compareValue ="=";
                break;
            case 5:
                compareValue ="<>";
                break;
            case 6:
                compareValue ="<";
                break;
            case 7:
                compareValue =">";
                break;
            case 8:
                compareValue ="<=";
                break;
            case 9:
                compareValue =">=";
                break;
            case 10:
                compareValue ="and";
                break;
            case 11:
                compareValue ="or";
                break;
            case 12:
                compareValue ="(";
                break;
            case 13:
                compareValue =")";
                break;
            case 0:
                compareValue ="+";
                break;
            case 1:
                compareValue ="-";
                break;
            case 2:
                compareValue ="*";
                break;
            case 3:
                compareValue ="/";
                break;
        }
        // Only a non-blank symbol is inserted, into all three fields, passing the button key along
        // with each one.
        if(!StringUtils.isBlank(compareValue)){
            FormulaEditHelper.insertExpression(paConditionEdit.getView(), compareKey, "fextraexpression", compareValue);
            FormulaEditHelper.insertExpression(paConditionEdit.getView(), compareKey, "fexpression", compareValue);
            FormulaEditHelper.insertExpression(paConditionEdit.getView(), compareKey, "fdescription", compareValue);
        }
    }


}
