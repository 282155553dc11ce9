/*
 * Pushes messages to the board's custom client control by handing a map to its setData. Each
 * message holds an event name, a millisecond timestamp under "version" and, when queried, a "data"
 * part built by queryResult. queryResult either runs an analysis schema live or parses the JSON
 * result stored in a snapshot. sendRefreshSnapShoot chains these steps: it builds a snapshot
 * query, runs it and sends the result as a refresh.
 */
package kd.fi.pa.cost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.cost.data.CvprofitSchema;
import kd.fi.pa.cost.data.CvprofitSnapshoot;

/**
 * 利润看板客户端——>钩子客户端
 * 
 */
public class CvprofitBoadCusViewHelper {
    /**
     * Key of the custom control on the view; both send methods look the control up by this key.
     */
    public static final String KEY_CUSTOMER_CONTROL = "cvprofitboard";

    /**
     * 发送刷新通知“快照”到客户端
     * 发送内容 { event, version, data }, data 为原始数据
     *
     * @param data
     */
    public static void send_refresh(IFormView view, Map<String, ?> data) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", "refresh");
        // A fresh timestamp makes each payload differ from the previous one even when the data is
        // identical.
        map.put("version", System.currentTimeMillis());
        map.put("data", data);
        CustomControl control = view.getControl(KEY_CUSTOMER_CONTROL);
        control.setData(map);
    }

    /**
     * 发送消息, 若查询数据则根据 param 查询快照或分析方案
     * 
     * @param eventName 发送事件分析 标记由客户端处理 此方法不作处理
     * @param param 为空则不会进行查询
     */
    public static void send_event(IFormView view, String eventName, CvprofitQueryParam param) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", eventName);
        map.put("version", System.currentTimeMillis());
        // Without a param the message carries only event and version and has no "data" key at all.
        if (param != null) {
            Map<String, ?> data = queryResult(param);
            map.put("data", data);
        }
        CustomControl control = view.getControl(KEY_CUSTOMER_CONTROL);
        control.setData(map);
    }

    public static void sendRefreshSnapShoot(IFormView view, Long pkvalue) {
        CvprofitQueryParam param = new CvprofitQueryParam();
        param.setAnalysistype("pa_cvprofitsnapshoot");
        param.setAnalysisobjectId(pkvalue);
        // A damaged snapshot throws from queryResult here, so nothing is sent to the control.
        Map<String, ?> data = queryResult(param);
        send_refresh(view, data);
    }
    
    
    /**
     * Dispatches on the analysis type. A schema is executed live, and a snapshot's stored JSON is
     * parsed back into a map. Any other type, including null, throws an unsupported-type error.
     */
    public static Map<String, ?> queryResult(CvprofitQueryParam param) {
        if (Objects.equals(param.getAnalysistype(), "pa_cvprofitschema")) {
            CvprofitSchema cvprofitSchema = CvprofitSchema.create(param.getAnalysisobjectId());
            // adjust 暂不返回数据
            Map<String, Object> data = new LinkedHashMap<>(2);
            // The LinkedHashMap keeps "original" ahead of "adjust" in iteration order; "adjust" is
            // always null here.
            data.put("original", cvprofitSchema.exec(param));
            data.put("adjust", null);
            return data;
        } else if (Objects.equals(param.getAnalysistype(), "pa_cvprofitsnapshoot")) {
            CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(param.getAnalysisobjectId());
            String result = snapshoot.getResult();
            try {
                // Any parse failure, not only malformed JSON, is turned into the localized
                // "snapshot damaged" error below.
                return (Map<String, ?>) SerializationUtils.fromJsonString(result, Map.class);
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("快照信息已损坏。", "CvprofitBoadCusViewHelper_0", "fi-pa-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException("not support analysistype: " + param.getAnalysistype());
        }
    }
}
