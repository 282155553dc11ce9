/*
 * Builds the account tree beside the report. It loads the selected accounts, all their ancestors
 * and all their descendants from cache, creates one node per account under its parent, and adds a
 * root node with id "-1". The list plugin treats "-1" as the root, so selecting it reports on this
 * whole account set.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.helper.AccountHelper;

public class SumQueryReportTreeDataPlugin extends AbstractReportTreeDataPlugin {
	private static final Log logger = LogFactory.getLog(SumQueryReportTreeDataPlugin.class);

	/**
	 * Any exception while building the tree is rethrown as a report query error carrying its
	 * message.
	 */
	@Override
	public List<TreeNode> query(ReportQueryParam reportQueryParam, String selectedTreeNode) throws Throwable {
		try {
			// 数据模型对象化
			SumQueryDataModel sumQueryDataModel = new SumQueryDataModel(reportQueryParam);
			// 获得选中的所有会计科目
			Set<Long> accountIdSet = sumQueryDataModel.getAccountSetData();
			// 获得上级id
			Set<Long> parentAccountIdSet = AccountHelper.getAllParentIds(accountIdSet);
			// 同时需要下级id
			Set<Long> childAccountIdSet = AccountHelper.getAllChildIds(accountIdSet);

			// The set merges the three id groups so that an account in more than one group is
			// loaded once.
			Set<Long> idSet = new HashSet<>();
			idSet.addAll(accountIdSet);
			idSet.addAll(parentAccountIdSet);
			idSet.addAll(childAccountIdSet);
			// 从缓存中获取并查询会计科目
			Map<Object, DynamicObject> accountDyMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(),
					"bd_accountview");

			// Nodes follow the cache map's value order. The root is added last and has no parent
			// id.
			List<TreeNode> treeNodeList = accountDyMap.values().stream().map(this::createTreeNode).collect(Collectors.toList());
			TreeNode rootTreeNode = this.createRootTreeNode();
			treeNodeList.add(rootTreeNode);
			return treeNodeList;
		} catch (Exception ex) {
			throw new KDBizException(ex, BosErrorCode.reportQueryError,
					String.format(
							ResManager.loadKDString("数据查询左侧树构建失败：%s", "SumQueryReportTreeDataPlugin_1", "fi-pa-formplugin", new Object[0]), ex.getMessage()));
		}
	}


	/**
	 * The root is labelled "会计科目" (accounting account) and is expanded by default.
	 */
	private TreeNode createRootTreeNode() {
		TreeNode rootTreeNode = new TreeNode();
		rootTreeNode.setId("-1");
		rootTreeNode.setText(ResManager.loadKDString("会计科目", "SumQueryReportTreeDataPlugin_2", "fi-pa-formplugin", new Object[0]));
		rootTreeNode.setLongText(ResManager.loadKDString("会计科目", "SumQueryReportTreeDataPlugin_2", "fi-pa-formplugin", new Object[0]));
		rootTreeNode.setIsOpened(true);
		return rootTreeNode;
	}
	/**
	 * An account with no parent, or with a parent id of 0, is attached to the root "-1". All
	 * ancestors are loaded, so every other parent id refers to a node in the list.
	 */
	private TreeNode createTreeNode(DynamicObject accountDy) {
		String id = accountDy.getString("id");
		String name = accountDy.getString("name");

		String parentId = "-1";
		DynamicObject parentDy = accountDy.getDynamicObject("parent");
		if (parentDy != null && parentDy.getLong("id") != 0L) {
			parentId = parentDy.getString("id");
		}
		TreeNode treeNode = new TreeNode();
		treeNode.setId(id);
		treeNode.setText(name);
		treeNode.setLongText(name);
		treeNode.setParentid(parentId);
		treeNode.setIsOpened(true);
		return treeNode;
	}


}
