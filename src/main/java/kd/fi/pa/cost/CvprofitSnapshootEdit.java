/*
 * openByAsNew hands the snapshot JSON and the creating org's id text to a new tab as custom
 * parameters; once the new record exists, afterCreateNewData reads them back, copies five keys of
 * the JSON into the fields of the same name and sets createorg from the id text.
 */
package kd.fi.pa.cost;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 本量利快照 (pa_cvprofitsnapshoot) 表单插件: a snapshot saved from the board opens as a new record
 * holding what the board built.
 */
public class CvprofitSnapshootEdit extends AbstractFormPlugin {

    private static final String FORMID = "pa_cvprofitsnapshoot";

    /** Opens a new snapshot with the values built (JSON) and the org that creates it. */
    public static void openByAsNew(AbstractFormPlugin plugin, String snapshoot, String useorg) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORMID);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("snapshoot", snapshoot);
        parameter.setCustomParam("useorg", useorg);
        plugin.getView().showForm(parameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String snapshoot = this.getView().getFormShowParameter().getCustomParam("snapshoot");
        // A snapshot form opened without this parameter keeps its empty new record.
        if (StringUtils.isEmpty(snapshoot)) {
            return;
        }
        Map<String, Object> values = SerializationUtils.fromJsonString(snapshoot, Map.class);
        // These are the keys that both builSnapshoot methods write; a key absent from the JSON
        // sets its field to null.
        for (String field : new String[] {"name", "schema", "schemaorg", "queryparam", "result"}) {
            this.getModel().setValue(field, values.get(field));
        }
        String useorg = this.getView().getFormShowParameter().getCustomParam("useorg");
        // The id text is parsed as a long, so text that is not a number throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(useorg)) {
            this.getModel().setValue("createorg", Long.valueOf(useorg));
        }
    }
}
