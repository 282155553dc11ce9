/*
 * Drives the send-entry grid "sendentryentity". In each row the user picks a dimension
 * (senddimension), a condition (combofield) and a set of dimension values. Clicking dimensionvalue
 * opens a picker chosen by the dimension's type: a base-data list, an assistant-data list, a
 * free-text editor or a dimension-info view. The picker's close callback, routed through
 * closedCallBack, writes the choice back into dimensionvalue, dimensiontext and dimensiontext_tag
 * on the current row. Changing the dimension or the condition clears those values on that row, and
 * the F7 filter keeps a dimension from being chosen in two rows. dimensiontext_tag keeps the full
 * selection, as a JSON map or raw text, while dimensionvalue and dimensiontext hold truncated
 * display copies.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

public class PAShareSendEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Both listeners must be registered here; without them click and beforeF7Select never receive
     * events for dimensionvalue and senddimension.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("dimensionvalue");
        BasedataEdit sendDimensionEdit = this.getView().getControl("senddimension");
        sendDimensionEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("senddimension".equals(name)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sendentryentity");
            if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
                return;
            }
            List<Object> dims = new ArrayList<>();
            for (DynamicObject dynamicObject : entryEntity) {
                Object dim = dynamicObject.get("senddimension");
                // Rows without a dimension add nothing, so they cannot put a null id into the
                // exclusion list.
                if (Objects.isNull(dim) || StringUtils.isBlank(dim.toString())) {
                    continue;
                }
                DynamicObject dimObj = (DynamicObject) dim;
                dims.add(dimObj.get("id"));
            }
            QFilter idFilter = new QFilter("id", "not in", dims);
            evt.addCustomQFilter(idFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, "dimensionvalue")) {
            // The row is read from the grid focus here, but callBackFormula looks up the current
            // row again when the picker closes and writes to that row.
            int index = model.getEntryCurrentRowIndex("sendentryentity");
            DynamicObject entryEntity = model.getEntryEntity("sendentryentity", index);
            long dimId = entryEntity.getLong("senddimension_id");
            // senddimension_id is 0 when the row has no dimension, so a tip is shown and no picker
            // opens; the same tip covers a dimension that cannot be loaded.
            if (dimId == 0L) {
                view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareSendEntryPlugin_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObject clickDimension = PADimensionHelper.loadDimension(dimId);
            if (Objects.isNull(clickDimension)) {
                view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareSendEntryPlugin_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            String dimensionType = clickDimension.getString("dimensiontype");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // An unrecognised dimensiontype code opens nothing.
            if (dimensionTypeEnum == null) {
                return;
            }
            switch (dimensionTypeEnum) {
                case DATABASE:
                    // For base-data dimensions, the source's primary key is passed to openListView
                    // as the entity number of the list to show.
                    DynamicObject dimensionsource = clickDimension.getDynamicObject("dimensionsource");
                    if (Objects.isNull(dimensionsource)) {
                        break;
                    }
                    Object pkValue = dimensionsource.getPkValue();
                    if (!Objects.isNull(pkValue)) {
                        Object[] selected = null;
                        Object ids = entryEntity.get("dimensionid");
                        // dimensiontext_tag holds the JSON map of primary key to name written by
                        // callBackFormula; its keys preselect rows in the list. An empty tag
                        // parses to null.
                        HashMap map = JSON.parseObject(entryEntity.getString("dimensiontext_tag"), HashMap.class);
                        // The tag map takes precedence for preselection, and dimensionid is used
                        // only when the tag is empty. For example, dimensionid "1,2" with no tag
                        // preselects "1" and "2".
                        if (map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
                            selected = ids.toString().split(",");
                        } else if (map != null) {
                            selected = map.keySet().toArray();
                        }
                        String pkStr = pkValue.toString();
                        // The enable/status filter and the dimension-type filter are each
                        // optional, so the result can be either one, their AND, or null.
                        QFilter filter = getEnableStatusFilter(pkStr);
                        QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(clickDimension);
                        if (!Objects.isNull(dimensionTypeQFilter)) {
                            if (Objects.isNull(filter)) {
                                filter = dimensionTypeQFilter;
                            } else {
                                filter = filter.and(dimensionTypeQFilter);
                            }
                        }
                        openListView(pkStr, selected, filter);
                    }
                    break;
                case ASSISTANTDATA:
                    // Assistant-data dimensions always list bos_assistantdata_detail, filtered to
                    // enabled, status-C rows of the group whose number is read here.
                    DynamicObject assistantSource = clickDimension.getDynamicObject("assistantsource");
                    Object number = assistantSource.get("number");
                    if (!Objects.isNull(number)) {
                        Object[] selected = null;
                        Object ids = entryEntity.get("dimensionid");
                        HashMap map = JSON.parseObject(entryEntity.getString("dimensiontext_tag"), HashMap.class);
                        if (map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
                            selected = ids.toString().split(",");
                        } else if (map != null) {
                            selected = map.keySet().toArray();
                        }
                        // This filter is never null, which openFuListView relies on when it calls
                        // and() on it.
                        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
                        openFuListView(number.toString(), selected, filter);
                    }
                    // return and break act the same here, because nothing follows the switch.
                    return;
                case OTHER:
                    // Free-text dimensions keep newline-separated text in the tag. When the tag is
                    // blank but a value exists, the commas are turned into newlines to seed the
                    // editor, so "a,b" becomes "a\nb". A blank value clears the seed even if a tag
                    // remains. callBackFormula's text mode reverses this by turning newlines back
                    // into commas.
                    String dimensionValueTag = entryEntity.getString("dimensiontext_tag");
                    String dimensionName = entryEntity.getString("senddimension.name");
                    String dimensionValue = entryEntity.getString("dimensionvalue");
                    if (StringUtils.isNotBlank(dimensionValue)) {
                        if (StringUtils.isBlank(dimensionValueTag))
                            dimensionValueTag = dimensionValue.replace(",", "\n");
                    } else {
                        dimensionValueTag = "";
                    }
                    PARuleHelper.openView(this, dimensionName, dimensionValueTag);
                    return;
                case DENUMS:
                    // For enumerated dimensions the tag is a JSON map, and its keys joined with
                    // commas are passed as the current selection. The action id
                    // "senderdimensioninfo" is the one closedCallBack routes to
                    // processDimensionInfoCloseBack.
                    String text = entryEntity.getString("dimensiontext_tag");
                    if (StringUtils.isNotBlank(text)) {
                        Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
                        }, new Feature[0]);
                        text = String.join(",", map.keySet());
                    }
                    PARuleHelper.openDimensionInfoView(this, text, clickDimension.getLong("id"), clickDimension.getString("name"), "senderdimensioninfo", true);
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "dimensionvalue":
                dimensionValueChange(rowIndex, propValue);
                break;
            case "senddimension":
                senddimensionChangeReset(rowIndex);
                break;
            case "combofield":
                // A cleared combofield reaches changeCondition as an empty code.
                changeCondition(rowIndex, Objects.toString(propValue, ""));
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object result = evt.getReturnData();
        switch (actionId) {
            case "bosAssCallBack":
                callBackFormula(evt, false);
                break;
            case "otherCallBack":
                callBackFormula(evt, true);
                break;
            case "senderdimensioninfo":
                PARuleHelper.processDimensionInfoCloseBack(this, result, "sendentryentity", "dimensionid", "dimensionvalue", "dimensiontext");
                break;
        }

    }

    /**
     * 按实体是否含启用、状态字段构造过滤条件
     * */
    private QFilter getEnableStatusFilter(String pkValue){
        // Creates an empty object of the entity only to inspect its properties, so the filter
        // adapts to entities that lack enable or status. An entity with both gives enable = 1 AND
        // status = C, and one with neither gives null.
        QFilter qFilter = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(pkValue);
        DataEntityPropertyCollection properties= dynamicObject.getDataEntityType().getProperties();
        if(properties.containsKey("enable")){
            qFilter = new QFilter("enable", "=", "1");
        }
        if (properties.containsKey("status")) {
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            if (qFilter == null) {
                qFilter = qFilterStatus;
            } else {
                qFilter = qFilter.and(qFilterStatus);
            }
        }
        return  qFilter;
    }



    // 处理列表选择或文本录入的回调，isStr 为 true 时返回值为文本
    private void callBackFormula(ClosedCallBackEvent e, boolean isStr) {
        // In list mode, each selected row is stored in a primary-key-to-name map serialized as
        // JSON for the tag, and the names are joined with commas for display. In text mode, the
        // raw text goes to the tag and its newlines become commas for display. A null return, such
        // as a cancelled picker, changes nothing.
        Object returnData = e.getReturnData();
        String dimensionValue;
        String content;

        if (returnData == null) {
            return;
        }

        // The row is looked up when the picker closes, not when it was opened.
        int row = getModel().getEntryCurrentRowIndex("sendentryentity");

        if (isStr){
            dimensionValue = returnData.toString().replace("\n", ",");
            content = returnData.toString();
        }
        else {
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            List<String> names = new ArrayList<>(data.size());
            // The map is keyed by primary key, so two rows with the same name both survive in the
            // map, and the name also appears twice in the display list.
            Map<Object, String> map = new HashMap<>(data.size());

            for (ListSelectedRow datum : data) {
                map.put(datum.getPrimaryKeyValue(), datum.getName());
                names.add(datum.getName());
            }
            dimensionValue = String.join(",", names);
            content = SerializationUtils.toJsonString(map);
        }

        // Only the display copies are truncated: dimensionvalue to 1024 characters and
        // dimensiontext to 255. The tag keeps everything, so a 300-character JSON keeps its first
        // 255 characters in dimensiontext and all 300 in the tag.
        getModel().setValue("dimensionvalue", (dimensionValue.length() > 1024 ? dimensionValue.substring(0, 1024) : dimensionValue), row);
        getModel().setValue("dimensiontext", (content.length() > 255 ? content.substring(0, 255) : content), row);
        getModel().setValue("dimensiontext_tag", content, row);
    }

    // 处理条件变更
    private void changeCondition(int rowIndex, String propValue) {
        // Codes A and B enable value entry, and C, D and E disable it. Any other code, including
        // the empty code for a cleared field, leaves the enable state unchanged. The reset below
        // runs for every code.
        switch (propValue) {
            case "A":
            case "B":
                getView().setEnable(true, rowIndex, "dimensionvalue");
                getView().updateView("dimensionvalue", rowIndex);
                break;
            case "C":
            case "D":
            case "E":
                getView().setEnable(false, rowIndex, "dimensionvalue");
                getView().updateView("dimensionvalue", rowIndex);
                break;
        }
        conditionChangeReset(rowIndex);
    }

    // 处理维度值变更
    private void dimensionValueChange(int rowIndex, Object propValue) {
        // A blank value clears the row's value fields. Otherwise the dimension's type is copied
        // into senddimtype. For base-data dimensions the source entity's key goes into
        // sendmatename, and for assistant-data dimensions sendmatename gets the fixed detail
        // entity.
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 如果维度值为空，清空维度id、维度值及文本
        if (Objects.isNull(propValue) || StringUtils.isBlank(propValue.toString())) {
            model.setValue("dimensionid", null, rowIndex);
            model.setValue("dimensionvalue", null, rowIndex);
            model.setValue("dimensiontext", null, rowIndex);
            model.setValue("dimensiontext_tag", null, rowIndex);
            view.updateView("dimensionid", rowIndex);
            view.updateView("dimensionvalue", rowIndex);
            view.updateView("dimensiontext", rowIndex);
            view.updateView("dimensiontext_tag", rowIndex);
            return;
        }
        DynamicObject entryEntity = model.getEntryEntity("sendentryentity", rowIndex);
        long dimId = entryEntity.getLong("senddimension_id");
        if (dimId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareSendEntryPlugin_0", "fi-pa-formplugin", new Object[0]));
            return;
        }
        DynamicObject dimDy = PADimensionHelper.loadDimension(dimId);
        if (Objects.isNull(dimDy)) {
            view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareSendEntryPlugin_0", "fi-pa-formplugin", new Object[0]));
            return;
        }
        String dimensionType = dimDy.getString("dimensiontype");
        //设置维度类型
        model.setValue("senddimtype", dimensionType, rowIndex);
        view.updateView("senddimtype", rowIndex);

        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
        if (Objects.isNull(dimensionTypeEnum)) {
            return;
        }
        switch (dimensionTypeEnum) {
            case DATABASE:
                DynamicObject dimensionsource = dimDy.getDynamicObject("dimensionsource");
                if (Objects.isNull(dimensionsource)) {
                    break;
                }
                Object pkValue = dimensionsource.getPkValue();
                if (Objects.isNull(pkValue)) {
                    break;
                }
                // entryEntity.set writes straight to the row object, with no updateView, unlike
                // the setValue calls above.
                entryEntity.set("sendmatename", pkValue);
                break;
            case ASSISTANTDATA:
                DynamicObject assistantSource = dimDy.getDynamicObject("assistantsource");
                Object number = assistantSource.get("number");
                if (Objects.isNull(number)) {
                    break;
                }
                entryEntity.set("sendmatename", "bos_assistantdata_detail");
        }
    }

    // 重置条件
    private void conditionChangeReset(int rowIndex) {
        // Clears the value fields and sendmatename, but keeps senddimension, senddimtype and
        // combofield, so the row's dimension and its new condition stay in place.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.setValue("dimensionid", null, rowIndex);
        model.setValue("dimensionvalue", null, rowIndex);
        model.setValue("sendmatename", null, rowIndex);
        model.setValue("dimensiontext", null, rowIndex);
        model.setValue("dimensiontext_tag", null, rowIndex);
        view.updateView("dimensionid", rowIndex);
        view.updateView("dimensionvalue", rowIndex);
        view.updateView("sendmatename", rowIndex);
        view.updateView("dimensiontext", rowIndex);
        view.updateView("dimensiontext_tag", rowIndex);
    }


    /**
     * 重置senddimension相关字段，并且设置senddimtype
     */
    private void senddimensionChangeReset(int rowIndex) {
        // Clears everything tied to the old dimension and sets the condition back to "A". It then
        // reloads the new dimension to fill senddimtype. If the dimension was cleared (id 0) or
        // cannot be loaded, senddimtype stays null.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.setValue("dimensionid", null, rowIndex);
        model.setValue("dimensionvalue", null, rowIndex);
        model.setValue("sendmatename", null, rowIndex);
        model.setValue("senddimtype", null, rowIndex);
        model.setValue("combofield", "A", rowIndex);
        model.setValue("dimensiontext", null, rowIndex);
        model.setValue("dimensiontext_tag", null, rowIndex);
        view.updateView("dimensionid", rowIndex);
        view.updateView("dimensionvalue", rowIndex);
        view.updateView("sendmatename", rowIndex);
        view.updateView("senddimtype", rowIndex);
        view.updateView("combofield", rowIndex);
        view.updateView("dimensiontext", rowIndex);
        view.updateView("dimensiontext_tag", rowIndex);
        //获取选择的维度
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;
        DynamicObject entryEntity = abstractFormDataModel.getEntryEntity("sendentryentity", rowIndex);
        long dimId = entryEntity.getLong("senddimension_id");
        if (dimId == 0L) {
            return;
        }
        DynamicObject clickDimension = PADimensionHelper.loadDimension(dimId);
        if (Objects.isNull(clickDimension)) {
            return;
        }
        String dimensionType = clickDimension.getString("dimensiontype");
        model.setValue("senddimtype", dimensionType, rowIndex);
        view.updateView("senddimtype", rowIndex);
    }

    private void openFuListView(String groupNumber, Object[] selected, QFilter filter) {
        // Opens the assistant-data detail list as a 960 by 580 modal lookup and preselects the
        // given keys. Its result returns under "bosAssCallBack" into callBackFormula's list mode.
        ListShowParameter para = CoreShowFormHelper.createShowListForm("bos_assistantdata_detail", true);
        para.setHasRight(true);
        para.setLookUp(true);
        para.setUseOrgId(0L);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        if (!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));

        // The group condition is added with and() but its result is not used, so it takes effect
        // only if and() changes filter itself.
        filter.and("group.number", "=", groupNumber);
        // The filter is appended to the list's existing filters, whereas openListView replaces the
        // whole filter parameter.
        para.getListFilterParameter().getQFilters().add(filter);

        this.getView().showForm(para);
    }

    /**
     * 打开动态基础资料列表
     * */
    private void openListView(String entityNumber, Object[] selected, QFilter filter) {
        // entityNumber is the dimension source's primary key, and filter may be null when the
        // entity has neither enable nor status and the dimension adds no type filter. The new
        // ListFilterParameter replaces any default filter, and the result returns under
        // "bosAssCallBack" just as it does for openFuListView.
        ListShowParameter para = CoreShowFormHelper.createShowListForm(entityNumber, true);
        para.setHasRight(true);
        para.setLookUp(true);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setShowQuickFilter(true);
        if (!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        para.setListFilterParameter(listFilterParameter);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
        this.getView().showForm(para);
    }
}
