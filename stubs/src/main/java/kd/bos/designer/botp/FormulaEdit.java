// Stand-in for the platform's formula editor form plug-in: the condition editor's expression editing, over a CRFormula.
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;

/** Custom params: formula (CRFormula JSON to start from) and treenodes (the field tree). */
public class FormulaEdit extends ConditionEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        CRFormula formula = deserialize((String) getView().getFormShowParameter().getCustomParam("formula"));
        getModel().beginInit();
        getModel().setValue("fexpression", formula.getExpression());
        getModel().endInit();
    }

    protected CRFormula deserialize(String formulaJson) {
        return formulaJson == null || formulaJson.isBlank() ? new CRFormula()
                : SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
    }

    /** Fills the formula from the form. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("fexpression"));
    }

    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }
}
