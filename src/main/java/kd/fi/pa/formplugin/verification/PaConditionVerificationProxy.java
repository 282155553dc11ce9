/*
 * Adapts the condition editor for verification conditions. afterCreateNewData hides the expression
 * tab and binds the filter grid to the "entitynumber" entity. For the "pa_verificationrule" source
 * it also replaces the grid columns with the entity's filter columns, minus status and deletion
 * columns. beforeF7Select limits assistant data lookups to the group mapped for the field in the
 * "analysismodel" param.
 */
package kd.fi.pa.formplugin.verification;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PaConditionVerificationProxy extends IPaConditionEditProxy {

    private static final Log logger = LogFactory.getLog(PaConditionVerificationProxy.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        paConditionEdit.getView().setVisible(false, new String[]{"tabpageap_expression"});
        String entityNumber = paConditionEdit.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = paConditionEdit.getView().getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
            colsHandle(paConditionEdit.getView(), entityNumber, filterGrid);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        logger.info("PaConditionVerificationProxy beforeF7Select getRefEntityId " + beforeF7SelectEvent.getRefEntityId());
        // Other reference entities keep their default filters.
        if (!"bos_assistantdata_detail".equals(beforeF7SelectEvent.getRefEntityId())) return;
        // Here "analysismodel" holds a JSON object mapping a field key to an assistant data group
        // id.
        Map<String, String> map = JSON.parseObject((String) paConditionEdit.getView().getFormShowParameter()
                .getCustomParam("analysismodel"), Map.class);
        String fieldName = beforeF7SelectEvent.getFieldName();
        // Only the part before the first dot is looked up, so "customer.number" becomes
        // "customer". The mapped id must parse as a long, or Long.valueOf throws.
        if (fieldName.contains(".")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }

        logger.info("PaConditionVerificationProxy beforeF7Select map " + map);
        if (map.containsKey(fieldName)) {
            List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
            qFilters.add(new QFilter("group", "=", Long.valueOf(map.get(fieldName))));
        }
    }

    /**
     * PaConditionEdit.initialize builds delegates by reflection through this one-argument
     * constructor.
     */
    public PaConditionVerificationProxy(PaConditionEdit paConditionEdit) {
        this.paConditionEdit = paConditionEdit;
    }

    private void colsHandle(IFormView view, String entityNumber, FilterGrid filterGrid) {
        // Other source bills keep the full column list that setEntityNumber gave the grid.
        if ("pa_verificationrule".equals(view.getFormShowParameter().getCustomParam("sourcebill"))) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
            ArrayList<String> excludedValues = new ArrayList<>();
            excludedValues.add("operationstatus");
            excludedValues.add("del");
            excludedValues.add("datastatus");
            // A column is dropped when any of its values equals one of the excluded keys, for
            // example a column whose map holds "del".
            for (Iterator<Map<String, Object>> iterator = cols.iterator(); iterator.hasNext(); ) {
                Map<String, Object> column = iterator.next();
                for (String excludedValue : excludedValues) {
                    if (column.containsValue(excludedValue))
                        iterator.remove();
                }
            }
            // Rebinds the grid to the metadata entity name before handing it the reduced columns.
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }
}
