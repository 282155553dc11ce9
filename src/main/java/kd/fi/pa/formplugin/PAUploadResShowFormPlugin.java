/*
 * Shows an import summary in a modal dialog and, when error lines exist, a button that opens them
 * in a detail dialog. openForm stores the message, the error list and a hasMore flag as custom
 * parameters. afterCreateNewData then copies the message into the subtitle label and hides the
 * detail button unless the flag is true. Closing the detail dialog with the closeView action
 * closes this dialog too, which in turn fires any close callback that the opener registered.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @desc 上传导入结果提示框表单插件
 */
public class PAUploadResShowFormPlugin extends AbstractFormPlugin {

    private static final String CUS_MESSAGE = "message";
    private static final String CUS_ERRORMSG = "errorMsg";
    private static final String CUS_HASMORE = "hasMore";
    private static final String CONTROL_OK = "buttonap";
    private static final String CONTROL_DETAIL = "viewdetail";
    private static final String CONTROL_FSUBTITLE = "fsubtitle";
    private static final String CALLBACK_CLOSEVIEW = "closeView";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CONTROL_OK, CONTROL_DETAIL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        String message = fsp.getCustomParam(CUS_MESSAGE);
        Label subtitle = getControl(CONTROL_FSUBTITLE);
        subtitle.setText(message);

        // Any value other than Boolean.TRUE, including a missing parameter, hides the detail
        // button.
        if (Boolean.TRUE != fsp.getCustomParam(CUS_HASMORE)) {
            getView().setVisible(false, CONTROL_DETAIL);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONTROL_OK.equals(key)) {
            // OK only closes this dialog; any close callback registered by the opener then runs.
            getView().close();
            return;
        }

        if (CONTROL_DETAIL.equals(key)) {
            FormShowParameter fsp = getView().getFormShowParameter();
            // The error list is read back from the custom parameters exactly as openForm stored
            // it; the cast is unchecked.
            List<String> errorList = (List<String>) fsp.getCustomParam(CUS_ERRORMSG);
            PAUpLoadDetailShowFormPlugin.openForm(this, errorList, CALLBACK_CLOSEVIEW);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getActionId().equals(CALLBACK_CLOSEVIEW)) {
            this.getView().close();
        }
    }

    public static void openForm(AbstractFormPlugin parentFormPlugin, String msg, List<String> errorList, String closeActionId) {
        // An empty message means no dialog opens, so callers with nothing to summarise get no
        // result dialog.
        if (parentFormPlugin == null || StringUtils.isEmpty(msg)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pa_uploadresshow");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("导入提示","PAUploadResShowFormPlugin_0","fi-pa-formplugin", new Object[0]));
        fsp.setCustomParam(CUS_MESSAGE, msg);
        fsp.setCustomParam(CUS_ERRORMSG, errorList);
        // hasMore is true only when errorList has elements, and it decides whether the detail
        // button stays visible.
        fsp.setCustomParam(CUS_HASMORE, CollectionUtils.isNotEmpty(errorList));
        if (StringUtils.isNotEmpty(closeActionId)) {
            fsp.setCloseCallBack(new CloseCallBack(parentFormPlugin, closeActionId));
        }
        parentFormPlugin.getView().showForm(fsp);
    }
}
