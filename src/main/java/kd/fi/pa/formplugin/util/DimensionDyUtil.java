package kd.fi.pa.formplugin.util;

import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * 维度: the dimensions of an analysis model by their necessity.
 */
public class DimensionDyUtil {

    /** The type of the model's dimension of that necessity; NOTHING when the model has none. */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long analysisModelId, DimensionNecessityEnum necessity) {
        // Reads the model from the cache; the necessity goes by its code.
        return FormPluginUtil.getDimensionTypeEnumByModelAndDim(PAAnalysisModelHelper.loadAnalysisModelFromCache(analysisModelId),
                necessity.getCode());
    }
}
