/*
 * List plugin for business-rule plans that handles the "manualexecute" operation after it runs. It
 * requires exactly one selected row, and that plan must be enabled. It then opens the
 * business-rule execution view through PAF7Util with the plan's analysis system, model and id. The
 * org passed is taken from the list's use-org filter when one is set.
 */
package kd.fi.pa.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.formplugin.util.PAF7Util;

/**
 * @description: 业务规则方案list插件
 */
public class PABusinessPlanListPlugin extends PABusinessListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        if ("manualexecute".equals(operateKey)){
            // 获取选中行主键
            Object[] idArr = getSelectedRows().getPrimaryKeyValues();
            // No selection or several selected rows stop here with a tip.
            if (idArr.length != 1){
                view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "PABusinessPlanListPlugin_0", "fi-pa-formplugin", new Object[]{}));
                return;
            }
            // 获取业务规则方案单据数据
            DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(idArr[0],"pa_businessplan");
            // 启用行才能手工执行
            if(!"1".equals(dyo.getString("enable"))){
                view.showTipNotification(ResManager.loadKDString("仅启用状态为可用的数据可以手工执行。", "PABusinessPlanListPlugin_1", "fi-pa-formplugin", new Object[]{}));
                return;
            }

            // 取list使用组织过滤条件作为使用组织
            Object useOrgObj = null;
            // Only the first value of the "useorg.id" list filter is used. Without that filter,
            // the plan's own useorg_id is passed instead.
            ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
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

            // 打开业务规则执行界面
            PAF7Util.showBusinessExecute(view,
                    dyo.get("analysissystem_id"),
                    dyo.get("analysismodel_id"),
                    useOrgObj != null ? useOrgObj : dyo.get("useorg_id"),
                    idArr[0],
                    null,
                    this);
        }
    }
}
