// Stand-in for the platform's form root: the container of the form's controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
