/*
 * Wraps one saved snapshot row, loaded through the cache; creation throws a business error when
 * the id is empty or no row exists. getResult and getCvprofitQueryParam read the stored JSON text
 * fields. builSnapshoot builds the same five-key JSON that CvprofitSchema.builSnapshoot writes and
 * CvprofitSnapshootEdit reads, so a saved snapshot can be opened again as a new one.
 */
package kd.fi.pa.cost.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.utils.PAUtil;

/**
 * 本量利快照 (pa_cvprofitsnapshoot): a board's query parameters and result as they were saved.
 */
public class CvprofitSnapshoot {

    private final DynamicObject snapshoot;

    private CvprofitSnapshoot(DynamicObject snapshoot) {
        this.snapshoot = snapshoot;
    }

    public static CvprofitSnapshoot create(Object snapshootId) {
        // The id check comes first so that no load is attempted with an empty id.
        DynamicObject snapshoot = PAUtil.idIsNull(snapshootId) ? null : BusinessDataServiceHelper.loadSingleFromCache(snapshootId, "pa_cvprofitsnapshoot");
        if (snapshoot == null) {
            throw new KDBizException(ResManager.loadKDString("快照不存在或已被删除。", "CvprofitSnapshoot_0", "fi-pa-formplugin", new Object[0]));
        }
        return new CvprofitSnapshoot(snapshoot);
    }

    /** The stored result (JSON). */
    public String getResult() {
        return snapshoot.getString("result");
    }

    /** The stored query parameters. */
    public CvprofitQueryParam getCvprofitQueryParam() {
        try {
            // Any runtime failure while parsing the stored text is reported as a corrupt snapshot
            // rather than as a parser error.
            return SerializationUtils.fromJsonString(snapshoot.getString("queryparam"), CvprofitQueryParam.class);
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("快照信息已损坏。", "CvprofitSnapshoot_1", "fi-pa-formplugin", new Object[0]));
        }
    }

    /** A disabled snapshot may not be queried. */
    public void validEnable() {
        // Only the exact text "1" counts as enabled; null or any other value throws.
        if (!"1".equals(snapshoot.getString("enable"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("快照“%s”已禁用。", "CvprofitSnapshoot_2", "fi-pa-formplugin", new Object[0]),
                    snapshoot.getString("name")));
        }
    }

    /** A new snapshot copied from this one: its schema, schema org, query and result, with the client's adjustment when it sends one. */
    public String builSnapshoot(CvprofitQueryParam param, String eventArgs) {
        Map<String, Object> copy = new LinkedHashMap<>();
        copy.put("name", snapshoot.getString("name"));
        DynamicObject schema = snapshoot.getDynamicObject("schema");
        copy.put("schema", schema == null ? null : schema.getPkValue());
        DynamicObject schemaorg = snapshoot.getDynamicObject("schemaorg");
        copy.put("schemaorg", schemaorg == null ? null : schemaorg.getPkValue());
        // The query is copied as its stored text, so the copy keeps the query the snapshot was
        // saved with.
        copy.put("queryparam", snapshoot.getString("queryparam"));
        // Without event arguments the map is empty, and the stored result is kept unchanged.
        Map<String, Object> args = eventArgs == null ? Map.of() : SerializationUtils.fromJsonString(eventArgs, Map.class);
        String result = getResult();
        // Only a non-null adjust replaces the stored one, and the original figures stay as saved:
        // stored {"original": X, "adjust": A} with arguments {"adjust": B} gives {"original": X,
        // "adjust": B}.
        if (args.get("adjust") != null) {
            Map<String, Object> stored = SerializationUtils.fromJsonString(result, Map.class);
            stored.put("adjust", args.get("adjust"));
            result = SerializationUtils.toJsonString(stored);
        }
        copy.put("result", result);
        return SerializationUtils.toJsonString(copy);
    }

    /** The id of the org that created the snapshot, as text. */
    public String getCreateOrg() {
        DynamicObject createorg = snapshoot.getDynamicObject("createorg");
        // Null when the snapshot has no create org; otherwise an id of 123 becomes "123", the text
        // that CvprofitSnapshootEdit parses back with Long.valueOf.
        return createorg == null ? null : String.valueOf(createorg.getPkValue());
    }
}
