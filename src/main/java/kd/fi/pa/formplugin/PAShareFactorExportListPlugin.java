/*
 * List plugin for share factors that handles the toolbar's import and export buttons. Both actions
 * first resolve an analysis system and then a model within it from the list's control filters,
 * falling back to a default model id held in the page cache; if either is missing, a tip is shown
 * and nothing else happens. Import opens the upload form for the model. Export loads the selected
 * factors, or every factor of the model, and builds a file through ShareFactorExportHandler. It
 * then stores check data for the temporary file in a shared distributed cache and starts the
 * download. Each action runs only if invoking the matching operation does not fail.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ShareFactorExportHandler;

public class PAShareFactorExportListPlugin extends AbstractListPlugin {

    /**
     * Static, so one cache handle is shared by every instance of this plugin; it is used only to
     * record data about exported temporary files.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");// 绑定工具栏监听
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Clicks on any other toolbar item are ignored.
        if ("importdatas".equals(itemKey) || "exportdatas".equals(itemKey)) {
            //1.检查分析体系、分析模型是否选择
            Long analysisSystem = getAnalysisSystem();
            Long analysisModel = null;
            // The model is resolved only after a system is found, because the lookup of the model
            // is limited to that system.
            if (analysisSystem == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择分析体系。",
                                "PAShareFactorExportListPlugin_0", "fi-pa-formplugin", new Object[0]));
                return;
            } else {
                analysisModel = getAnalysisModel(analysisSystem);
                if (analysisModel == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择分析模型。",
                                    "PAShareFactorExportListPlugin_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }
            }
            //2.执行导入或者导出
            if ("importdatas".equals(itemKey)) {
                //先检查权限
                boolean check = this.checkPermission("importdatas");
                if (check) {
                    PAUploadFileFormPlugin.openForm(analysisModel, null, this);
                }
            } else if ("exportdatas".equals(itemKey)) {
                //先检查权限
                boolean check = this.checkPermission("exportdatas");
                if (check) {
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    QFilter[] filters;
                    // With nothing selected, every factor of the model is exported; otherwise the
                    // ids of the selected rows narrow the export, still within the model.
                    if (selectedRows == null || selectedRows.isEmpty()) {
                        filters = new QFilter[]{new QFilter("analysis_model", "=", analysisModel)};
                    } else {
                        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                        filters = new QFilter[]{new QFilter("analysis_model", "=", analysisModel), new QFilter("id", "in", primaryKeyValues)};
                    }
                    //查询动因数据
                    DynamicObject[] shareFactorDatas = BusinessDataServiceHelper.load("pa_sharefactor", "id,name,number,analysis_system,analysis_model,unitfield,factortype,dimension,describe,share_factor_entry.dimensionjson,share_factor_entry.dimensionjson_tag,share_factor_entry.value", filters);
                    //组织导出参数
                    ShareFactorExportHandler handler = new ShareFactorExportHandler();
                    DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModel, "pa_analysismodel");
                    ExportParam ep = ExportParam.createDataExportParam(analysisModelObj, shareFactorDatas);
                    //生成导出文件
                    String url = handler.exportData(ep);
                    // redis缓存里添加导出临时文件的校验数据
                    String tempFileId = UrlUtil.getParam(url, "id");
                    Map<String, Object> refEntityMap = new HashMap<>(2);
                    refEntityMap.put("appId", "pa");
                    refEntityMap.put("entityNum", "pa_sharefactor");
                    refEntityMap.put("permissionItemId", "4730fc9f000004ae");
                    // The app, entity and permission item are stored as a JSON string under the
                    // prefixed file id, with a lifetime of 120 × 60 = 7200.
                    redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 120 * 60);   // 缓存2小时
                    this.getView().download(url);

                }
            }
        }
    }

    /**
     * Runs the operation itself and treats a null result or a successful one as permission
     * granted; on failure the result is shown to the user and false is returned.
     */
    private boolean checkPermission(String operationKey) {
        OperationResult operationResult = getView().invokeOperation(operationKey);
        if (operationResult == null) {
            return true;
        }
        if (operationResult.isSuccess()) {
            return true;
        }
        getView().showOperationResult(operationResult);
        return false;
    }

    /**
     * 获取当前选择的分析体系Id
     *
     * @return
     */
    private Long getAnalysisSystem() {
        // The system id filter wins; without it the system is looked up by exact name. The result
        // is null when the view has no control filters or no match is found, and parseLong throws
        // if the filter value is not numeric.
        Long analysisSystem = null;
        IListView listView = (IListView) this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters != null) {
            List<Object> analysisSystemSelect = controlFilters.getFilter("analysis_system.id");
            if (analysisSystemSelect != null && !analysisSystemSelect.isEmpty()) {
                //如果选择了分析体系
                analysisSystem = Long.parseLong(analysisSystemSelect.get(0).toString());
            } else {
                //根据分析体系名称获取
                List<Object> anaSysNameList = controlFilters.getFilter("analysis_system.name");
                if (anaSysNameList != null && !anaSysNameList.isEmpty()) {
                    // When several systems share the name, the first row returned is used.
                    DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[]{new QFilter("name", "=", anaSysNameList.get(0).toString())});
                    if (anaSys != null && !anaSys.isEmpty()) {
                        analysisSystem = anaSys.get(0).getLong("id");
                    }
                }
            }
        }
        return analysisSystem;
    }

    /**
     * 获取当前选择的分析模型Id
     *
     * @param analysisSystem
     * @return
     */
    private Long getAnalysisModel(Long analysisSystem) {
        // Order of resolution: an id filter, checked against the system; otherwise a name filter,
        // searched within the system; otherwise the page cache entry "modelComboItem". For
        // example, if the id filter holds 100 but model 100 belongs to another system, exists()
        // returns false and the cached default is used; if that entry is empty, null is returned
        // and the caller shows the model tip.
        IListView listView = (IListView) this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        Long analysisModel = null;
        if (controlFilters != null) {
            List<Object> analysisModelSelect = controlFilters.getFilter("analysis_model.id");
            if (analysisModelSelect != null && !analysisModelSelect.isEmpty()) {
                //由分析模型Id获得
                Long analysisModelId = Long.parseLong(analysisModelSelect.get(0).toString());
                //判断模型是否合法
                QFilter analysisSystemFilter = new QFilter("analysis_system", "=", analysisSystem);
                QFilter analysisModelFilter = new QFilter("id", "=", analysisModelId);
                if (QueryServiceHelper.exists("pa_analysismodel", new QFilter[]{analysisSystemFilter, analysisModelFilter})) {
                    analysisModel = analysisModelId;
                } else {
                    // The cached default is used without checking that it belongs to the given
                    // system.
                    String defaultModelIdStr = this.getPageCache().get("modelComboItem");
                    if (StringUtils.isNotEmpty(defaultModelIdStr)) {
                        analysisModel = Long.valueOf(defaultModelIdStr);
                    }
                }
            } else {
                //由分析模型名称获得
                List<Object> anaModelNameList = controlFilters.getFilter("analysis_model.name");
                if (anaModelNameList != null && !anaModelNameList.isEmpty()) {
                    // The lookup by name keeps to the given system and takes the first match
                    // when several of its models share the name.
                    DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[]{new QFilter("name", "=", anaModelNameList.get(0).toString()), new QFilter("analysis_system", "=", analysisSystem)});
                    if (anaModel != null && !anaModel.isEmpty()) {
                        analysisModel = anaModel.get(0).getLong("id");
                    } else {
                        String defaultModelIdStr = this.getPageCache().get("modelComboItem");
                        if (StringUtils.isNotEmpty(defaultModelIdStr)) {
                            analysisModel = Long.valueOf(defaultModelIdStr);
                        }
                    }
                } else {
                    // With no model filter at all, only the cached default can supply the model.
                    String defaultModelIdStr = this.getPageCache().get("modelComboItem");
                    if (StringUtils.isNotEmpty(defaultModelIdStr)) {
                        analysisModel = Long.valueOf(defaultModelIdStr);
                    }
                }
            }
        }
        // When the view has no control filters, the cache fallback is never reached and null is
        // returned.
        return analysisModel;
    }
}
