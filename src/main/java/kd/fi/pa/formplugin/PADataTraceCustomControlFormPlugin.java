/*
 * Runs a data-trace page built around a custom graph control. On the control's "mounted" event it
 * gets the first node graph for one summary record from PADataReviewBuilder, using the model id,
 * summary id and measure number passed in the form's custom params, and highlights the first node.
 * A click on a node does one of three things: it expands a source node in place, opens a selection
 * form for more share-detail nodes, or, for an ordinary node, stores the node JSON in the page
 * cache under "currentSelectNode" and fills the info panel with dimensions, the measure value and
 * rule details. The detail and rule labels read that cached node back, so they need an earlier
 * click on an ordinary node. Each payload pushed to the control carries the current time under
 * "date" and an "event" of init, replace or remove.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.review.DataReviewHelper;
import kd.fi.pa.review.PADataReviewBuilder;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.dto.PASummaryDataByStampDTO;
import kd.fi.pa.review.model.Node;

/**
 * Form plugin for the trace page; it keeps no instance fields, and all state between events lives
 * in the page cache and the data model.
 */
public class PADataTraceCustomControlFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the custom graph control; every graph payload is sent to it through setData.
     */
    private static final String KEY_CUSTOM_CONTROL = "custom_control";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive events from the two labels that
        // open the detail report and the business rule.
        this.addClickListeners("detaillabel","rulelabel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //首次打开溯源将交易要素信息区域隐藏
        getView().setVisible(Boolean.FALSE, "nodeinfoflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source control's key decides which of the two navigation targets is opened.
        String key = ((Control) evt.getSource()).getKey();
        if ("detaillabel".equals(key)) {
            //跳转到明细报表
            Node currentSelectNode = getCurrentSelectNode();
            // The cached node's dataId is used as a summary id here. An empty result means the
            // node has no detail rows at all, so a tip is shown and no report opens.
            Object[] detailsBySummaryId = DataReviewHelper.getDetailsBySummaryId(Long.parseLong(currentSelectNode.getDataId()), Long.parseLong(currentSelectNode.getModelId()));
            if(ArrayUtils.isEmpty(detailsBySummaryId)){
                getView().showTipNotification(ResManager.loadKDString("系统自动生成的计算型度量数据，不支持联查明细。","PADataTraceCustomControlFormPlugin_10","fi-pa-formplugin", new Object[0]));
                return;
            }
            // A null result means no detail rows match the node's datestamp, even though the
            // summary has details in general.
            ReportQueryParam reportQueryOfDetails = getReportQueryOfDetails();
            if(reportQueryOfDetails==null){
                getView().showTipNotification(ResManager.loadKDString("明细数据为零，不支持联查明细。","PADataTraceCustomControlFormPlugin_11","fi-pa-formplugin", new Object[0]));
                return;
            }
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            //预先设置form
            reportShowParameter.setFormId("faf_dataquery_d");
            //设置打开方式为新标签页
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The query carries the model, data-type and detail-id filters built by
            // getReportQueryOfDetails.
            reportShowParameter.setQueryParam(reportQueryOfDetails);
            //不需要传期间过滤
            reportShowParameter.setCustomParam("needNotPeriod","1");

            // The report opens in a new main tab, so the trace page stays open behind it.
            getView().showForm(reportShowParameter);
        } else if ("rulelabel".equals(key)) {
            // item1 is the primary key of the business rule and item2 is the zero-based step
            // position in its stepentry. The index falls back to 0 when no step matches.
            Tuple<Object, Integer> currentNodeRulePkIdAndStepIndex = getCurrentNodeRulePkIdAndStepIndex();

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.setFormId("pa_businessrule");
            // The rule bill opens read-only because both the bill status and the operation status
            // are VIEW.
            billShowParameter.setPkId(currentNodeRulePkIdAndStepIndex.item1);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //标识步骤索引
            billShowParameter.setCustomParam("stepIndex", String.valueOf(currentNodeRulePkIdAndStepIndex.item2));

            // The rule form gets stepIndex as a string custom param next to the rule's primary
            // key.
            getView().showForm(billShowParameter);
        }
    }

    //获取当前节点对应规则keyid和步骤索引
    private Tuple<Object, Integer> getCurrentNodeRulePkIdAndStepIndex() {

        // Reads the node stored by the last ordinary-node click; it does not read the node that is
        // highlighted in the graph.
        Node currentSelectNode = getCurrentSelectNode();

        // The node's business type decides where the sub execution log id comes from and which
        // rule DTO resolves the business rule id.
        DataReviewBusinessTypeEnum reviewBusinessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(currentSelectNode.getData().getTypeValue());

        // Both ids keep 0L for any type outside the four listed cases and are passed to the cache
        // loads below with that value.
        Long subExecLogId = 0L;
        // 规则表主键id
        Object businessRulePkId = 0L;
        // Detail types read subexeclogid from the stored detail row; summary types read it
        // directly from the node's data.
        switch (reviewBusinessTypeEnum) {
            case DERIVATION_DETAIL:
            case SHARE_DETAIL:
                Long modelId = Long.parseLong(currentSelectNode.getModelId());
                Long detailId = Long.parseLong(currentSelectNode.getDataId());
                String measureNumber = currentSelectNode.getData().getMeasureNumber();
                // The measure number is passed along so the helper can locate the detail row that
                // holds this measure.
                DynamicObject detail = DataReviewHelper.getDetailById(modelId, detailId, measureNumber);
                subExecLogId = detail.getLong("subexeclogid");

                // 获取规则信息
                if (DataReviewBusinessTypeEnum.DERIVATION_DETAIL == reviewBusinessTypeEnum) {
                    // Derivation and share rules come from different DTOs, but both expose the id
                    // of the owning business rule.
                    PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                    businessRulePkId = derivationRuleInfoDTO.getBusinessRuleId();
                }else{
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    businessRulePkId = shareRuleInfoDTO.getBusinessRuleId();
                }
                break;

            case DERIVATION_SUMMARY:
            case SHARE_SUMMARY:
                // Summary nodes carry the log id as a string, so it is parsed here instead of
                // being looked up from a data row.
                subExecLogId = Long.parseLong(currentSelectNode.getData().getSubExecLogId());

                // 获取规则信息
                if (DataReviewBusinessTypeEnum.DERIVATION_SUMMARY == reviewBusinessTypeEnum) {
                    PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                    businessRulePkId = derivationRuleInfoDTO.getBusinessRuleId();
                }else{
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    businessRulePkId = shareRuleInfoDTO.getBusinessRuleId();
                }
                break;
            default:
                break;
        }

        // 获取日志表rule_type
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(subExecLogId, "pa_ruleexeclog");

        DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(businessRulePkId, "pa_businessrule");
        // The steps are scanned in stored order, so the first step whose type and card id match
        // the log wins.
        DynamicObjectCollection stepEntry = businessRule.getDynamicObjectCollection("stepentry");

        // stepIndex goes up for every step, matched or not, so it equals the step's position.
        // Example: steps [share S1, derivation D1, derivation D2] and a log of derivation type
        // with rule_pk = id of D2. Step 0 has a different type, step 1 has the same type but a
        // different id, and step 2 matches, so the method returns (rulePk, 2).
        int stepIndex = 0;
        for (DynamicObject step : stepEntry) {
            String cardHandleType = step.getString("cardhandletype");
            if (cardHandleType.equals(ruleExecLog.getString("rule_type"))) {

                // Only derivation and share cards are compared by card id; any other card type
                // with the same handle type is skipped and the index still moves on.
                DataReviewRuleTypeEnum cardHandleTypeEnum = DataReviewRuleTypeEnum.getEnumByCode(cardHandleType);
                switch (cardHandleTypeEnum) {
                    case DERIVATION:
                        // getLong returns primitive longs, so == compares the id values and not
                        // object references.
                        if (step.getDynamicObject("cardderivationmodel").getLong("id") == ruleExecLog.getLong("rule_pk")) {
                            return new Tuple<>(businessRulePkId, stepIndex);
                        }
                        break;
                    case SHARE:
                        if (step.getDynamicObject("cardsharemodel").getLong("id") == ruleExecLog.getLong("rule_pk")) {
                            return new Tuple<>(businessRulePkId, stepIndex);
                        }
                        break;
                    default:

                        break;
                }
            }
            stepIndex++;
        }
        // When no step matches, the rule still opens, positioned on its first step.
        return new Tuple<>(businessRulePkId, 0);
    }

    /**
     * Builds the query for the "faf_dataquery_d" report. It filters on the node model's analysis
     * system and the model itself, on data type "2", and on the ids of the details that belong to
     * the summary at the node's datestamp. It returns null when no detail matches that datestamp.
     */
    private ReportQueryParam getReportQueryOfDetails() {

        Node currentSelectNode = getCurrentSelectNode();

        Long modelId = Long.parseLong(currentSelectNode.getModelId());
        Long summaryId = Long.parseLong(currentSelectNode.getDataId());

        String measureNumber = currentSelectNode.getData().getMeasureNumber();
        // The datestamp picks which generation of detail rows under the summary is queried, so the
        // report matches what the trace node shows.
        Long dateStamp = Long.parseLong(currentSelectNode.getDetailDatestamp());

        ReportQueryParam reportQueryParam = new ReportQueryParam();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // The model is loaded from cache; its analysis_system reference provides the system filter
        // value.
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        //设置模型过滤条件
        filterInfo.addFilterItem("anasystem", anaModel.getDynamicObject("analysis_system"), "67");
        filterInfo.addFilterItem("anamodel", anaModel, "67");

        //设置数据类型是明细数据
        filterInfo.addFilterItem("datatype", "2", "105");

        // The DTO holds model, summary, measure and datestamp, and works out which detail rows
        // belong to the summary at that stamp.
        PASummaryDataByStampDTO paSummaryDataByStampDTO = new PASummaryDataByStampDTO(modelId, summaryId, measureNumber, dateStamp);
        // Each id is boxed as a Long in an Object[], which is then serialized as a JSON array, for
        // example [101,102].
        Object[] detailIds = paSummaryDataByStampDTO.getDetailsOfSummaryByCurrentDateStamp().stream().map(dy -> dy.getLong("id")).toArray();
        if(ArrayUtils.isEmpty(detailIds)){
            //如果没有符合当前时间戳的下级详细数据，不支持联查明细
            return null;
        }
        //设置明细数据id过滤条件
        filterInfo.addFilterItem("detailids", JSON.toJSONString(detailIds),"105");

        // The detail-id filter is a JSON string, so the report side has to parse it back into ids.
        return reportQueryParam;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // eventName selects the branch; eventArgs is the raw JSON string the control sent with it.
        String eventName = e.getEventName();
        String eventData = e.getEventArgs();

        // Any exception in any branch is rethrown as KDBizException with error code
        // "DataTraceError", whose message prefers the cause's message over the exception's own.
        try {
            CustomControl customControl = this.getControl(KEY_CUSTOM_CONTROL);
            switch (eventName) {
                //容器创建
                case "mounted":
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    // These three custom params must be set by whoever opens this page, since init
                    // builds the starting graph from them.
                    Long modelId = formShowParameter.getCustomParam("modelId");
                    Long summaryId = formShowParameter.getCustomParam("summaryId");
                    String measureNumber = formShowParameter.getCustomParam("measureNumber");

                    // init returns the whole graph as a JSON string; it is parsed again below only
                    // to read the first node's id.
                    String initNodeData = PADataReviewBuilder.init(modelId, summaryId, measureNumber);
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("date", new Date().getTime());
                    data.put("init", JSONObject.parseObject(initNodeData));
                    // The "init" event tells the control to draw the graph in the "init" key as a
                    // fresh graph.
                    data.put("event", "init");

                    //获取最上层节点id，将之高亮
                    JSONArray nodes = (JSONArray) JSONObject.parseObject(initNodeData).get("nodes");
                    // If there is no "nodes" array, no highlight key is sent; when present, the
                    // first element is taken as the top node.
                    if (nodes != null) {
                        data.put("highlight", nodes.getJSONObject(0).get("id"));
                    }

                    // The whole map is pushed in one setData call; its "date" key holds the
                    // current millisecond time.
                    customControl.setData(data);

                    //首次打开溯源将交易要素信息区域隐藏
                    getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                //节点点击
                case "nodeClick":
                    // The control's event JSON carries "type", "id" and, depending on the node,
                    // "relative" and "brothers".
                    JSONObject eventDataJson = JSONObject.parseObject(eventData);
                    // The node type code decides whether the click selects, expands or opens a
                    // selection form.
                    DataReviewNodeTypeEnum dataReviewNodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(eventDataJson.getString("type"));
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("date", new Date().getTime());

                    switch (dataReviewNodeTypeEnum) {
                        //普通节点
                        case NODE:
                            // 将当前选中的节点数据存入页面缓存，给后续流程使用
                            getView().getPageCache().put("currentSelectNode", eventData);

                            // The cached string is the exact event JSON, so getCurrentSelectNode
                            // later rebuilds the same Node from it.
                            Node node = JSONObject.parseObject(eventData, Node.class);
                            initNodeInfoFlex(node);
                            // The panel is made visible only after initNodeInfoFlex has filled it,
                            // and is then refreshed so the new entry rows and labels are sent to
                            // the client.
                            getView().setVisible(Boolean.TRUE, "nodeinfoflex");
                            getView().updateView("nodeinfoflex");
                            break;
                        //源节点
                        case SOURCE_NODE:
                            // "relative" holds the JSON of the node this source node belongs to;
                            // leftTrace builds the graph part that lies to its left.
                            Node relativeNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            String sourceNodeReviewResultData = PADataReviewBuilder.leftTrace(relativeNode);

                            params.put("add", JSONObject.parseObject(sourceNodeReviewResultData));
                            // "replace" names the clicked node's id, and the graph from leftTrace
                            // is sent under "add" for the control to put in its place.
                            params.put("replace", eventDataJson.getString("id"));
                            params.put("event", "replace");
                            customControl.setData(params);
                            break;
                        //更多分摊转出明细节点
                        case MORE_NODE:

                            // "brothers" lists the detail node ids already shown beside the more
                            // node; they are copied into a list to pre-select them in the
                            // selection form.
                            Long moreNodeId = eventDataJson.getLong("id");
                            List<Object> selectedDetailIds = new ArrayList<>(eventDataJson.getJSONArray("brothers"));
                            Node shareSummaryNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            // The plugin is passed to the selection form as its owner;
                            // closedCallBack below reacts only to the actionId
                            // "shareDetailSelect".
                            PADataTraceShareMoreSelectFormPlugin.openBy(moreNodeId,selectedDetailIds,shareSummaryNode,this);
                            break;
                        default:
                            break;
                    }
                    break;
                //交易要素信息区域消失
                case "nodeClearClick":
                    // Any click that clears the selection hides the info panel again. The cached
                    // node is kept, so the labels would still refer to it.
                    getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            // The original exception is kept as the cause of the business exception, so its stack
            // trace is not lost.
            throw new KDBizException(
                    exception,
                    new ErrorCode("DataTraceError", exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()), exception.getMessage());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids, and a closed form with no return data, are ignored.
        if ("shareDetailSelect".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String parentNodeId = (String) returnData.get("parentNodeId");
            // modelId and trunkDetailDataId come back as strings and are parsed, while moreNodeId
            // is cast straight to Long. The returned map must hold those exact types, or a
            // ClassCastException follows.
            Long modelId = Long.parseLong((String) returnData.get("modelId"));
            List<Long> selectedDetailIds = (List<Long>) returnData.get("newSelectedDetailIds");
            String measureNumber = (String) returnData.get("measureNumber");
            Long moreNodeId = (Long) returnData.get("moreNodeId");
            String trunkDetailNodeId = (String) returnData.get("trunkDetailNodeId");
            Long trunkDetailDataId = Long.parseLong((String) returnData.get("trunkDetailDataId"));
            List<Object> oldSelectedNodeIds = (List<Object>) returnData.get("oldSelectedNodeIds");


            //删除之前选择的节点
            String removeNodeData = PADataReviewBuilder.buildRemoveShareDetailsBy(parentNodeId,oldSelectedNodeIds,moreNodeId,trunkDetailNodeId);
            //添加本次重新选择的节点
            String nodeData = PADataReviewBuilder.buildShareDetailsBy(parentNodeId, modelId, selectedDetailIds, measureNumber,trunkDetailDataId);

            CustomControl customControl = this.getControl(KEY_CUSTOM_CONTROL);
            HashMap<String, Object> params = new HashMap<>();
            params.put("date", new Date().getTime());

            // One payload carries both "add" and "remove" with event "remove", so the control
            // swaps the old detail nodes for the new ones in a single update.
            params.put("add", JSONObject.parseObject(nodeData));
            params.put("remove", JSONObject.parseObject(removeNodeData));
            params.put("event", "remove");
            customControl.setData(params);
        }
    }

    /**
     * 获得当前选中的节点
     *
     * @return 节点
     */
    private Node getCurrentSelectNode() {
        // The cache holds whatever JSON the last ordinary-node click stored under
        // "currentSelectNode".
        String currentSelectNodeJson = this.getView().getPageCache().get("currentSelectNode");
        return JSONObject.parseObject(currentSelectNodeJson, Node.class);
    }


    /**
     * Fills the info panel according to the node's business type. Derivation and share nodes also
     * fill the rule section and show ruleflex; plain detail and summary nodes hide ruleflex. Any
     * other type leaves the panel as it was and only refreshes it.
     */
    private void initNodeInfoFlex(Node node) {
        Long modelId = Long.parseLong(node.getModelId());
        Long dataId = Long.parseLong(node.getDataId());
        // The datestamp is used only by the summary branches, to pick the details that make up the
        // shown measure value.
        Long detailDatestamp = Long.parseLong(node.getDetailDatestamp());
        String measureNumber = node.getData().getMeasureNumber();

        // The analysis model supplies the dimension and measure entries used by both base-info
        // builders.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");

        // 获取当前节点的业务类型
        DataReviewBusinessTypeEnum reviewBusinessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue());

        switch (reviewBusinessTypeEnum) {
            // 推导明细节点和分摊明细节点
            case DERIVATION_DETAIL:
            case SHARE_DETAIL:
                // A detail row serves twice: for its dimension values and, through subexeclogid,
                // for the rule that produced it.
                DynamicObject detail = DataReviewHelper.getDetailById(modelId, dataId, measureNumber);
                initDetailBaseInfo(model, detail, measureNumber);
                Long subExecLogId = detail.getLong("subexeclogid");
                initBusinessRuleInfo(subExecLogId, detail, reviewBusinessTypeEnum);
                getView().setVisible(Boolean.TRUE, "ruleflex");
                break;
            case DERIVATION_SUMMARY:
            case SHARE_SUMMARY:
                initSummaryBaseInfo(model, dataId, detailDatestamp, measureNumber);
                // Summary nodes carry their log id in the node data; the summary row is still
                // loaded so the rule section can resolve dimension values from it.
                Long summarySubExecLogId = Long.parseLong(node.getData().getSubExecLogId());
                DynamicObject summary = DataReviewHelper.getSummaryById(modelId, dataId, measureNumber);
                initBusinessRuleInfo(summarySubExecLogId, summary, reviewBusinessTypeEnum);
                getView().setVisible(Boolean.TRUE, "ruleflex");
                break;
            case DETAIL:
                DynamicObject plainDetail = DataReviewHelper.getDetailById(modelId, dataId, measureNumber);
                initDetailBaseInfo(model, plainDetail, measureNumber);
                getView().setVisible(Boolean.FALSE, "ruleflex");
                break;
            case SUMMARY:
                initSummaryBaseInfo(model, dataId, detailDatestamp, measureNumber);
                getView().setVisible(Boolean.FALSE, "ruleflex");
                break;
            default:
                break;
        }
        // A single refresh at the end sends every change above to the client together.
        getView().updateView("nodeinfoflex");
    }

    /**
     * 业务规则信息
     *
     * @param subExecLogId 运行日志id
     * @param modelData    业务数据，明细数据和汇总数据均是这个
     */
    private void initBusinessRuleInfo(Long subExecLogId, DynamicObject modelData, DataReviewBusinessTypeEnum dataReviewBusinessTypeEnum) {
        // Both rule entries are cleared first, so rows from an earlier node never stay next to the
        // new ones.
        IDataModel model = this.getModel();
        model.deleteEntryData("sourceentry");
        model.deleteEntryData("targetentry");

        // ruleTitle stays empty for any type outside the four rule types, and that empty title is
        // still written to ruleflex at the end.
        String ruleTitle = "";
        Label modelLabel = this.getView().getControl("modelabel");
        Label sourceLabel = this.getView().getControl("sourcelabel");
        Label targetLabel = this.getView().getControl("targetlabel");

        // Derivation types fill the entries with source and target dimensions; share types fill
        // them with sender and receiver conditions. Both use the same labels and entries.
        switch (dataReviewBusinessTypeEnum) {
            // 推导明细节点和推导节点
            case DERIVATION_DETAIL:
            case DERIVATION_SUMMARY: {
                ruleTitle = ResManager.loadKDString("推导信息", "PADataTraceCustomControlFormPlugin_0", "fi-pa-formplugin", new Object[0]);
                modelLabel.setText(ResManager.loadKDString("推导方式", "PADataTraceCustomControlFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                sourceLabel.setText(ResManager.loadKDString("源维度", "PADataTraceCustomControlFormPlugin_6", "fi-pa-formplugin", new Object[0]));
                targetLabel.setText(ResManager.loadKDString("目标维度","PADataTraceCustomControlFormPlugin_7","fi-pa-formplugin",new Object[0]));

                // 获取运行日志缓存数据，和规则缓存数据
                PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                // 推导方式
                DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
                // 源维度信息列表
                List<DynamicObject> sourceDimensionList = derivationRuleInfoDTO.getSourceDimensionList();
                // 目标维度信息列表
                List<DynamicObject> targetDimensionList = derivationRuleInfoDTO.getTargetDimensionList();

                // 业务规则的标签（跳转到规则页面）
                Label ruleLabel = this.getControl("rulelabel");
                // The rule label shows the business rule's name; clicking it opens that rule
                // through getCurrentNodeRulePkIdAndStepIndex.
                ruleLabel.setText(derivationRuleInfoDTO.getBusinessRuleName());

                // 设置推导方式的值
                model.beginInit();
                // The display name is the derivationmode combo item whose value equals the enum's
                // type; if none matches, an empty LocaleString gives an empty label.
                ComboProp derivationModeCombo = (ComboProp) EntityMetadataCache.getDataEntityType("pa_derivationrule").getProperty("derivationmode");
                LocaleString derivationName = derivationModeCombo.getComboItems().stream().filter(item -> item.getValue().equals(derivationModeEnum.getType())).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                ((Label) this.getView().getControl("label_name")).setText(derivationName.toString());
                // Mapping-table mode shows the source base data's name, relationship mode shows
                // the mapping relationship's name, and custom mode shows an empty value.
                switch (derivationModeEnum) {
                    case DERIVATION_MAPPING_TABLE:
                        ((Label) this.getView().getControl("label_value")).setText(derivationRuleInfoDTO.getSourceBaseData().getString("name"));
                        break;
                    case DERIVATION_MAPPING_RELATIONSHIP:
                        ((Label) this.getView().getControl("label_value")).setText(derivationRuleInfoDTO.getMappingRelationship().getString("name"));
                        break;
                    case DERIVATION_CUSTOM:
                        ((Label) this.getView().getControl("label_value")).setText("");
                        break;
                    default:
                        break;
                }

                // 整理“源维度” entry体数据
                if (!CollectionUtils.isEmpty(sourceDimensionList)) {
                    // batchCreateNewEntryRow creates n rows, and row i is filled from dimension i.
                    // setValueFast writes without change events, inside the beginInit/endInit
                    // bracket.
                    model.batchCreateNewEntryRow("sourceentry", sourceDimensionList.size());
                    DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity("sourceentry");
                    DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
                    DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
                    for (int i = 0; i < sourceDimensionList.size(); i++) {
                        DynamicObject sourceDimension = sourceDimensionList.get(i);
                        DynamicObject sourceEntry = sourceEntryEntity.get(i);
                        sourceName.setValueFast(sourceEntry, sourceDimension.getString("name"));
                        // Each value is resolved against the node's own detail or summary row, so
                        // the same rule shows the values of the clicked data.
                        sourceValue.setValueFast(sourceEntry, DataReviewHelper.translateDataValueToDimensionValue(sourceDimension, modelData));
                    }
                }

                // 整理“目标维度” entry体数据
                if (!CollectionUtils.isEmpty(targetDimensionList)) {
                    model.batchCreateNewEntryRow("targetentry", targetDimensionList.size());
                    DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("targetentry");
                    DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
                    DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
                    for (int i = 0; i < targetDimensionList.size(); i++) {
                        DynamicObject targetDimension = targetDimensionList.get(i);
                        DynamicObject targetEntry = targetEntryEntity.get(i);
                        targetName.setValueFast(targetEntry, targetDimension.getString("name"));
                        // Target dimensions are filled the same way as source dimensions, resolved
                        // against the same row.
                        targetValue.setValueFast(targetEntry, DataReviewHelper.translateDataValueToDimensionValue(targetDimension, modelData));
                    }
                }
                // endInit closes the init bracket opened before the label updates.
                model.endInit();

                break;
            }
            case SHARE_DETAIL:
            case SHARE_SUMMARY: {
                ruleTitle = ResManager.loadKDString("分摊信息", "PADataTraceCustomControlFormPlugin_4", "fi-pa-formplugin", new Object[0]);
                modelLabel.setText(ResManager.loadKDString("分摊方式", "PADataTraceCustomControlFormPlugin_5", "fi-pa-formplugin", new Object[0]));
                sourceLabel.setText(ResManager.loadKDString("发送方条件", "PADataTraceCustomControlFormPlugin_2", "fi-pa-formplugin", new Object[0]));
                targetLabel.setText(ResManager.loadKDString("接收方条件","PADataTraceCustomControlFormPlugin_3","fi-pa-formplugin",new Object[0]));

                // 获取运行日志缓存数据，和规则缓存数据
                PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                // 分摊方式
                ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();

                // 发送方维度信息列表
                List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos = shareRuleInfoDTO.getSendDimensionInfos();
                // 接收方维度信息列表
                List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos = shareRuleInfoDTO.getReceiveDimensionInfos();

                // 业务规则的标签（跳转到规则页面）
                Label ruleLabel = this.getControl("rulelabel");
                // Share rules give the rule label its text in the same way as derivation rules.
                ruleLabel.setText(shareRuleInfoDTO.getBusinessRuleName());

                // 设置分摊方式的值
                model.beginInit();
                // The share type name comes from the receiverule combo of pa_sharerulenew, matched
                // by the enum's type value.
                ComboProp shareTypeCombo = (ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiverule");
                LocaleString shareTypeName = shareTypeCombo.getComboItems().stream().filter(item -> item.getValue().equals(shareTypeEnum.getType())).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                ((Label) this.getView().getControl("label_name")).setText(shareTypeName.toString());
                // Factor mode shows the share factor's name, subject mode shows the measure's
                // name, and fixed mode shows an empty value.
                switch (shareTypeEnum) {
                    case SHARE_FACTOR:
                        ((Label) this.getView().getControl("label_value")).setText(shareRuleInfoDTO.getShareFactor().getString("name"));
                        break;
                    case SHARE_SUBJECT:
                        ((Label) this.getView().getControl("label_value")).setText(shareRuleInfoDTO.getMeasure().getString("name"));
                        break;
                    case SHARE_FIXED:
                        ((Label) this.getView().getControl("label_value")).setText("");
                        break;
                    default:
                        break;
                }

                // 整理“发送方维度” entry体数据
                if (!CollectionUtils.isEmpty(sendDimensionInfos)) {
                    model.batchCreateNewEntryRow("sourceentry", sendDimensionInfos.size());
                    DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity("sourceentry");
                    DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
                    DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
                    for (int i = 0; i < sendDimensionInfos.size(); i++) {
                        ThreeTuple<DynamicObject, String, String> sendDimensionInfo = sendDimensionInfos.get(i);
                        DynamicObject sourceEntry = sourceEntryEntity.get(i);
                        // item1 is the dimension object, item2 the condition code and item3 the
                        // condition's value text.
                        sourceName.setValueFast(sourceEntry, sendDimensionInfo.item1.getString("name"));
                        switch (sendDimensionInfo.item2) {
                            case "A":
                                sourceValue.setValueFast(sourceEntry, sendDimensionInfo.item3);
                                break;
                            case "B":
                                // Code "B" puts item3 into the localized "不在%s中" template instead
                                // of showing it bare.
                                sourceValue.setValueFast(sourceEntry, String.format(ResManager.loadKDString("不在%s中","PADataTraceCustomControlFormPlugin_9","fi-pa-formplugin", new Object[0]),sendDimensionInfo.item3));
                                break;
                            case "C":
                            case "D":
                            case "E":
                                // Codes "C", "D" and "E" show the name of the combofield item in
                                // sendentryentity whose value equals the code. Any other code
                                // leaves the value empty.
                                ComboProp sendDimensionConditionCombo = (ComboProp) ((EntryProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("sendentryentity")).getDynamicCollectionItemPropertyType().getProperty("combofield");
                                LocaleString conditionName = sendDimensionConditionCombo.getComboItems().stream().filter(item -> item.getValue().equals(sendDimensionInfo.item2)).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                                sourceValue.setValueFast(sourceEntry, conditionName.toString());
                                break;
                            default:
                                break;
                        }

                    }
                }

                // 整理“接收方” entry体数据
                if (!CollectionUtils.isEmpty(receiveDimensionInfos)) {
                    model.batchCreateNewEntryRow("targetentry", receiveDimensionInfos.size());
                    DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("targetentry");
                    DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
                    DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
                    for (int i = 0; i < receiveDimensionInfos.size(); i++) {
                        ThreeTuple<DynamicObject, String, String> receiveDimensionInfo = receiveDimensionInfos.get(i);
                        DynamicObject targetEntry = targetEntryEntity.get(i);
                        // Receiver rows use their own code set: "A" shows item3 as is, "D" and "E"
                        // use the comboreceive item name, and other codes leave the value empty.
                        targetName.setValueFast(targetEntry, receiveDimensionInfo.item1.getString("name"));
                        switch (receiveDimensionInfo.item2) {
                            case "A":
                                targetValue.setValueFast(targetEntry, receiveDimensionInfo.item3);
                                break;
                            case "D":
                            case "E":
                                ComboProp receiveDimensionConditionCombo = (ComboProp) ((EntryProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiveentryentity")).getDynamicCollectionItemPropertyType().getProperty("comboreceive");
                                LocaleString conditionName = receiveDimensionConditionCombo.getComboItems().stream().filter(item -> item.getValue().equals(receiveDimensionInfo.item2)).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                                targetValue.setValueFast(targetEntry, conditionName.toString());
                                break;
                            default:
                                break;
                        }

                    }
                }
                // Closes the init bracket for the share branch.
                model.endInit();
                break;
            }
            default:
                break;
        }
        // ruleflex是一个容器，其title属性需要动态设置
        Map<String, Object> param = new HashMap<>(1);
        // text属性接收多语对象，所以这里多进行一次多语转换
        param.put("text", new LocaleString(ruleTitle));
        // The container's title is set through a metadata update instead of a data field, with the
        // text wrapped in a LocaleString.
        getView().updateControlMetadata("ruleflex", param);
    }

    /**
     * 使用明细数据，初始化基础信息 entry可以用于核对，也方便作为溯源的底部信息依据
     *  @param anaModel 分析模型
     * @param dataModel 业务数据
     * @param measureNumber 度量number
     */
    private void initDetailBaseInfo(DynamicObject anaModel, DynamicObject dataModel, String measureNumber) {
        // A LinkedHashMap keeps the dimensions in model order with the measure last. Two
        // dimensions with the same name share one row, and the later value wins.
        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataReviewHelper.translateDataValueToDimensionValue(dimension, dataModel);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            // Only the entry whose number equals the node's measure is shown; the loop stops after
            // the first match.
            if (!number.equals(measureNumber)) {
                continue;
            }
            // The scale comes from the measure settings of the model's analysis system.
            int measureScale = PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"), number);
            // A null measure reads as zero, and rounding is HALF_UP; for example 12.345 at scale 2
            // becomes "12.35".
            BigDecimal measureValue = dataModel.getBigDecimal(number) != null ? dataModel.getBigDecimal(number) : BigDecimal.ZERO;
            measureValue = measureValue.setScale(measureScale, RoundingMode.HALF_UP);
            dimensionAndMeasureNameValueMap.put(measure.getString("name"), measureValue.toString());
            break;
        }
        initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        // 隐藏明细条目标签区域，条目超过10个时显示更多区域
        this.getView().setVisible(Boolean.FALSE, "detailflex");
        // More than ten rows turns on the more area; for example ten dimensions plus the measure
        // give 11 rows, so it is shown.
        getView().setVisible(dimensionAndMeasureNameValueMap.size() > 10, "moreflex");
    }

    /**
     * 使用汇总数据，初始化基础信息 entry，主要是用于给溯源的底部信息提供依据
     *
     * @param anaModel 分析模型
     * @param summaryId 汇总数据id
     * @param measureNumber 度量number
     */
    private void initSummaryBaseInfo(DynamicObject anaModel, Long summaryId, Long detailDatestamp, String measureNumber) {
        // The summary row gives the dimension values, and its measure is used only when it has no
        // details.
        DynamicObject summary = DataReviewHelper.getSummaryById(anaModel.getLong("id"), summaryId, measureNumber);
        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataReviewHelper.translateDataValueToDimensionValue(dimension, summary);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }

        // 根据时间戳从明细中依据时间戳过滤出符合当前推导条件的多条明细
        List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(anaModel.getLong("id"), summaryId, measureNumber);
        List<DynamicObject> detailsOfSummaryByStamp = new ArrayList<>(4);
        // 获取当前时间戳的明细
        List<DynamicObject> detailsByDatestamp = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, detailDatestamp);
        if (!CollectionUtils.isEmpty(detailsByDatestamp)){
            detailsOfSummaryByStamp.addAll(detailsByDatestamp);
        }
        // 获取当前汇总节点上一级汇总,进行回溯合并
        detailsOfSummaryByStamp.addAll(DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId,detailDatestamp));

        for (DynamicObject entry : anaModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            if (!number.equals(measureNumber)) {
                continue;
            }
            int measureScale = PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"), number);
            // If the summary has any details, the shown value is the sum of the chosen details at
            // the measure's scale. For example 10.005 + 2.1 = 12.105 rounds to "12.11" at scale 2,
            // and no chosen details give "0.00". Otherwise the summary's own field is used.
            if (!CollectionUtils.isEmpty(allOrderlyDetailsOfSummaryId)){
                String measureValue = detailsOfSummaryByStamp.stream().map(detail -> {
                    BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                    return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(measureScale, RoundingMode.HALF_UP).toString();
                dimensionAndMeasureNameValueMap.put(measure.getString("name"), measureValue);
            }else {
                BigDecimal measureValue = summary.getBigDecimal(number) != null ? summary.getBigDecimal(number) : BigDecimal.ZERO;
                dimensionAndMeasureNameValueMap.put(measure.getString("name"), measureValue.setScale(measureScale, RoundingMode.HALF_UP).toString());
            }
            break;
        }
        initBaseInfoEntry(dimensionAndMeasureNameValueMap);

        // 显式使明细条目标签 flex 显示
        getView().setVisible(Boolean.TRUE, "detailflex");
        getView().setVisible(dimensionAndMeasureNameValueMap.size() > 10, "moreflex");
        Label detailInfoLabel = getControl("detaillabel");
        // The label counts the same chosen details that were summed, for example "3条" for three
        // rows.
        detailInfoLabel.setText(String.format(ResManager.loadKDString("%s条", "PADataTraceCustomControlFormPlugin_8", "fi-pa-formplugin", new Object[0]), detailsOfSummaryByStamp.size()));

    }

    /**
     * 初始化基础信息entry（主要给交易要素底部区域用）
     *
     * @param dimensionAndMeasureNameValueMap 维度和度量（包括名称和值）
     */
    private void initBaseInfoEntry(Map<String, String> dimensionAndMeasureNameValueMap) {
        // The old rows are deleted before the init bracket, and one row per map entry is created
        // in the map's order.
        IDataModel model = this.getModel();
        this.getModel().deleteEntryData("basedataentry");
        model.beginInit();
        this.getModel().batchCreateNewEntryRow("basedataentry", dimensionAndMeasureNameValueMap.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("basedataentry");
        // The property type is read from the first row and reused for every row, since all rows of
        // the entry share one type.
        DynamicObjectType baseDataEntryType = entryEntity.get(0).getDynamicObjectType();
        int index = 0;
        for (Map.Entry<String, String> entry : dimensionAndMeasureNameValueMap.entrySet()) {
            DynamicObject dynamicObject = entryEntity.get(index);
            baseDataEntryType.getProperty("dimensionname").setValueFast(dynamicObject, entry.getKey());
            baseDataEntryType.getProperty("dimensionvalue").setValueFast(dynamicObject, entry.getValue());
            // index keeps the map's iteration order lined up with the newly created rows.
            index++;
        }
        model.endInit();
    }

}
