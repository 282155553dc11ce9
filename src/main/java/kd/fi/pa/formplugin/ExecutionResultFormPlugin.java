/*
 * Drives the execution-result form of an execution log. When data is bound, it picks which period
 * field to show from the analysis model's period dimension type. It then shapes panels and grids
 * by execution mode, and in adjust mode fills each adjust row with its adjustment bill's number
 * and status. Before the viewdata and writeoff operations it checks the user's org right and
 * cancels on denial; after them it checks the model version, then opens a result trace report or
 * asks for write-off confirmation. The confirmation callback builds a write-off DTO from the
 * header and current row and submits it to the task execution engine when the period checks allow.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.formplugin.util.DimensionDyUtil;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PAExecutionLogPluginUtils;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;

/**
 * 执行结果 表单插件
 */
public class ExecutionResultFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Used only for errors: a failed write-off submission in confirmCallBack and a failed
     * permission check in beforeDoOperation.
     */
    private static final Log logger = LogFactory.getLog(ExecutionResultFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes hyperLinkClick receive clicks on link cells of the adjustentry
        // grid, such as adjustnumber.
        EntryGrid entryGrid = getView().getControl("adjustentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Everything from here to endInit runs in init mode. setDataChanged(false) at the end then
        // clears the dirty flag, so values filled in for display do not count as user edits.
        model.beginInit();
        // 设置字段期间 显示
        String baseEntity = (String) model.getValue("itemclasstypefield");
        // The start period is reloaded as a full object of the base entity whose name is stored in
        // itemclasstypefield. This happens only when that name is non-empty, the period field has
        // a value and its id is non-null.
        if (StringUtils.isNotEmpty(baseEntity) && model.getValue("startperiod") != null) {
            Object periodId = model.getValue("startperiod_id");
            if (periodId != null) {
                model.setValue("startperiod",
                        BusinessDataServiceHelper.loadSingleFromCache(periodId, baseEntity));
            }
        }
        // Both period controls are hidden first. DATE shows daterange, while DATABASE or PERIOD
        // shows startperiod, so any other type, or null, leaves both hidden.
        DimensionTypeEnum periodDimensionType = DimensionDyUtil.getDimensionTypeCodeFromNess((Long) model.getValue("analysis_model_id"), DimensionNecessityEnum.PERIOD);
        view.setVisible(Boolean.FALSE, "daterange","startperiod");
        if (periodDimensionType == DimensionTypeEnum.DATE) {
            view.setVisible(Boolean.TRUE, "daterange");
        } else if (periodDimensionType == DimensionTypeEnum.DATABASE || periodDimensionType == DimensionTypeEnum.PERIOD) {
            view.setVisible(Boolean.TRUE, "startperiod");
        }
        // itemclasstypefield is always hidden; it only supplies the entity name for the period
        // lookup above.
        view.setVisible(Boolean.FALSE, "itemclasstypefield");

        String executionMode = (String) model.getValue("execution_mode");
        if (ExecutionModeEnum.writeOff.getCodeString().equals(executionMode)) {

            // In write-off mode only flexpanelap is hidden; the entry grids keep their default
            // visibility.
            view.setVisible(Boolean.FALSE, "flexpanelap");
        } else if (ExecutionModeEnum.execute.getCodeString().equals(executionMode)) {
            view.setVisible(Boolean.FALSE, "adjustentry");
            // 执行失败时隐藏冲销状态和操作，显示执行时间和执行状态
            String executionStatus = (String) model.getValue("execution_status");
            boolean executeFailure = PASyncLogStatusEnum.FAILURE.getCodeString().equals(executionStatus);
            // The two calls are mirror images: on failure the operate column and write-off status
            // are hidden and execution time and status are shown, otherwise the reverse.
            view.setVisible(!executeFailure, "operate", "entry_writeoffstatus");
            view.setVisible(executeFailure, "entry_executiontime", "entry_executionstatus");
            // flexpanelap is made non-collapsible on failure and flexpanelap1 otherwise.
            Container hideContainer = getControl(executeFailure ? "flexpanelap" : "flexpanelap1");
            hideContainer.setCollapseable(false);
            int entryRowCount = model.getEntryRowCount("entryentity");
            // Only the last row is checked. With 3 rows, row index 2 is painted red only if its
            // own status is the failure code; an empty entry skips this.
            if (executeFailure && entryRowCount > 0) {
                String entryStatus = (String) model.getValue("entry_executionstatus", entryRowCount - 1);
                if (PASyncLogStatusEnum.FAILURE.getCodeString().equals(entryStatus)) {
                    // 设置字体颜色为红色
                    EntryGrid entry = getControl("entryentity");
                    List<CellStyle> cellStyleList = new ArrayList<>(1);
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setRow(entryRowCount - 1);
                    cellStyle.setForeColor("red");
                    cellStyle.setFieldKey("entry_executionstatus");
                    cellStyleList.add(cellStyle);
                    entry.setCellStyle(cellStyleList);
                }
            }
        } else if (ExecutionModeEnum.adjust.getCodeString().equals(executionMode)) {
            // Adjust mode swaps the grids: entryentity is hidden and adjustentry shown with live
            // bill data.
            Container hideContainer = getControl("flexpanelap1");
            hideContainer.setCollapseable(false);
            view.setVisible(Boolean.FALSE, "entryentity");
            view.setVisible(Boolean.TRUE, "adjustentry");
            int adjustEntryRow = model.getEntryRowCount("adjustentry");
            // Ids are collected into a set so a bill referenced by several rows is queried once.
            Set<Long> adjustIdSet = new HashSet<>(adjustEntryRow);
            for (int i = 0; i < adjustEntryRow; i++) {
                Long currentRowAdjustId = (Long) model.getValue("adjustid", i);
                adjustIdSet.add(currentRowAdjustId);
            }
            Map<Long, Tuple<String, String>> infoMap = new HashMap<>(adjustEntryRow);
            // One query for all ids fills infoMap with id mapped to (billno, adjuststatus); a null
            // or empty result leaves the map empty.
            QFilter idFilter = new QFilter("id", "in", adjustIdSet);
            DynamicObjectCollection adjustCol = QueryServiceHelper.query("pa_dataadjust", "id,billno,adjuststatus", idFilter.toArray());
            if (adjustCol != null && !adjustCol.isEmpty()) {
                for (DynamicObject adjustObj : adjustCol) {
                    infoMap.put(adjustObj.getLong("id"), new Tuple<>(adjustObj.getString("billno"), adjustObj.getString("adjuststatus")));
                }
            }

            // A second pass writes the number and status back by row; rows whose bill was not
            // found keep their current values.
            for (int i = 0; i < adjustEntryRow; i++) {
                Long currentRowAdjustId = (Long) model.getValue("adjustid", i);
                Tuple<String, String> numberAndOffStatus = infoMap.get(currentRowAdjustId);
                if (numberAndOffStatus != null) {
                    model.setValue("adjustnumber", numberAndOffStatus.item1, i);
                    model.setValue("writeoffstatus", numberAndOffStatus.item2, i);
                }
            }
            // The grid is refreshed explicitly so values set in init mode appear.
            view.updateView("adjustentry");
        }
        model.endInit();
        view.updateView("fieldsetpanelap");
        model.setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The current row is read before the switch; viewdata uses it for rule_pk and writeoff for
        // entry_writeoffstatus.
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        Long execLogId = (Long) this.getModel().getValue("id");
        Long modelId = (Long) this.getModel().getValue("analysis_model_id");
        if ("viewdata".equals(args.getOperateKey()) || "writeoff".equals(args.getOperateKey())) {
            // A non-empty message from the model version check stops both operations and is shown
            // as a tip.
            String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                this.getView().showTipNotification(modelNewVersionMsg);
                return;
            }
        }
        switch (args.getOperateKey()) {
            case "viewdata":
                // The rule execution log is found by the pair of this execution log id and the
                // row's rule id; its id and detailtime are passed to the trace page.
                Long ruleId = (Long) getModel().getValue("rule_pk", rowIndex);
                // 查询规则执行日志后打开结果追溯页面
                QFilter ruleExecLogFilter = new QFilter("execution_logpk", "=", execLogId).and(new QFilter("rule_pk", "=", ruleId));
                DynamicObject ruleExecLog = QueryServiceHelper.queryOne("pa_ruleexeclog", "id,detailtime", ruleExecLogFilter.toArray());
                if (ruleExecLog == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("查不到规则执行日志。", "ExecutionResultFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                Long detailTime = ruleExecLog.getLong("detailtime");
                Long ruleLogId = ruleExecLog.getLong("id");
                openResultTracePage(execLogId, ruleLogId, detailTime);

                break;
            case "writeoff":
                String writeOffStatus = (String) getModel().getValue("entry_writeoffstatus", rowIndex);
                // Status "4" marks a row already written off, so no confirm is shown.
                if ("4".equals(writeOffStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("当前行数据已冲销，无需重复处理。", "ExecutionResultFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                // The callback id "entry_writeoffstatus" is the one confirmCallBack checks before
                // submitting.
                this.getView().showConfirm(
                        ResManager.loadKDString("执行后将清除所选规则及之后相同组织和期间内执行的规则的所有业务处理结果，恢复至数据同步后的状态，是否继续执行？", "ExecutionResultFormPlugin_2", "fi-pa-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("entry_writeoffstatus",this));
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the adjustnumber column reacts; it opens the row's pa_dataadjust bill in view mode
        // in a new main tab.
        if ("adjustnumber".equals(fieldName)){
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            IDataModel model = getModel();
            Long adjustId = (Long) model.getValue("adjustid", rowIndex);
            // 打开数据调整单
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(adjustId);
            bsp.setFormId("pa_dataadjust");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String result = event.getResultValue();
        // Any answer other than Yes does nothing.
        if (MessageBoxResult.Yes.name().equals(result)) {
            try {
                IDataModel model = getModel();
                IFormView view = getView();
                String callBackId = event.getCallBackId();
                if (!"entry_writeoffstatus".equals(callBackId)) {
                    return;
                } else {
                    // The current row is read again here, at the time the user answers the
                    // confirm.
                    int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                    Long id = (Long) model.getValue("id");
                    // logRuleEntryId is the primary key of the selected entryentity row, and the
                    // write-off type is single rule, so only that row's rule is targeted.
                    Long logRuleEntryId = (Long) model.getEntryEntity("entryentity").get(rowIndex).get("id");
                    Long currentBusinessRuleId = (Long) model.getValue("entry_businessrule_id", rowIndex);
                    //设置冲销参数
                    ExecutionLogDTO executionLog = buildDto();
                    executionLog.setEditLogId(id);
                    executionLog.setCurrentRowBusinessRuleId(currentBusinessRuleId);
                    executionLog.setWriteOffType(WriteOffTypeEnum.SINGLE_RULE.getCode());
                    executionLog.setLogRuleEntryId(logRuleEntryId);
                    // A non-positive entry id returns silently, with no tip and no submission.
                    if (logRuleEntryId <= 0L) {
                        return;
                    }

                    // buildDto fills org ids from execorg, falling back to org_field. If both are
                    // empty, the tip is shown and nothing is submitted.
                    if (executionLog.getOrgIds() == null || executionLog.getOrgIds().length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("执行日志中组织和执行组织都为空。", "ExecutionResultFormPlugin_6", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                    Set<Long> orgIdSet = Arrays.stream(executionLog.getOrgIds()).collect(Collectors.toSet());

                    // 前置期间校验不通过或期间已打开时提交冲销
                    if (!FormPluginUtil.validatePrePeriodStatus(executionLog.getAnalysisModel()) ||
                            FormPluginUtil.validatePeriodStatus(executionLog.getAnalysisModel(), orgIdSet,
                                    Collections.singleton(executionLog.getStartPeriod()))) {
                        // Reached when validatePrePeriodStatus is false, or validatePeriodStatus
                        // is true for these orgs and the single start period. Otherwise the
                        // closed-period tip is shown. A new TaskInst gets a fresh global long id
                        // for each submission.
                        TaskInst taskInst = new TaskInst(false, DB.genGlobalLongId());
                        TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
                        //调用冲销接口
                        taskExecuteEngineService.work(executionLog,taskInst);
                        // The success tip only confirms submission; the outcome is tracked in the
                        // execution log list.
                        view.showSuccessNotification(ResManager.loadKDString("提交成功，可在执行日志列表查询执行情况。", "ExecutionResultFormPlugin_3", "fi-pa-formplugin", new Object[0]));
                        return;
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "ExecutionResultFormPlugin_4", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                }
            } catch (KDBizException ee) {
              // Business exceptions are rethrown unchanged so their own message reaches the user.
              throw ee;
            }catch (Exception e) {
                // Any other exception is logged and rethrown as a KDBizException whose message
                // embeds the original one in the "submit failed" text.
                logger.error("confirmCallBack error", e);
                String errorMsg = String.format(ResManager.loadKDString("提交失败：%s。", "ExecutionResultFormPlugin_10", "fi-pa-formplugin", new Object[0]), e.getMessage());
                throw new KDBizException(e, new ErrorCode("", errorMsg));
            }
        }
    }

    /*
    * 构造执行日志DTO
    */
    private ExecutionLogDTO buildDto() {
        // Values are read from the header fields of the current model. Execution mode, status NEW
        // and type MANUAL are fixed, whatever mode the shown log was run in; callers add the
        // row-specific ids afterwards.
        IDataModel model = getModel();
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setAnalysisSystem((Long) model.getValue("analysis_system_id"));
        dto.setAnalysisModel((Long) model.getValue("analysis_model_id"));
        DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("execorg");
        if (orgCol != null) {
            // Each row of the execorg collection contributes its fbasedataid_id; two org rows give
            // an array of length 2.
            List<Long> orgIds = orgCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toCollection(ArrayList::new));
            dto.setOrgIds(orgIds.toArray(new Long[0]));
        }

        // 无执行组织时使用日志组织
        if (dto.getOrgIds() == null || dto.getOrgIds().length == 0) {
            // If neither source yields an org, orgIds stays null or empty, which confirmCallBack
            // rejects.
            Long orgId = (Long) model.getValue("org_field_id");
            if(orgId!=null){
                dto.setOrgIds(new Long[]{orgId});
            }
        }

        dto.setExecutionMode(ExecutionModeEnum.writeOff);
        dto.setItemClassTypeField((String) model.getValue("itemclasstypefield"));
        dto.setStartPeriod((Long) model.getValue("startperiod_id"));
        // The Date and the millisecond detail time come from two separate clock reads.
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType(ExecutionTypeEnum.MANUAL.getCode());
        return dto;
    }

    private void openResultTracePage(Long execLogId, Long execRuleLogId, Long timestamp) {
        // The execution log is loaded from cache; if it is missing, a business exception stops the
        // page from opening.
        DynamicObject execLogObj = BusinessDataServiceHelper.loadSingleFromCache(execLogId, "pa_executionlog");
        if (execLogObj == null) {
            throw new KDBizException(ResManager.loadKDString("找不到执行结果", "ExecutionResultFormPlugin_5", "fi-pa-formplugin", new Object[0]));
        }
        DynamicObject analysisModel = execLogObj.getDynamicObject("analysis_model");
        DynamicObject analysisSystem = execLogObj.getDynamicObject("analysis_system");
        // Names of the model and system and the model's primary key are sent to the report as
        // display and filter parameters.
        String analysisModelName = analysisModel.getString("name");
        String sysName = analysisSystem.getString("name");
        Object modelId = analysisModel.getPkValue();

        ReportShowParameter param = new ReportShowParameter();
        // Both id and execlogid carry the execution log id, and subexeclogid carries the rule
        // execution log id.
        param.getCustomParams().put("id", execLogId);
        param.getCustomParams().put("execlogid", execLogId);
        param.getCustomParams().put("subexeclogid", execRuleLogId);
        // Color highlighting and the number column are switched off for this view.
        param.getCustomParams().put("isNeedColor", false);
        param.getCustomParams().put("shownumber", false);
        // timestamp is the rule log's detailtime, so the report is tied to that run.
        param.getCustomParams().put("timestamp", timestamp);
        param.setFormId("pa_reviewsource_2");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getCustomParams().put("report_analysis", sysName);
        param.getCustomParams().put("report_analysis_model", analysisModelName);
        param.getCustomParams().put("report_analysis_model_id", modelId);

        getView().showForm(param);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handling runs first, then the permission check applies only to viewdata and
        // writeoff.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("viewdata".equals(operateKey) || "writeoff".equals(operateKey)) {
            try {
                // The right is checked for the current user against this execution log's primary
                // key, using the permission item chosen by operation.
                long userId = RequestContext.get().getCurrUserId();
                Object executionLogPkId = getModel().getValue("id");
                if (!PAExecutionLogPluginUtils.hasOrgRight(userId,
                    ("viewdata".equals(operateKey)) ? "47150e89000000ac" : "2CI4JV/12ITY", executionLogPkId)) { // 查询("47150e89000000ac")  冲销("2CI4JV/12ITY")
                    if ("viewdata".equals(operateKey)) {
                        getView().showErrorNotification(ResManager.loadKDString("无“执行日志”的“查询”权限，请联系管理员。",
                                                                             "ExecutionResultFormPlugin_7",
                                                                             "fi-pa-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“执行日志”的“冲销”权限，请联系管理员。",
                                                                                   "ExecutionResultFormPlugin_8",
                                                                                   "fi-pa-formplugin", new Object[0]));
                    }
                    // A denied right shows an operation-specific error and cancels the operation.
                    args.setCancel(true);
                }
            } catch (Exception e) {
                // If the check itself throws, the operation is also cancelled, so a failed check
                // is treated as a denial.
                logger.error("verify user execution log right error", e);
                getView().showErrorNotification(ResManager.loadKDString("检查“执行日志”操作权限失败。",
                                                                     "ExecutionResultFormPlugin_9",
                                                                     "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
