// Stand-in for the platform's list filter event; the stand-in's list plug-ins only pass it on.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Carries only its source, unlike the platform's event, which holds the list's filters for a
 * plug-in to add to.
 */
public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SetFilterEvent(Object source) {
        super(source);
    }
}
