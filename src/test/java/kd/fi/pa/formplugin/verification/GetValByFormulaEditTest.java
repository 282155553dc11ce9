/*
 * Opens the formula editor from a parent form and checks the expression it shows, the buttons it
 * hides and the JSON it returns. The nested Opener passes its formula and treenodes values, the
 * entity pa_t1, itself and the callback key formula to openForm. Its closedCallBack writes the
 * returned data back into formula.
 */
package kd.fi.pa.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Scripts;

class GetValByFormulaEditTest {

    /** A parent form whose button opens the formula editor on its formula and tree, and whose field takes the formula returned. */
    public static class Opener extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btnopen");
        }

        @Override
        public void click(EventObject evt) {
            // Both getValue results are cast to String, so formula and treenodes must hold strings
            // or null.
            GetValByFormulaEdit.openForm((String) getModel().getValue("formula"), "pa_t1", (String) getModel().getValue("treenodes"),
                    this, "formula");
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            getModel().setValue("formula", e.getReturnData());
        }
    }

    @Test
    void openerGetsTheTranslatedFormulaAndABadOneStaysInTheEditor() throws IOException {
        String out = Scripts.play("formula-edit.txt");

        // The editor shows the expression and its translated form side by side, and the comparison
        // and logic buttons are hidden.
        assertTrue(out.contains("fexpression = amount*2\nftranexpr = 金额*2\nhidden: btnand, btnlessequal, btnlessthen, btnmoreequal, btnmorethen, btnnotequal, btnor\n"), out);
        // A bad expression gives an error and the editor stays open. After the qty node is
        // clicked, OK closes pa_formula.
        assertTrue(out.contains("> click btnok\nerror: 表达式错误\n> node tv_fields qty\n> click btnok\nclosed: pa_formula\n"), out);
        // The parent field receives JSON holding both the expression and its translation.
        assertTrue(out.contains("formula = {\"exprTran\":\"金额*2-数量\",\"expression\":\"amount*2-qty\"}\n"), out);
    }
}
