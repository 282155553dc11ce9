/*
 * Shows upload error messages in a modal form. openForm passes the messages as a custom parameter
 * to a new pa_uploaddetailshow form, and afterCreateNewData on that form reads them back and
 * writes one entry row per message.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @desc 展示上传时的错误信息
 */
public class PAUpLoadDetailShowFormPlugin extends AbstractFormPlugin {

    private static final String CUS_ERRORMSG = "errorMsg";
    private static final String ENTRY_LISTRESULTS = "listresults";
    private static final String FIELD_MESSAGE = "message";

    /**
     * 新建后，将错误信息填入分录
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A null or empty list leaves the entry empty. Otherwise the rows are created in one batch
        // between beginInit and endInit, and updateView refreshes the display; three messages give
        // three rows, each holding its text in the message field.
        FormShowParameter fsp = getView().getFormShowParameter();
        List<String> errorList = (List<String>)fsp.getCustomParam(CUS_ERRORMSG);
        if (CollectionUtils.isNotEmpty(errorList)) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField(FIELD_MESSAGE, errorList.toArray());

            model.beginInit();
            model.batchCreateNewEntryRow(ENTRY_LISTRESULTS, tvs);
            model.endInit();
            getView().updateView();
        }
    }

    /**
     * The message list is passed under the errorMsg key that afterCreateNewData reads. A close
     * callback back to the parent plugin is set only when closeActionId is non-empty; the form
     * opens modal and without a title.
     */
    public static void openForm(AbstractFormPlugin parentFormPlugin, List<String> errorList, String closeActionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(false);
        if (StringUtils.isNotEmpty(closeActionId)) {
            fsp.setCloseCallBack(new CloseCallBack(parentFormPlugin, closeActionId));
        }
        fsp.setFormId("pa_uploaddetailshow");
        fsp.setCustomParam(CUS_ERRORMSG, errorList);

        parentFormPlugin.getView().showForm(fsp);
    }
}
