/*
 * Runs a batch write-off (冲销) for one analysis system, analysis model and organization, over
 * either a period or a date range. The execute button runs a chain of input and status checks,
 * then a version check, then asks the user to confirm with a Yes/No box. Only a Yes on that box
 * calls offExecute. offExecute builds a write-off ExecutionLogDTO, submits it to the task engine
 * and stores the returned task key in the page cache under "syncTaskId". The base class then polls
 * with that key and calls getTaskPercent, which writes the status text and returns the percent.
 */
package kd.fi.pa.formplugin.execute;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.utils.DateUtil;

/**
 * 执行冲销
 */
public class PAOffExecuteFormPlugin extends SupportProcessExecuteFromPlugin {

	private final static Log logger = LogFactory.getLog(PAOffExecuteFormPlugin.class);
	/**
	 * The detail panel holds the progress view and the right panel holds the inputs; offExecute
	 * and the close button always switch these two in opposite directions.
	 */
	private static final String DETAIL_FLEX_PANEL = "detailfp";
	private static final String RIGHT_FLEX_PANEL = "rightfp";
	/**
	 * This animated image is shown while a task runs; the base class replaces it with its own
	 * static image once the task ends.
	 */
	private final static String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

	@Override
	public void registerListener(EventObject e) {
		// 监听按钮
		this.addClickListeners(new String[]{"apportionment_execute", "executelog_list", "executelogdetail_list", "close"});
		// The super call also attaches this plugin as the progress bar listener, so progress
		// polling depends on it.
		super.registerListener(e);
	}

