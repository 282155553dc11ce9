package kd.fi.pa.export.excel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a share factor file is made for: the analysis model whose dimensions give its columns,
 * and the share factors whose values fill its rows (none for the import template).
 */
public class ExportParam {

    private final DynamicObject analysisModel;
    private final DynamicObject[] shareFactors;

    private ExportParam(DynamicObject analysisModel, DynamicObject[] shareFactors) {
        this.analysisModel = analysisModel;
        this.shareFactors = shareFactors;
    }

    public static ExportParam createDataExportParam(DynamicObject analysisModel, DynamicObject[] shareFactors) {
        return new ExportParam(analysisModel, shareFactors);
    }

    public static ExportParam createTemplateExportParam(DynamicObject analysisModel) {
        // An empty array, not null, so code that loops over the factors needs no null check;
        // exportData given this writes the header rows alone.
        return new ExportParam(analysisModel, new DynamicObject[0]);
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public DynamicObject[] getShareFactors() {
        // Returns the array itself; exportData sorts a clone, so the caller's order stays.
        return shareFactors;
    }
}
