package kd.fi.pa.cost.data;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.utils.PAUtil;

/**
 * 分析模型 (pa_analysismodel) as the cost-volume-profit board reads it: its period, its org
 * dimension, its other dimensions and its data table.
 */
public class CvprofitModel {

    private final DynamicObject model;

    private CvprofitModel(DynamicObject model) {
        this.model = model;
    }

    public static CvprofitModel create(Object modelId) {
        if (PAUtil.idIsNull(modelId)) {
            // A null or empty id stops the board with the message to choose a model first.
            throw new KDBizException(ResManager.loadKDString("请先选择分析模型。", "CvprofitModel_0", "fi-pa-formplugin", new Object[0]));
        }
        return new CvprofitModel(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"));
    }

    /** The entity of the period dimension's values (bd_period); null when the model has none. */
    public String getPeriodEntityName() {
        DynamicObject period = getNecessityDimension(DimensionNecessityEnum.PERIOD.getCode());
        DynamicObject source = period == null ? null : period.getDynamicObject("dimensionsource");
        // The source's primary key is its entity number, a String. The cast fails on any other key
        // type.
        return source == null ? null : (String) source.getPkValue();
    }

    /** The model's period type; 0 when it has none. */
    public Long getPeriodtypeID() {
        DynamicObject periodtype = model.getDynamicObject("periodtype");
        return periodtype == null ? 0L : (Long) periodtype.getPkValue();
    }

    /** The dimensions that are neither the period, the account nor the org. */
    public Set<Long> getOrdinaryDimensionSet() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            // A row with no necessity value is an ordinary dimension. Rows with an empty dimension
            // are skipped, and the set drops repeats in entry order.
            if (PAUtil.idIsNull(row.getString("necessity_dim")) && row.getDynamicObject("dimension") != null) {
                ids.add((Long) row.getDynamicObject("dimension").getPkValue());
            }
        }
        return ids;
    }

    /** The dimension that plays that part (DimensionNecessityEnum); null when none does. */
    public DynamicObject getNecessityDimension(String necessity) {
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            // The call is necessity.equals(...), so the argument must not be null. When several
            // rows share a part, the first matching row wins.
            if (necessity.equals(row.getString("necessity_dim"))) {
                return row.getDynamicObject("dimension");
            }
        }
        return null;
    }

    /** The model's summary data table. */
    public String getDataTable() {
        return PACommonConstans.buildEntityName(model.getString("tablenumber"));
    }
}