	@Override
	protected String getEntityNumber() {
		return "pa_reversalexecute";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs after the base class has set up new data, so the visibility and must-input settings
		// in init are applied last.
		init();
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IFormView view = getView();
		IDataModel model = this.getModel();
		// All of these values are read on every click, including close, because the log-list
		// buttons pass them on as filter parameters.
		Long analysisSystemId = (Long) model.getValue("analysis_system_id");
		Long analysisModelId = (Long) model.getValue("analysis_model_id");
		Long orgId = (Long) model.getValue("org_field_id");
		Long periodId = (Long) model.getValue("startperiod_id");
		Date startDate = (Date) model.getValue("range_startdate");
		Date endDate = (Date) model.getValue("range_enddate");
		// 分析模型加载
		DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
		DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
		// When the model's period dimension is a date type, the period check in the execute branch
		// is skipped, so a date range can be used instead.
		boolean isDatetimeDimType = DimensionTypeEnum.DATE == dimType;

		switch (key) {
			// 执行确认
			case "apportionment_execute":
				// 1、必填校验
				// 如果是日期类型的执行方案,期间可以为空,其他情况期间不能为空
				//2、验证同步方案版本，验证未通过不允许执行
				String modelNewVersionMsg;
				// The && chain stops at the first failing check, so only one tip is shown.
				// processEnableValidation comes last because it dereferences both selected
				// objects, which the first two checks have already confirmed are set.
				if (verificationAnalysisSystem() && verificationAnalysisModel() && verificationOrg()
						&& (isDatetimeDimType || verificationPeriod()) && processEnableValidation()) {
					modelNewVersionMsg =  ValidatorTipsUtil.checkModelNewVersion(analysisModelId);
					// A non-empty message from the version check blocks execution before the
					// confirm box is shown.
					if(StringUtils.isNotEmpty(modelNewVersionMsg)){
						view.showTipNotification(modelNewVersionMsg);
						return;
					}
					// 弹出提示框
					view.showConfirm(
							ResManager.loadKDString("执行后将清除所选条件下的所有业务处理结果，恢复至数据同步后的状态，是否继续执行？",
									"PAOffExecuteFormPlugin_0", "fi-pa-formplugin"),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("apportionment_execute", this));
				}
				break;
			// 执行日志
			case "executelog_list":
			// Both log buttons open the same execution-log list, in a new main tab, pre-filtered
			// by the current inputs.
			case "executelogdetail_list":
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setFormId("bos_list");
				listShowParameter.setBillFormId("pa_executionlog");
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				listShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
				// 需要传递参数、让日志列表默认查当前查询条件的日志
				listShowParameter.setCustomParam("analysis_system", analysisSystemId);
				listShowParameter.setCustomParam("analysis_model", analysisModelId);
				listShowParameter.setCustomParam("startperiod", periodId);
				listShowParameter.setCustomParam("range_startdate", startDate);
				listShowParameter.setCustomParam("range_enddate", endDate);
				listShowParameter.setCustomParam("org_field", orgId);
				// The list form has to read these custom parameters itself; the parameters on
				// their own do not filter the log list.
				view.showForm(listShowParameter);
				break;
			// 关闭
			case "close":
				// 执行进度页面消失
				view.setVisible(Boolean.FALSE, new String[]{DETAIL_FLEX_PANEL});
				// 输入页面重新显示
				view.setVisible(Boolean.TRUE, new String[]{RIGHT_FLEX_PANEL});
				// 清空进度信息
				model.setValue("executioninfo", "");
				// 重置进度条信息
				ProgressBar bar = this.getControl("progressbarap");
				// The bar is set to zero and stopped, so a later run starts from an empty bar.
				bar.setPercent(0);
				bar.stop();
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		String result = messageBoxClosedEvent.getResultValue();
		// Only a Yes on the execute confirm box starts the task; No and any other callback id do
		// nothing.
		if (StringUtils.equals("apportionment_execute", callBackId) && MessageBoxResult.Yes.name().equals(result)) {
			offExecute();
		}
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		// The progress panel starts hidden, so the form opens on the inputs.
		this.getView().setVisible(Boolean.FALSE, new String[]{"detailfp"});
		this.getView().setVisible(false, new String[]{"daterange"});
		BasedataEdit startPeriodEdit = this.getView().getControl("startperiod");
		// Marking the period as must-input only affects the field's display; the real check is
		// verificationPeriod, which is skipped for date-type models.
		startPeriodEdit.setMustInput(true);
	}


	/**
	 * 执行操作
	 */
	private void offExecute() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getPageCache();
		ProgressBar bar = this.getControl("progressbarap");
		// Any exception from the period check, building the DTO or submitting the task is logged
		// and shown as a generic error. Because the panels switch only after work returns, a
		// failure leaves the input panel visible.
		try {
			Long analysisModelId = (Long) model.getValue("analysis_model_id");
			Long orgId = (Long) model.getValue("org_field_id");
			Long periodId = (Long) model.getValue("startperiod_id");
			// 需要校验期间状态时，期间已关闭则不允许执行
			if (FormPluginUtil.validatePrePeriodStatus(analysisModelId)
					&& !FormPluginUtil.validatePeriodStatus(analysisModelId, orgId, periodId)) {
				// This block applies only when the model requires period status checks and the
				// selected period is closed for the org.
				getView().showTipNotification(ResManager.loadKDString(
						"当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "PAOffExecuteFormPlugin_16",
						"fi-pa-formplugin"));
				return;
			}
			ExecutionLogDTO executionLog = buildDto();
			// Each submission gets a new global id for its task instance.
			TaskInst taskInst = new TaskInst(false, DB.genGlobalLongId());
			TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
			// The returned key is what the base class later uses to look up the task status in the
			// distributed cache.
			String taskKey = taskExecuteEngineService.work(executionLog, taskInst);
			// 缓存任务标识，供进度查询使用
			pageCache.put("syncTaskId", taskKey);
			// 执行页面进度页面出现
			view.setVisible(Boolean.TRUE, new String[]{DETAIL_FLEX_PANEL});
			// 输入页面隐藏
			view.setVisible(Boolean.FALSE, new String[]{RIGHT_FLEX_PANEL});
			// The bar is started and reset before the first poll, so the first progress tick
			// starts from zero.
			bar.start();
			bar.setPercent(0);
			changeImage(gifUrl);
			view.showSuccessNotification(ResManager.loadKDString("执行开始。", "PAOffExecuteFormPlugin_1", "fi-pa-formplugin"));
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("[FI-PA] PAOffExecuteFormPlugin offExecute error!", e);
			}
			view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PAOffExecuteFormPlugin_2", "fi-pa-formplugin"));
		}
	}

	/**
	 * 构建执行对象
	 *
	 * @return
	 */
	private ExecutionLogDTO buildDto() {
		IDataModel model = this.getModel();
		ExecutionLogDTO dto = new ExecutionLogDTO();
		Long currentPeriodId = (Long) model.getValue("startperiod_id");
		Date startDate = (Date) model.getValue("range_startdate");
		Date endDate = (Date) model.getValue("range_enddate");
		// The end date is moved one day later before it goes into the DTO, while the start date is
		// not moved. For example, an end date of the 31st is sent as the 1st of the next month.
		if (!ObjectUtils.isEmpty(endDate)) {
			endDate = DateUtil.getNextDay(endDate, 1);
		}
		Long analysisSystemId = (Long) model.getValue("analysis_system_id");
		Long analysisModelId = (Long) model.getValue("analysis_model_id");
		Long orgId = (Long) model.getValue("org_field_id");
		dto.setAnalysisSystem(analysisSystemId);
		dto.setAnalysisModel(analysisModelId);
		// The engine takes an array of orgs, but this form always sends exactly one.
		dto.setOrgIds(new Long[]{orgId});
		// 执行模式：冲销
		dto.setExecutionMode(ExecutionModeEnum.writeOff);
		DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
		// 时间类型字段
		String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
		// This field gets the base entity id of the model's period dimension, which tells the
		// engine what kind of period values the model uses.
		dto.setItemClassTypeField(periodEntity);
		// A null or 0 period means a date range is used; when a period is set, only the period is
		// sent and the dates are ignored.
		if (null == currentPeriodId || 0L == currentPeriodId) {
			dto.setStartDate(startDate);
			dto.setEndDate(endDate);
		} else {
			dto.setStartPeriod(currentPeriodId);
		}
		dto.setExecutionTime(new Date());
		// Both timestamps are taken at build time; the detail time is in epoch milliseconds.
		dto.setDetailTime(System.currentTimeMillis());
		dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
		dto.setExecutionType(ExecutionTypeEnum.MANUAL.getCode());
		// 冲销类型：批量
		dto.setWriteOffType(WriteOffTypeEnum.BATCH.getCode());
		return dto;
	}

	/**
	 * 分析体系的有效性校验
	 *
	 * @return
	 */
	@Override
	protected boolean verificationAnalysisSystem() {
		DynamicObject system = this.getModel().getDataEntity().getDynamicObject("analysis_system");
		// processInputValidation returns true when the input is invalid, so its result is negated
		// here.
		return !processInputValidation(system, ResManager.loadKDString("请填写分析体系。", "PAOffExecuteFormPlugin_3", "fi-pa-formplugin"));
	}

	/**
	 * 分析模型的有效性校验
	 *
	 * @return
	 */
	@Override
	protected boolean verificationAnalysisModel() {
		DynamicObject analysisModel = this.getModel().getDataEntity().getDynamicObject("analysis_model");
		return !processInputValidation(analysisModel, ResManager.loadKDString("请填写分析模型。", "PAOffExecuteFormPlugin_4", "fi-pa-formplugin"));
	}

	/**
	 * 验证期间
	 * @return
	 */
	private boolean verificationPeriod() {
		IDataModel model = this.getModel();
		Long periodId = (Long) model.getValue("startperiod_id");
		// Both null and 0 count as an empty period.
		if (null == periodId || 0L == periodId) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写期间。", "PAOffExecuteFormPlugin_5", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 验证组织
	 * @return
	 */
	private boolean verificationOrg() {
		IDataModel model = this.getModel();
		Long orgId = (Long) model.getValue("org_field_id");
		if (null == orgId || 0L == orgId) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写组织。", "PAOffExecuteFormPlugin_6", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}






	/**
	 * 方案状态的可用性校验
	 *
	 * @return
	 */
	private boolean processEnableValidation() {
		// 分析体系
		DynamicObject system = this.getModel().getDataEntity().getDynamicObject("analysis_system");
		// 分析模型
		DynamicObject analysisModel = this.getModel().getDataEntity().getDynamicObject("analysis_model");
		// These reads rely on verificationAnalysisSystem and verificationAnalysisModel having
		// passed first, since either object may be null otherwise.
		long systemId = system.getLong("id");
		long modelId = analysisModel.getLong("id");
		// The enable flag is queried live from the database rather than read from the form, so a
		// record disabled after it was selected is still caught.
		String systemEnable = getEnableById(systemId, "pa_anasystemsetting");
		String modelEnable = getEnableById(modelId, "pa_analysismodel");
		String systemEnableMsg = ResManager.loadKDString("分析体系被更改已不是可用状态，请重新选择。", "PAOffExecuteFormPlugin_7", "fi-pa-formplugin");
		String modelEnableMsg = ResManager.loadKDString("分析模型被更改已不是可用状态，请重新选择。", "PAOffExecuteFormPlugin_8", "fi-pa-formplugin");
		// The model's tip is shown only if the system passes first.
		return processEnableValidation(systemEnable, systemEnableMsg) && processEnableValidation(modelEnable, modelEnableMsg);
	}

	/**
	 * 方案状态的可用性的校验
	 *
	 * @param enable
	 * @param msg
	 * @return
	 */
	private boolean processEnableValidation(String enable, String msg) {
		// Only the exact value "0" blocks execution; any other value, including null, passes.
		if (StringUtils.equals("0", enable)) {
			this.getView().showTipNotification(msg);
			return false;
		}
		return true;
	}


	/**
	 * 输入的有效性校验
	 *
	 * @param baseData
	 * @param msg
	 * @return
	 */
	private boolean processInputValidation(DynamicObject baseData, String msg) {
		// This method returns true when the input is invalid, the opposite of the verification
		// methods that call it; an unset base-data id of 0 is treated the same as null.
		if (baseData == null) {
			this.getView().showTipNotification(msg);
			return true;
		}
		long id = baseData.getLong("id");
		if (id == 0) {
			this.getView().showTipNotification(msg);
			return true;
		}
		return false;
	}


	/**
	 * 通过实体id获取可用性状态
	 *
	 * @param id
	 * @param entity
	 * @return
	 */
	private String getEnableById(long id, String entity) {
		QFilter filter = new QFilter("id", "=", id);
		// The filter is on the primary key, so at most one row comes back.
		DynamicObject dy = QueryServiceHelper.queryOne(entity, "enable", new QFilter[]{filter});
		// A deleted record (queryOne gives null) counts as disabled ("0"), so its tip is shown.
		return dy == null ? "0" : dy.getString("enable");
	}

	/**
	 * 改变图片
	 *
	 * @param imageUrl
	 */
	private void changeImage(String imageUrl) {
		Map<String, Object> data = new HashMap<>();
		data.put("imageKey", imageUrl);
		IFormView view = this.getView();
		// The image of the "imageap" control is swapped by updating its metadata; the base class
		// uses the same mechanism to show its static image at task end.
		view.updateControlMetadata("imageap", data);
	}

	@Override
	protected double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
		IDataModel dataModel = getModel();
		DynamicObject org = (DynamicObject) dataModel.getValue("org_field");
		DynamicObject period = (DynamicObject) dataModel.getValue("startperiod");
		// An empty period name means a date-range run, and it selects the end message without a
		// period.
		String periodName = period == null ? "" : period.getString("name");
		if (statisticStatus != null) {
			// 当前进度点
			int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();
			// 执行进度数组
			long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
			String statusMessage = statisticStatus.getStatusMessage();
			// Progress counts orgs that are done out of the total. For example, points of {3, 4}
			// give 3.0 / 4 * 100 = 75.0.
			double percent = (double) taskStatisticsPoints[0] / taskStatisticsPoints[1] * 100;
			// 任务是否结束
			boolean taskEnd = statisticStatus.isTaskEnd();
			// 是否执行异常
			boolean withError = statisticStatus.isWithError();
			// 任务是否中断
			boolean interrupt = statisticStatus.isInterrupt();
			// 执行异常
			if (withError) {
				dataModel.setValue("executioninfo", statusMessage == null ?
						ResManager.loadKDString("执行异常。", "PAOffExecuteFormPlugin_9", "fi-pa-formplugin") : statusMessage);
				percent = -1;
			}
			// 当前计算被强制中断
			else if (interrupt) {
				dataModel.setValue("executioninfo", ResManager.loadKDString("执行中断。", "PAOffExecuteFormPlugin_10", "fi-pa-formplugin"));
				percent = -1;
			}
			// 初始执行阶段
			else if (!taskEnd && taskProcRecStatistics[0] == 0) {
				dataModel.setValue("executioninfo", ResManager.loadKDString("正在初始化。", "PAOffExecuteFormPlugin_11", "fi-pa-formplugin"));
			}
			// 没结束，有进度，且进度没到100
			else if (!taskEnd && 0 < percent && percent < 100.0) {
				String executionInfo = String.format(
						ResManager.loadKDString("冲销完成：%1$s个组织，总共：%2$s个组织", "PAOffExecuteFormPlugin_12", "fi-pa-formplugin"),
						taskStatisticsPoints[0], taskStatisticsPoints[1]);
				dataModel.setValue("executioninfo", executionInfo);
			} else if (taskEnd) {
				String endMsg = ResManager.loadKDString("执行成功", "PAOffExecuteFormPlugin_13", "fi-pa-formplugin");
				// Index 3 of the record statistics is the failed-object count; any failure turns
				// the end message into a failure message, but the percent is still forced to 100.
				if (taskProcRecStatistics[3] > 0) { //存在失败执行对象
					endMsg = ResManager.loadKDString("执行失败", "PAOffExecuteFormPlugin_14", "fi-pa-formplugin");
				}
				if (StringUtils.isEmpty(periodName)) {
					dataModel.setValue("executioninfo", String.format("%s：%s", endMsg, org.getString("name")));
				} else {
					dataModel.setValue("executioninfo", String.format("%s：%s，%s", endMsg, org.getString("name"), periodName));
				}
				percent = 100;
			}
			// In cases no branch handles, such as a running task whose percent is 0 after
			// initialization, the raw percent is returned and the message is left unchanged.
			return percent;
		}
		// When there is no status yet, 0 is returned and the message is left unchanged.
		return 0;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
			// 分析模型
			case "analysis_model":
				// Clearing the model resets the period entity field to "bd_period"; selecting a
				// model does not change it here.
				if(newValue == null){
					model.setValue("itemclasstypefield", "bd_period");
				}
				break;
			default:
				break;
		}
	}

}
