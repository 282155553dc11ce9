/*
 * Customises the search list of data-sync parameter records. When the filter panel is built, the
 * model filter column gets one option per analysis model of the system already chosen in the
 * list's control filter. Enabling a record is cancelled when its model fails the model-version
 * check.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * @desc 数据提取搜索列表
 */
public class PASyncDataParamListPlugin extends AbstractListPlugin {

    /**
     * The column is found by the field name model.name; if the scheme has no such column, nothing
     * is changed.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 赋值 model
        SchemeFilterColumn modelSchemeFilterColumn = (SchemeFilterColumn) args.getSchemeFilterColumns().stream()
            .filter(v -> v.getFieldName().equals("model.name"))
            .findFirst().orElse(null);
        if (modelSchemeFilterColumn == null) {
            return;
        }
        modelSchemeFilterColumn.setComboItems(getComboItemList());
    }

    /**
     * Builds options from the first value of the system.id control filter, parsed as a long id.
     * With no control filters, no system filter or an empty id, the column gets an empty option
     * list. Each model becomes a visible item with its name as caption and its id as a string
     * value, so id 1001 gives value "1001".
     */
    private List<ComboItem> getComboItemList() {
        List<ComboItem> comboItemList = new ArrayList<>();
        ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
        if (controlFilters == null) {
            return comboItemList;
        }
        List<Object> filterList = controlFilters.getFilter("system.id");
        if (filterList == null || filterList.isEmpty()) {
            return comboItemList;
        }
        String systemId = (String)filterList.get(0);
        if (StringUtils.isEmpty(systemId)) {
            return comboItemList;
        }

        DynamicObjectCollection dyCol = PAAnalysisModelHelper.queryModelByAnaSystem(new Object[]{Long.parseLong(systemId)});
        dyCol.forEach(dy -> {
            long id = dy.getLong("id");
            String name = dy.getString("name");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(String.valueOf(id));
            item.setItemVisible(true);
            comboItemList.add(item);
        });

        return comboItemList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the enable status change is checked: the pa_syncdataparam record of the first
        // selected row is loaded, and if checkModelNewVersion returns a message it is shown and
        // the operation cancelled.
        if (args.getSource() instanceof StatusConvert) {
            StatusConvert source = (StatusConvert)args.getSource();
            if ("enable".equals(source.getOperateKey())) {
                Object primaryKeyValue = source.getListSelectedData().get(0).getPrimaryKeyValue();
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pa_syncdataparam");
                
                String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(dynObj.getLong("model_id"));
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    getView().showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                }
            }
        }
    }

}
