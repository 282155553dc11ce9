// Stand-in for the platform's bill plug-in base: a form plug-in of a bill form.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
