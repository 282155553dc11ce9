/*
 * Runs the list view of share factor records ("pa_sharefactor"): it presets analysis system and
 * model on new bills, guards the disable and delete operations, and fills the filter panel's
 * analysis system and model choices. Deletion is a two-step path: beforeDoOperation checks the
 * selected rows and opens a Yes/No confirm tagged with a callback id, then confirmCallBack deletes
 * the currently selected ids and refreshes the list. The page cache key "modelComboItem" is
 * cleared in filterContainerInit and then holds the default model chosen by setModelBySystemId.
 */
package kd.fi.pa.formplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.helper.PARuleHelper;

public class PAShareFactorListPlugin extends AbstractListPlugin {

    /**
     * Matches records whose "enable" field equals "1"; used when loading system choices and
     * building the model filter in setModelBySystemId.
     */
    private static final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

    /**
     * Acts only when a new bill opens; the system and model are taken from the list's control
     * filters and passed to the bill as custom params "analysis_system" and "analysis_model".
     */
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        BillShowParameter bsp = args.getParameter();
        if(BillOperationStatus.ADDNEW == bsp.getBillStatus()) {
            IListView listView = (IListView) getView();
            ControlFilters controlFilters = listView.getControlFilters();
            if (controlFilters != null) {
                // 预置分析体系
                Long analysisSystem = null;
                List<Object> analysisSystemSelect = controlFilters.getFilter("analysis_system.id");
                if (analysisSystemSelect != null && !analysisSystemSelect.isEmpty()) {
                    // Only the first selected value is used; going through toString lets the
                    // filter value be a String or a number, e.g. "1024" or 1024 both give 1024L.
                    analysisSystem = Long.parseLong(analysisSystemSelect.get(0).toString());
                    bsp.setCustomParam("analysis_system", analysisSystem);
                } else {
                    // With no id filter the system is looked up by name, and the first matching
                    // row's id is used when several share the name.
                    List<Object> anaSysNameList = controlFilters.getFilter("analysis_system.name");
                    if (anaSysNameList != null && !anaSysNameList.isEmpty()) {
                        DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id",
                                new QFilter[]{new QFilter("name", QCP.equals, anaSysNameList.get(0).toString())});
                        if (anaSys != null && !anaSys.isEmpty()) {
                            analysisSystem = anaSys.get(0).getLong("id");
                            bsp.setCustomParam("analysis_system", analysisSystem);
                        }
                    }
                }
                // 预置分析模型
                List<Object> analysisModelSelect = controlFilters.getFilter("analysis_model.id");
                if (analysisModelSelect != null && !analysisModelSelect.isEmpty()) {
                    Long analysisModel = Long.parseLong(analysisModelSelect.get(0).toString());
                    // Ties the model to the system resolved above, so a model id is preset only
                    // when that model exists under that system.
                    QFilter analysisSystemFilter = new QFilter("analysis_system", QCP.equals, analysisSystem);
                    QFilter analysisModelFilter = new QFilter("id", QCP.equals, analysisModel);
                    if (QueryServiceHelper.exists("pa_analysismodel",
                            new QFilter[]{analysisSystemFilter, analysisModelFilter})) {
                        bsp.setCustomParam("analysis_model", analysisModel);
                    }
                } else {
                    List<Object> anaModelNameList = controlFilters.getFilter("analysis_model.name");
                    if (anaModelNameList != null && !anaModelNameList.isEmpty()) {
                        // The name lookup keeps to the system chosen above.
                        DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                                new QFilter[]{new QFilter("name", QCP.equals, anaModelNameList.get(0).toString()),
                                        new QFilter("analysis_system", QCP.equals, analysisSystem)});
                        if (anaModel != null && !anaModel.isEmpty()) {
                            bsp.setCustomParam("analysis_model", anaModel.get(0).getLong("id"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key decides the branch; "disable" is matched ignoring case, while "delete"
        // must match exactly.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = this.getView();
        if ("disable".equalsIgnoreCase(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Loads the selected records keyed by primary key, so each check below reads the
                // stored "enable", "id" and "number" fields.
                Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_sharefactor");
                Iterator iterator = objMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<Object, DynamicObject> entry = (Entry) iterator.next();
                    DynamicObject shareFactor = entry.getValue();
                    String enableStatus = shareFactor.getString("enable");
                    // Only enabled records are checked for references, since a disabled one has
                    // nothing to disable. The loop does not stop, so each referenced record
                    // cancels the operation and shows its own tip.
                    if (EnableStatusEnum.enable.getCodeString().equals(enableStatus)) {
                        Long id = (Long) shareFactor.get("id");
                        String number = (String) shareFactor.get("number");
                        if (BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id)) {
                            args.setCancel(true);
                            view.showTipNotification(String.format(ResManager.loadKDString("编号[%s]被引用不允许禁用，请重新选择。", "PAShareFactorListPlugin_0", "fi-pa-formplugin", new Object[0]), number));
                        }
                    }
                }
            }
        } else if ("delete".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Collects numbers of records that already hold factor entry rows; they are joined
                // into the confirm text, in no fixed order since this is a HashSet.
                Set<String> existEntryNumbers = new HashSet(1);
                Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_sharefactor");
                Iterator iterator = objMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<Object, DynamicObject> entry = (Entry) iterator.next();
                    DynamicObject shareFactor = entry.getValue();
                    String enableStatus = shareFactor.getString("enable");
                    // Delete stops at the first enabled or referenced record with one tip and no
                    // confirm, so records later in the map are not checked.
                    if (EnableStatusEnum.enable.getCodeString().equals(enableStatus)) {
                        view.showTipNotification(ResManager.loadKDString("启用状态的数据不允许删除，请重新选择。", "PAShareFactorListPlugin_1", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                    Long id = (Long) shareFactor.get("id");
                    String number = shareFactor.getString("number");
                    if (BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id)) {
                        view.showTipNotification(String.format(ResManager.loadKDString("编号[%s]被引用不允许删除，请重新选择。", "PAShareFactorListPlugin_2", "fi-pa-formplugin", new Object[0]), number));
                        return;
                    }
                    DynamicObjectCollection factorEntry = shareFactor.getDynamicObjectCollection("share_factor_entry");
                    if (factorEntry != null && !factorEntry.isEmpty()) {
                        existEntryNumbers.add(number);
                    }
                }
                // Example: selected records A and B both have factor entries, so the message names
                // "A,B" and uses callback id "confirmDeleteExistFactorEntry"; with no entries
                // anywhere the generic warning and "confirmDeleteFactor" are used.
                if (!existEntryNumbers.isEmpty()) {
                    view.showConfirm(String.format(ResManager.loadKDString("编号[%s]分摊因子已维护因子值，是否继续删除？", "PAShareFactorListPlugin_3", "fi-pa-formplugin", new Object[0]), String.join(",", existEntryNumbers)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmDeleteExistFactorEntry", this));
                } else {
                    view.showConfirm(ResManager.loadKDString("数据删除后无法恢复，是否继续删除？", "PAShareFactorListPlugin_4", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmDeleteFactor", this));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // Only a Yes answer proceeds, and both callback ids lead to the same deletion.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmDeleteExistFactorEntry".equals(key) || "confirmDeleteFactor".equals(key)) {
                // Ids are read from the selection at callback time, not from the rows checked in
                // beforeDoOperation.
                Set<Long> selectRowIds = this.getSelectRowIds();
                if (selectRowIds != null && !selectRowIds.isEmpty()) {
                    QFilter deleteIdFilter = new QFilter("id", "in", selectRowIds);
                    // The returned count of deleted records is shown in the success message, e.g.
                    // "3" when three rows were removed.
                    int successDelete = DeleteServiceHelper.delete("pa_sharefactor", new QFilter[]{deleteIdFilter});
                    IFormView view = this.getView();
                    view.showSuccessNotification(String.format(ResManager.loadKDString("成功删除%d条数据。", "PAShareFactorListPlugin_5", "fi-pa-formplugin", new Object[0]), successDelete));
                    // Refreshes the list so deleted rows disappear from view.
                    view.invokeOperation("refresh");
                }
            }

        }
    }

    /**
     * Returns null, not an empty set, when nothing is selected, which is why callers check for
     * null. Each key goes through toString and Long.parseLong, so "1024" becomes 1024L.
     */
    private Set<Long> getSelectRowIds() {
        Set<Long> selectIds = null;
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            selectIds = new HashSet(primaryKeyValues.length);
            for (Object primaryKeyValue : primaryKeyValues) {
                selectIds.add(Long.parseLong(primaryKeyValue.toString()));
            }
        }
        return selectIds;
    }

    // 点击查询按钮时，处理分析体系、分析模型下拉过滤的默认选中
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        // A null common filter passes an empty string; otherwise the first value under the
        // "FieldName" key is passed along with the system and model id field names.
        PARuleHelper.processFilterItemSelectedByDefault(args,getPageCache(),currentCommonFilter==null?"":currentCommonFilter.get("FieldName").get(0).toString(),
                "analysis_system.id","analysis_model.id");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        IListView listView = (IListView) getView();
        IPageCache pageCache = getPageCache();
        // Clears the cached default model before the combos are rebuilt, so a value from an
        // earlier load is not left behind.
        pageCache.put("modelComboItem",null);
        ControlFilters controlFilters = listView.getControlFilters();
        FilterColumn systemFilter = args.getFilterColumn("analysis_system.name");
        FilterColumn modelFilter = args.getFilterColumn("analysis_model.name");
        // With no control filters, system choices come from enabled systems, the first becomes the
        // default, and models are loaded for it.
        if (controlFilters == null) {
            List<ComboItem> systemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting",enableFilter);
            PARuleHelper.setComboItems(systemFilter, systemComboItem);
            // No enabled system means no model can be chosen, so the model combo gets empty items
            // and the method returns before reading the first system.
            if (systemComboItem.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter,PARuleHelper.getEmptyComboItems());
                return;
            }
            String systemStr = systemComboItem.get(0).getValue();
            systemFilter.setDefaultValue(systemStr);
            // The combo value is parsed with Long.valueOf, so it is expected to hold the numeric
            // system id as text.
            setModelBySystemId(modelFilter,Long.valueOf(systemStr),pageCache);
        }else {
            List<Object> systemList = controlFilters.getFilter("analysis_system.id");
            if (systemList != null && !systemList.isEmpty()) {
                // Casts the first filter value straight to String, so it must already be a String
                // here.
                String systemStr = (String)systemList.get(0);
                setModelBySystemId(modelFilter,Long.valueOf(systemStr),pageCache);
            }else {
                // No system chosen in the control filters leaves the model combo empty.
                PARuleHelper.setComboItems(modelFilter,PARuleHelper.getEmptyComboItems());
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        // Local filter with the same "enable" equals "1" condition as the static field, built anew
        // for each call.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        switch (fieldName) {
            case "analysis_model.id":
                // A list without control filters has no system chosen in either case.
                List<Object> anaSysList = controlFilters == null ? null : controlFilters.getFilter("analysis_system.id");
                if (anaSysList != null && !anaSysList.isEmpty()) {
                    // The model id lookup is narrowed to the chosen system, enabled models and the
                    // helper's period filter; without a chosen system no filter is added.
                    qFilters.add(new QFilter("analysis_system", QCP.equals, Long.parseLong(anaSysList.get(0).toString())).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                }
                break;
            case "analysis_model.name":
                List<Object> anaSysNameList = controlFilters == null ? null : controlFilters.getFilter("analysis_system.name");
                // The name-based lookup needs a non-empty system name; otherwise it shows a tip
                // and cancels the F7 selection.
                if (anaSysNameList != null && !anaSysNameList.isEmpty() && !StringUtils.isEmpty(anaSysNameList.get(0).toString())) {
                    // Several enabled systems may share the name, so every matching id is
                    // collected and models are filtered with an "in" condition.
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting","id",new QFilter("name",QCP.equals,anaSysNameList.get(0)).and(enableFilter).toArray());
                    Set<Object> systemIdSet = new HashSet<>(anaSystem.size());
                    anaSystem.forEach(dyo->systemIdSet.add(dyo.get("id")));
                    // An empty set yields an in-filter on no values.
                    qFilters.add(new QFilter("analysis_system", QCP.in, systemIdSet).and(enableFilter));
                    qFilters.add(PARuleHelper.getAnalysisPeriodFilter());
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorListPlugin_6", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            // The name case has no break and falls into default, which only breaks.
            default:
                break;
        }
    }

    /**
     * Builds one filter of system, enabled status and the helper's period and date-time filters,
     * and loads the model choices with it. A default is set and cached only for a
     * CommonFilterColumn: the first item's value, or null when the system has no matching model.
     */
    private void setModelBySystemId(FilterColumn modelFilter, Long system,IPageCache pageCache){
        QFilter qFilter = (new QFilter("analysis_system", QCP.equals, system)).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel());
        List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel",qFilter);
        PARuleHelper.setComboItems(modelFilter,modelComboItems);
        if (modelFilter instanceof CommonFilterColumn) {
            String defaultModel = modelComboItems.isEmpty() ? null : modelComboItems.get(0).getValue();
            modelFilter.setDefaultValue(defaultModel);
            pageCache.put("modelComboItem",defaultModel);
        }
    }

}
