/*
 * Fills in period references on business-rule list rows before they are shown, and starts manual
 * execution of one selected rule. Before packaging, it finds the period dimension of each row's
 * analysis model and works out which base entity that dimension uses. It then batch-loads start
 * and end periods for each base entity other than bd_period and swaps them into the rows. Three
 * passes over the page share a list and an array indexed by row position. After the manual execute
 * operation, it checks the selection and the rule's state, then opens the execution view with the
 * list's org filter or the rule's own org.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PAF7Util;

/**
 * 业务规则列表插件
 */
public class PABusinessRuleListPlugin extends PABusinessListPlugin {
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        int cnt = pageData.size();
        // Holds one entry per row, null when the model has no period dimension, so later passes
        // can read it by the same row index.
        List<Object> dimIdList = new ArrayList<>(cnt);
        // 查找每行分析模型中的周期维度，没有则记为空
        for (DynamicObject data : pageData) {
            DynamicObjectCollection dimCol = data.getDynamicObject("analysismodel").getDynamicObjectCollection("dimension_entry");
            Long periodDimId = null;
            for (DynamicObject dyo : dimCol) {
                // Only the first dimension whose necessity code matches PERIOD is used, because of
                // the break.
                if (DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))) {
                    periodDimId = dyo.getLong("dimension_id");
                    break;
                }
            }
            dimIdList.add(periodDimId);
        }
        // Duplicates and nulls are dropped so the cache load gets each real dimension id once; for
        // example, five rows sharing two models give at most two ids.
        Set<Object> dimIdSet = new HashSet<>(dimIdList);
        dimIdSet.remove(null);
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(dimIdSet.toArray(),
                "pa_dimension");
        Map<String, Set<Object>> periodIdMap = new HashMap<>(dimMap.size());
        // Stores each row's base entity id so the final pass does not resolve dimensions again;
        // the index i must advance in step with the pageData iteration.
        String[] baseEntityIdArr = new String[cnt];
        int i = 0;
        // 按基础资料分组收集周期ID
        for (DynamicObject data : pageData) {
            Object dimId = dimIdList.get(i);
            String baseEntityId = dimId == null ? null : FormPluginUtil.getBaseEntityIdByDimension(dimMap.get(dimId));
            baseEntityIdArr[i++] = baseEntityId;
            // Rows with no base entity, or with bd_period as the base entity, add no ids and are
            // later left unchanged.
            if (!StringUtils.isEmpty(baseEntityId) && !"bd_period".equals(baseEntityId)) {
                Set<Object> periodIdSet = periodIdMap.computeIfAbsent(baseEntityId, k -> new HashSet<>(8));
                // A raw id is collected only when the packaged reference object is null, which
                // means the platform could not fill it in.
                if (data.get("startperiod") == null) {
                    periodIdSet.add(data.get("startperiod_id"));
                }
                if (data.get("endperiod") == null) {
                    periodIdSet.add(data.get("endperiod_id"));
                }
            }
        }
        Map<String, Map<Object, DynamicObject>> periodMap = FormPluginUtil.getBaseEntityDataMap(periodIdMap);
        i = 0;
        for (DynamicObject data : pageData) {
            String baseEntityId = baseEntityIdArr[i++];
            Map<Object, DynamicObject> periodDataMap = periodMap.get(baseEntityId);
            // A null or empty map means nothing was loaded for this base entity, so the row keeps
            // whatever the platform packaged; so does a period whose id was not loaded.
            if (periodDataMap != null && !periodDataMap.isEmpty()) {
                // getOrDefault keeps the existing reference when this row's id was not among the
                // loaded records.
                data.set("startperiod", periodDataMap.getOrDefault(data.get("startperiod_id"), data.getDynamicObject("startperiod")));
                data.set("endperiod", periodDataMap.getOrDefault(data.get("endperiod_id"), data.getDynamicObject("endperiod")));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        if ("manualexecute".equals(operateKey)) {
            Object[] idArr = this.getSelectedRows().getPrimaryKeyValues();
            // Zero or several selected rows both stop here with a tip.
            if (idArr.length != 1) {
                view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "PABusinessRuleListPlugin_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(idArr[0], "pa_businessrule");
            // Execution requires enable equal to "1" and status equal to "C"; any other pair, such
            // as enable "1" with status "A", shows the tip and returns.
            if (!"1".equals(dyo.getString("enable")) || !"C".equals(dyo.getString("status"))) {
                view.showTipNotification(ResManager.loadKDString("仅启用状态为可用且数据状态为已审核的数据可以手工执行。",
                    "PABusinessRuleListPlugin_1", "fi-pa-formplugin", new Object[0]));
                return;
            }
            // 取列表的组织过滤
            Object useOrgObj = null;
            // Assumes the view is a list view; the first value of the useorg.id control filter, if
            // present, takes priority over the rule's own useorg_id.
            ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
            Map<String, ControlFilter> filters = controlFilters.getFilters();
            if (filters != null) {
                ControlFilter controlFilter = filters.get("useorg.id");
                if (controlFilter != null) {
                    List<Object> valueList = controlFilter.getValue();
                    if (valueList != null && !valueList.isEmpty()) {
                        useOrgObj = valueList.get(0);
                    }
                }
            }
            PAF7Util.showBusinessExecute(view, dyo.get("analysissystem_id"), dyo.get("analysismodel_id"),
                useOrgObj != null ? useOrgObj : dyo.get("useorg_id"), null, idArr[0], this);
        }
    }
}
