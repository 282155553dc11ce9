// Stand-in for the platform's base data plug-in base: a form plug-in of a base data form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
