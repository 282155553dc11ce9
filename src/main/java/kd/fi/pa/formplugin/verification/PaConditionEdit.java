/*
 * Runs the condition editor form with an optional delegate named by the PROXY_CLASS custom param.
 * initialize builds the delegate by reflection. Each overridden event goes to the delegate, or,
 * when the field is null, restores it from iproxyCopy and runs the inherited ConditionEdit
 * behaviour. The delegate's default methods null the field before calling back, which is how a
 * delegate falls through to the base once. The edit also passes filter grid F7 lookups to the
 * delegate and filters the field tree from the search box, rebuilding it from the "treenodes"
 * param.
 */
package kd.fi.pa.formplugin.verification;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.fi.pa.common.util.EntityTreeUtil;

/**
 * 条件设置表单界面
 */
public class PaConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {

    public static final String PROXY_CLASS = "PROXY_CLASS";
    /**
     * Current delegate; null means the next event handled here runs the inherited behaviour
     * instead.
     */
    IPaConditionEditProxy iproxy;
    /**
     * Keeps the delegate built in initialize, so handlers can put it back after a fall-through
     * call.
     */
    IPaConditionEditProxy iproxyCopy;
    /**
     * Optional extra test for search. It only gates a node's own text match, not its inclusion as
     * an ancestor of a match.
     */
    BiFunction<TreeNode, String, Boolean> searchExtraJudge;

    public void setSearchExtraJudge(BiFunction<TreeNode, String, Boolean> searchExtraJudge) {
        this.searchExtraJudge = searchExtraJudge;
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        if (iproxy != null) {
            iproxy.afterCreateNewData(e);
        } else {
            // Restored before the base call so that the delegate handles the next event again.
            iproxy = iproxyCopy;
            super.afterCreateNewData(e);
            String entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
            // A blank "entitynumber" leaves the filter grid unbound.
            if (StringUtils.isNotBlank(entityNumber)) {
                FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
                filterGrid.setEntityNumber(entityNumber);
            }
        }

    }

    @Override
    public void initialize() {
        Object proxyClass = this.getView().getFormShowParameter().getCustomParam(PROXY_CLASS);
        // A missing or non-string value leaves the form without a delegate.
        if (proxyClass instanceof String) {
            try {
                // 获取类对象
                Class<? extends IPaConditionEditProxy> aClass = (Class<? extends IPaConditionEditProxy>) Class.forName((String) proxyClass);
                // A named class that is not a delegate subtype is ignored, and the form keeps its
                // base behaviour only.
                if (IPaConditionEditProxy.class.isAssignableFrom(aClass)) {

                    // Needs a public constructor taking PaConditionEdit; without one the second
                    // message is thrown, and any failure inside the constructor gives the generic
                    // third one.
                    Constructor<? extends IPaConditionEditProxy> constructor = aClass.getConstructor(PaConditionEdit.class);
                    iproxy = constructor.newInstance(this);
                    iproxyCopy = iproxy;
                }
            } catch (ClassNotFoundException e) {
                throw new KDBizException(ResManager.loadKDString("参数PROXY_CLASS需为继承IPaConditionEditProxy的代理类全类名", "PaConditionEdit_0", "fi-pa-formplugin", new Object[0]));
            } catch (NoSuchMethodException e) {
                throw new KDBizException(ResManager.loadKDString("代理类需提供入参PaConditionEdit构造方法", "PaConditionEdit_1", "fi-pa-formplugin", new Object[0]));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("代理类构造异常", "PaConditionEdit_2", "fi-pa-formplugin", new Object[0]));
            }
        }

