/*
 * Adapts the condition editor for picking an allocation value condition on a filter grid. The grid
 * is bound to the entity named by customParamFilterForm, and its selectable fields are narrowed to
 * the analysis model's account dimension. F7 lookups on those fields get a dimension type filter.
 * A condition passed in customParamConditionJson is shown when the data is bound. OK compiles the
 * grid rows into a filter and returns the condition JSON to the parent. The expression tab is
 * hidden, so the grid is the only input.
 */
package kd.fi.pa.formplugin.verification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;

public class PaAllocationProxy extends IPaConditionEditProxy {

    private static final Log logger = LogFactory.getLog(PaAllocationProxy.class);

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = paConditionEdit.getView();
        String conditionJson = view.getFormShowParameter().getCustomParam("customParamConditionJson");
        // An empty param leaves the grid as afterCreateNewData prepared it.
        if (StringUtils.isNotEmpty(conditionJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            if (filterCondition != null) {
                FilterGrid filterGrid = view.getControl("ffiltergrid");
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled; other clicks are not passed on to the edit.
        Control control = (Control) evt.getSource();
        IFormView view = paConditionEdit.getView();
        IDataModel model = view.getModel();
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            FilterGrid filterGrid = view.getControl("ffiltergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition fc = filterGridState.getFilterCondition();
            List<SimpleFilterRow> filterRow = fc.getFilterRow();
            // A grid with no rows is rejected with a tip and the dialog stays open, so the parent
            // never receives a condition without rows.
            if (filterRow == null || filterRow.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请填写有效的取值条件。", "PaAllocationProxy_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            String filterFormId = view.getFormShowParameter().getCustomParam("customParamFilterForm");

            MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterFormId);
            // The filter is built against the same entity the grid was bound to in
            // afterCreateNewData. The compiled filter is stored in the condition, so the parent
            // gets both the rows and the filter in one JSON.
            FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
            filterBuilder.buildFilter(false);
            FilterObject fo = filterBuilder.getFilterObject();
            fc.setFilter(fo.getFilter());
            view.returnDataToParent(SerializationUtils.toJsonString(fc));

            view.close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        paConditionEdit.getView().setVisible(false, new String[]{"tabpageap_expression"});
        String entityNumber = paConditionEdit.getView().getFormShowParameter().getCustomParam("customParamFilterForm");
        if (StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = paConditionEdit.getView().getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
            addFilterFieldKeys(filterGrid);
        }
    }

    /**
     * Example: account number "acct" with field tag "a,b" gives acct.number, acct.name, acct.a,
     * acct.b. With no account dimension, or an account without extra fields, setFilterFieldKeys is
     * never called and the grid keeps every field of the entity.
     */
    private void addFilterFieldKeys(FilterGrid filterGrid) {
        List<String> keys = new ArrayList<>(8);
        String accountNumber = getAccountNumber();
        if (StringUtils.isBlank(accountNumber)) {
            return;
        }
        keys.add(accountNumber + ".number");
        keys.add(accountNumber + ".name");
        List<String> accountField = getAccountField();
        if (null == accountField || accountField.isEmpty()) {
            return;
        }
        for (String field : accountField) {
            keys.add(accountNumber + "." + field);
        }
        filterGrid.setFilterFieldKeys(keys);
    }

    /**
     * Reads the comma-separated "field_number_tag" of the first dimension row whose necessity_dim
     * is "2", without empty entries (an empty tag gives an empty list). Returns null when no row matches.
     */
    private List<String> getAccountField() {
        Object modelId = paConditionEdit.getView().getFormShowParameter().getCustomParam("analysismodel");
        DynamicObject analysisModel = PAAnalysisModelHelper.loadAnalysisModel(modelId);
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dynamicObject : dimensionEntry) {
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dynamicObject.getString("necessity_dim"))) {
                return Arrays.stream(dynamicObject.getString("field_number_tag").split(",")).filter(StringUtils::isNotEmpty).map(String::new).collect(Collectors.toList());
            }
        }
        return null;
    }

    private String getAccountNumber() {
        DynamicObject account = getAccount();
        if (!Objects.isNull(account)) {
            return account.getString("number");
        }
        return "";
    }

    /**
     * Returns the "dimension" reference of the first dimension row that carries the account
     * necessity code, or null when there is none. The analysis model is loaded anew on every call,
     * including each F7 lookup.
     */
    private DynamicObject getAccount() {
        Object modelId = paConditionEdit.getView().getFormShowParameter().getCustomParam("analysismodel");
        DynamicObject analysisModel = PAAnalysisModelHelper.loadAnalysisModel(modelId);
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dynamicObject : dimensionEntry) {
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dynamicObject.getString("necessity_dim"))) {
                return dynamicObject.getDynamicObject("dimension");
            }
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        DynamicObject account = getAccount();
        if (Objects.isNull(account)) {
            return;
        }
        String fieldName = beforeF7SelectEvent.getFieldName();

        // Only two-part keys such as acct.number, or any key containing "parent", are limited. For
        // example, "acct.parent.name" has three parts but is still filtered, while a one-part key
        // is not. A null filter from the helper adds nothing.
        if (StringUtils.isNotEmpty(fieldName) && (fieldName.split("\\.").length == 2 || fieldName.contains("parent"))) {
            QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(account);
            if (!Objects.isNull(dimensionTypeQFilter)) {
                List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                qFilters.add(dimensionTypeQFilter);
            }
        }
    }


    /**
     * PaConditionEdit.initialize builds delegates by reflection through this one-argument
     * constructor.
     */
    public PaAllocationProxy(PaConditionEdit paConditionEdit) {
        this.paConditionEdit = paConditionEdit;
    }
}
