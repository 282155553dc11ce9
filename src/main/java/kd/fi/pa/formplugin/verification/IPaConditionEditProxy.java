/*
 * Base for delegates that PaConditionEdit hands its events to. Each default method clears the
 * edit's proxy and then calls the edit's matching method, which runs its own inherited behaviour
 * for that one call. Subclasses therefore override only the events they customise.
 */
package kd.fi.pa.formplugin.verification;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

public abstract class IPaConditionEditProxy {

    /**
     * Each subclass constructor sets this, and every default method dereferences it.
     */
    PaConditionEdit paConditionEdit;


    void click(EventObject evt) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.click(evt);
    }

    void treeNodeClick(TreeNodeEvent e) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.treeNodeClick(e);
    }

    void afterCreateNewData(EventObject e) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.afterCreateNewData(e);
    }

    void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.beforeF7Select(beforeF7SelectEvent);
    }

    void afterBindData(EventObject e) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.afterBindData(e);
    }

    String tranExpression(String expression) {
        paConditionEdit.setIproxy(null);
        return paConditionEdit.tranExpression(expression);
    }

    /**
     * PaConditionEdit.initialize calls this before the base initialization; it does nothing unless
     * overridden.
     */
    void initialize() {

    }
}
