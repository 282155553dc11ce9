package kd.fi.pa.formplugin.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * 取值条件: the entity that a model's conditions filter.
 */
public class VerificationHelper {

    /** "pa_" and the model's data table; "pa_" alone when the model has no data table. */
    public static String getEntityNumber(Long analysisModelId) {
        // A null id loads nothing, so the number is then "pa_" alone.
        DynamicObject model = analysisModelId == null ? null : PAAnalysisModelHelper.loadAnalysisModel(analysisModelId);
        return "pa_" + (model == null ? "" : model.getString("tablenumber"));
    }
}
