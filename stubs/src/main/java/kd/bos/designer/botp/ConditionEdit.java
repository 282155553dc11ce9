// Stand-in for the platform's condition editor form plug-in: an expression edited over a field tree, and a filter grid.
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Custom params: fexpression and fdescription (the values to start from), treenodes (the field
 * tree as TreeNode JSON: a node's id is the field, its text what the translation writes) and
 * entitynumber (the entity of the filter grid).
 */
public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    /** The operator buttons and what each inserts. */
    private static final Map<String, String> OPERATORS = new LinkedHashMap<>();

    static {
        String[] operators = {"btnequal", "=", "btnnotequal", "<>", "btnlessthen", "<", "btnmorethen", ">",
            "btnlessequal", "<=", "btnmoreequal", ">=", "btnand", "and", "btnor", "or", "btnleft", "(", "btnright", ")",
            "btnadd", "+", "btnsubtraction", "-", "btnmultiplication", "*", "btndivison", "/"};
        for (int i = 0; i < operators.length; i += 2) {
            OPERATORS.put(operators[i], operators[i + 1]);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "clr", "backspace");
        addClickListeners(OPERATORS.keySet().toArray(new String[0]));
        TreeView tree = getControl("tv_fields");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().beginInit();
        for (String key : new String[] {"fexpression", "fdescription"}) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            if (value != null && getModel().getDataEntityType().getProperty(key) != null) {
                getModel().setValue(key, value);
            }
        }
        getModel().endInit();
    }

    /** Shows the field tree and the translation of the expression it starts from. */
    @Override
    public void afterBindData(EventObject e) {
        TreeNode fields = fieldTree();
        TreeView tree = getControl("tv_fields");
        if (fields != null && tree != null) {
            tree.addNode(fields);
        }
        String expression = (String) getModel().getValue("fexpression");
        if (expression != null && !expression.isBlank()) {
            getModel().setValue("ftranexpr", tranExpression(expression));
        }
    }

    /** A changed expression is translated again; one that does not parse has no translation. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("fexpression".equalsIgnoreCase(e.getProperty().getName())) {
            String translated;
            try {
                translated = tranExpression((String) getModel().getValue("fexpression"));
            } catch (RuntimeException ex) {
                translated = "";
            }
            getModel().setValue("ftranexpr", translated);
        }
    }

    /**
     * OK returns {expression, exprTran, filterCondition} and closes; a bad expression throws.
     * Cancel closes; clr, backspace and the operator buttons edit the expression.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            String expression = (String) getModel().getValue("fexpression");
            Map<String, Object> condition = new LinkedHashMap<>();
            condition.put("expression", expression);
            condition.put("exprTran", tranExpression(expression));
            FilterGrid grid = getControl("ffiltergrid");
            String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
            if (grid != null && entityNumber != null) {
                FilterCondition filterCondition = grid.getFilterGridState().getFilterCondition();
                FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), filterCondition, true);
                builder.buildFilter(false);
                filterCondition.setFilter(builder.getFilterObject().getFilter());
                condition.put("filterCondition", filterCondition);
            }
            getView().returnDataToParent(SerializationUtils.toJsonString(condition));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        } else if ("clr".equalsIgnoreCase(key)) {
            getModel().setValue("fexpression", "");
            FormulaEditHelper.setCursorIndex(getView(), "fexpression", 0);
        } else if ("backspace".equalsIgnoreCase(key)) {
            FormulaEditHelper.backSpaceExpression(getView(), key, "fexpression");
        } else if (OPERATORS.containsKey(key)) {
            FormulaEditHelper.insertExpression(getView(), key, "fexpression", OPERATORS.get(key));
        }
    }

    /** A click on a field inserts it into the expression. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", e.getNodeId().toString());
    }

    /** Checks the expression and writes each field of the tree by its text; a bad expression throws. */
    protected String tranExpression(String expression) {
        Map<String, String> fieldNames = new HashMap<>();
        TreeNode fields = fieldTree();
        if (fields != null) {
            collect(fields, fieldNames);
        }
        return FormulaEditHelper.translate(expression, fieldNames);
    }

    private TreeNode fieldTree() {
        String treeNodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        return treeNodes == null || treeNodes.isBlank() ? null : SerializationUtils.fromJsonString(treeNodes, TreeNode.class);
    }

    private static void collect(TreeNode node, Map<String, String> fieldNames) {
        fieldNames.put(node.getId(), node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, fieldNames));
        }
    }
}
