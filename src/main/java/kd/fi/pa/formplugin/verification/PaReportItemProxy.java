/*
 * Same formula editor as PaIncomeProxy, but for conditions referenced from report items. Tree
 * clicks insert the node's data value instead of its id, and nodes with no data are ignored both
 * when clicked and in tree search.
 */
package kd.fi.pa.formplugin.verification;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.fi.pa.formplugin.util.CalculateUtils;

/**
 * 从报表项目引用的取值条件，公式代理类扩展
 *
 */
public class PaReportItemProxy extends PaIncomeProxy {

    public PaReportItemProxy(PaConditionEdit paConditionEdit) {
        super(paConditionEdit);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String treenodes = this.paConditionEdit.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode treeNode = SerializationUtils.fromJsonString(treenodes, TreeNode.class);
        String id = e.getNodeId().toString();
        TreeNode clickNode = treeNode.getTreeNode(id,Integer.MAX_VALUE);
        Object data = clickNode.getData();
        // A node with null data inserts nothing.
        if(data == null)
            return;
        String text = clickNode.getText();
        String name = text.substring(text.indexOf(" ") + 1);
        // The data value, turned into a string, goes formatted into fextraexpression and raw into
        // fexpression, while the name after the first space goes to fdescription.
        FormulaEditHelper.insertExpression(this.paConditionEdit.getView(), "tv_fields", "fextraexpression", CalculateUtils.formulaItemFormat(String.valueOf(data)));
        FormulaEditHelper.insertExpression(this.paConditionEdit.getView(), "tv_fields", "fexpression", String.valueOf(data));
        FormulaEditHelper.insertExpression(this.paConditionEdit.getView(), "tv_fields", "fdescription", name);
    }

    @Override
    void initialize() {
        // Registers a search check that accepts only nodes carrying data; the text argument is not
        // used.
        this.paConditionEdit.setSearchExtraJudge(
                ( treeNode,  text) -> {
                    return treeNode.getData() != null ;
                }
        );
    }


}