        if (iproxy != null) {
            // The delegate's hook runs before the base initialization.
            iproxy.initialize();
        }
        super.initialize();
    }


    @Override
    public void click(EventObject evt) {
        if (iproxy != null) {
            iproxy.click(evt);
        } else {
            iproxy = iproxyCopy;
            // Errors from the inherited click are shown as a notification with their message
            // instead of propagating.
            try {
                super.click(evt);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        if (iproxy != null) {
            iproxy.treeNodeClick(e);
        } else {
            iproxy = iproxyCopy;
            String nodeId = e.getNodeId().toString();
            String nonFdStr = this.getView().getFormShowParameter().getCustomParam("nonFields");
            // "nonFields" is a JSON set of node ids that may not be inserted. If it holds
            // "billno", clicking that node does nothing, while any other id is inserted into the
            // expression.
            if (StringUtils.isNotBlank(nonFdStr)) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                if (!nonSet.contains(nodeId)) {
                    FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
                }
            } else {
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
            }
        }
    }

    public void setIproxy(IPaConditionEditProxy iproxy) {
        this.iproxy = iproxy;
    }

    public IPaConditionEditProxy getIproxy() {
        return iproxy;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        // Without a delegate, F7 lookups keep their default filters.
        if (iproxy == null) {
            return;
        }
        iproxy.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        // Registered here so that beforeF7Select receives lookups from the grid.
        filterGrid.addBeforeF7SelectListener(this);

        Search se = getControl("searchap");
        se.addEnterListener(event -> {
            // Text is lowercased and trimmed before searching; empty text restores the full tree.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(event.getText())) {
                searchTreeNode(event.getText().toLowerCase().trim());
            } else {
                rebuildTree(null);
            }
        });

    }

    private void searchTreeNode(String text) {
        // Each search starts from the full tree in the param, so it replaces the previous result
        // rather than narrowing it.
        String treeNodeString = (String) this.getView().getFormShowParameter().getCustomParams().get("treenodes");
        TreeNode node = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        List<TreeNode> treeNodes = new ArrayList<>(16);
        boolean hasNode = getTreeNodeListByText(node, treeNodes, text);
        TreeView mTree = getControl("tv_fields");
        mTree.deleteAllNodes();
        if (hasNode) {
            // The matches arrive as a flat list of new nodes carrying parent ids; buildBillTree
            // assembles them into the one node that is shown.
            TreeNode treeNode = EntityTreeUtil.buildBillTree(treeNodes);
            mTree.addNode(treeNode);
            treeNodes.forEach(nod -> {
                List<TreeNode> children = nod.getChildren();
                // Each collected node with children that is not yet expanded is opened, so the
                // matches are visible.
                if (children != null && children.size() > 0 && !nod.isExpend()) {
                    nod.setIsOpened(true);
                    mTree.expand(nod.getId());
                }
            });
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("查无结果。", "PaConditionEdit_3", "fi-pa-formplugin", new Object[0]));
        }
    }

    private void rebuildTree(TreeNode treeNode) {
        if (treeNode == null) {
            String treeNodeString = (String) this.getView().getFormShowParameter().getCustomParams().get("treenodes");
            treeNode = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        }
        TreeView mTree = getControl("tv_fields");
        mTree.deleteAllNodes();
        mTree.addNode(treeNode);
    }

    /**
     * Post-order walk: every child is visited even after a match, and a node is added after its
     * descendants. Example: root "Bill" > "Header" > "Amount". Searching "amo" adds Amount for its
     * text, then Header and Bill because a child matched, and the result is true.
     */
    private boolean getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        boolean extraJudge = true;
        if (searchExtraJudge != null) {
            extraJudge = searchExtraJudge.apply(node, text);
        }
        boolean childMatched = false;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                boolean hasChild = getTreeNodeListByText(child, treeNodes, text);
                childMatched = childMatched || hasChild;
            }
        }
        if (childMatched || (node.getText().toLowerCase().contains(text.toLowerCase()) && extraJudge)) {
            treeNodes.add(new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData()));
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void afterBindData(EventObject e) {

        if (iproxy != null) {

            iproxy.afterBindData(e);
        } else {
            iproxy = iproxyCopy;
            try {
                // As in click, errors from the inherited binding become a notification.
                super.afterBindData(e);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }



    @Override
    protected String tranExpression(String expression) {
        String tranExpressionReturnData = "";
        if (iproxy != null) {
            tranExpressionReturnData = iproxy.tranExpression(expression);
        } else {
            iproxy = iproxyCopy;
            tranExpressionReturnData = super.tranExpression(expression);
        }
        return tranExpressionReturnData;
    }


}
