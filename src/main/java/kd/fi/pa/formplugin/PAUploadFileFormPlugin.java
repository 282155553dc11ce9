/*
 * Drives a modal dialog that imports share-factor data from one uploaded attachment for an
 * analysis model, and that also offers a template download for the same model. The model id
 * arrives as a custom parameter set by openForm, and createExportParam reloads the model from it
 * for both the import path and the template path. On OK, the single attachment goes through
 * ShareFactorExportHandler, and the parent list is refreshed if any rows were saved. The summary
 * and the row-ordered error lines then go to PAUploadResShowFormPlugin, whose closing also closes
 * this dialog through the closeView callback.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.export.excel.ShareFactorExportHandler;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * @desc 上传文件表单插件
 */
public class PAUploadFileFormPlugin extends AbstractFormPlugin {

    private static final String CONTROL_ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String CONTROL_OK = "btnok";
    private static final String LAB_DOWNTEMPLATE = "downtemplate";
    private static final String CUS_ANALYSISMODEL = "analysisModelId";
    private static final String CALLBACK_CLOSEVIEW = "closeView";

    @Override
    public void registerListener(EventObject e) {
        // Both the OK button and the template label are handled in click, which dispatches on the
        // control key.
        addClickListeners(CONTROL_OK, LAB_DOWNTEMPLATE);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CONTROL_OK.equals(key)) {
            importData();
        } else if (LAB_DOWNTEMPLATE.equals(key)) {
            downTemplate();
        }
    }

    private void importData() {
        AttachmentPanel attachmentPanel = this.getView().getControl(CONTROL_ATTACHMENTPANELAP);
        List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        // Exactly one attachment is required: with none or with several, a tip is shown and
        // nothing is imported.
        if (list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传文件。","PAUploadFileFormPlugin_1","fi-pa-formplugin", new Object[0]));
            return;
        }
        if(list.size() > 1){
            getView().showTipNotification(ResManager.loadKDString("一次只允许上传一个文件。","PAUploadFileFormPlugin_2","fi-pa-formplugin", new Object[0]));
            return;
        }
        // 创建导入的上下文
        Map<String, Object> fileMap = list.get(0);
        // The attachment entry supplies the url and file name used to build a temporary import
        // file.
        String url = (String) fileMap.get("url");
        String name = (String) fileMap.get("name");
        ShareFactorExportHandler exportHandler = new ShareFactorExportHandler();
        ExportParam exportParam = createExportParam();

        ImportFile importFile = ImportFile.createTempAttachmentFile(url, name);
        // The returned tuple has the summary message as key, an OperationResult as element, and
        // lists of error texts keyed by row index as value.
        ThreeValueTuple<String, Object, Map<Integer, List<String>>> message = exportHandler.importData(importFile, exportParam);
        OperationResult operationResult = (OperationResult) message.getElement();
        // The parent view is cast to ListView, so this dialog must be opened from a list view; the
        // list is refreshed only when at least one primary key was saved.
        if (operationResult.getSuccessPkIds().size() > 0) {
            ((ListView) getView().getParentView()).refresh();
            // 将刷新动作推送到父页面
            getView().sendFormAction(getView().getParentView());
        }

        List<String> errorMsgList = new ArrayList<>();
        Map<Integer, List<String>> errorMessageMap = message.getValue();
        if (errorMessageMap != null && !errorMessageMap.isEmpty()) {
            Set<Integer> errorKeySet = errorMessageMap.keySet();
            List<Integer> indexList = new ArrayList<>(10);
            indexList.addAll(errorKeySet);
            // Sorting the keys makes the error lines appear in row order, whatever order the map
            // iterates in.
            indexList.sort(Integer::compareTo);
            indexList.forEach(index -> {
                StringBuilder errorRow = new StringBuilder();
                List<String> errorList = errorMessageMap.get(index);
                if (CollectionUtils.isNotEmpty(errorList)) {
                    // Non-negative keys get a row header shifted by 5, so key 0 prints as row 5
                    // and key 3 as row 8; negative keys get no header. Keys whose error list is
                    // empty produce no line at all.
                    if (index >= 0) {
                        String header = String.format(ResManager.loadKDString("第%d行","PAUploadFileFormPlugin_3","fi-pa-formplugin", new Object[0]), index + 5);
                        errorRow.append(header).append("，");
                    }
                    errorRow.append(String.join("，", errorList));
                    errorMsgList.add(errorRow.toString());
                }
            });
        }
        // The result dialog is opened even when there are no errors, because its openForm stops
        // early only when the message is empty.
        PAUploadResShowFormPlugin.openForm(this, message.getKey(), errorMsgList, CALLBACK_CLOSEVIEW);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the result dialog with the closeView action closes this upload dialog as well.
        if (closedCallBackEvent.getActionId().equals(CALLBACK_CLOSEVIEW)) {
            this.getView().close();
        }
    }

    private void downTemplate() {
        ExportParam exportParam = createExportParam();
        ShareFactorExportHandler handler = new ShareFactorExportHandler();
        // The handler builds the template from the same model parameters as the import and returns
        // a url that the view then downloads.
        String url = handler.downloadTemplate(exportParam);
        getView().download(url);
    }

    private ExportParam createExportParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String analysisModelId = formShowParameter.getCustomParam(CUS_ANALYSISMODEL);
        // openForm stored the id as a string, so it is parsed back here; if the parameter is
        // missing or not numeric, parseLong throws.
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(analysisModelId), "pa_analysismodel");
        return ExportParam.createTemplateExportParam(analysisModelObj);
    }

    public static void openForm(Long analysisModel, String closeBackId, AbstractFormPlugin parentFormPlugin) {
        // Without a model id or a parent plugin no dialog opens, and the close callback is
        // attached only when closeBackId is non-empty.
        if ((analysisModel == null) || parentFormPlugin == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_uploadfile");
        formShowParameter.getOpenStyle()
                .setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("分摊因子数据导入","PAUploadFileFormPlugin_0","fi-pa-formplugin", new Object[0]));
        formShowParameter.setCustomParam(CUS_ANALYSISMODEL, String.valueOf(analysisModel));
        if (StringUtils.isNotEmpty(closeBackId)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(parentFormPlugin, closeBackId));
        }
        parentFormPlugin.getView().showForm(formShowParameter);
    }


}
