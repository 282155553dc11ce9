// Stand-in for the platform's form view: what a plug-in can do with the open form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    /** The id of the form's entity. */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    /** The open form of that page id. */
    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    /** Sends what the server changed on another view to the client. */
    void sendFormAction(IFormView view);

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    OperationResult invokeOperation(String operateKey);

    <T> T getService(Class<T> serviceType);

    /** Makes controls built at run time known to the view by their keys. */
    void createControlIndex(List<Control> controls);

    /** The browser downloads the file of that URL. */
    void download(String url);

    void showOperationResult(OperationResult result);

    /** Controls whose plug-ins give them in onGetControl. */
    void addCustomControls(String[] keys);

    /** Changes a control's metadata on the client, such as "ismul" (several rows may be selected) of a grid. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** The container of the form's controls. */
    Container getRootControl();
}
