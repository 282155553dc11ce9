/*
 * Large-text editor that reports both its own key and its tag field key as filter keys; create
 * builds one bound to an existing control's key, model and view.
 */
package kd.fi.pa.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.bos.form.field.LargeTextEdit;

public class PALargeTextEdit extends LargeTextEdit {

	public static LargeTextEdit create(Control control) {

		PALargeTextEdit edit = new PALargeTextEdit();
		edit.setKey(control.getKey());
		edit.setModel(control.getModel());
		edit.setView(control.getView());
		return edit;
	}

	public Set<String> getFilterKeys() {

		Set<String> set = new HashSet<>();
		set.add(this.getKey());
		set.add(this.getTagFieldKey());

		return set;

	}

}
