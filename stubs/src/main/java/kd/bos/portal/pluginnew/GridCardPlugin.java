// Stand-in for the platform's plug-in base of a home page card: a form plug-in of the card's form.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GridCardPlugin extends AbstractFormPlugin {
}
