/*
 * Report filter that reworks its controls before a saved query scheme loads. First it swaps every
 * large-text editor in its control tree for a PALargeTextEdit and collects the filter keys of
 * item-class editors. Then, for each collected key the scheme also holds, it copies the matching
 * type field from the scheme into the model before the base loading runs. create copies key,
 * title, view, model, field config, hidden fields and items from an existing filter.
 */
package kd.fi.pa.common;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.report.filter.ReportFilter;
import kd.sdk.annotation.SdkInternal;

public class PAReportFilter extends ReportFilter {

	public static PAReportFilter create(ReportFilter reportFilter) {

		PAReportFilter instance = new PAReportFilter();
		instance.setKey(reportFilter.getKey());
		instance.setTitle(reportFilter.getTitle());
		instance.setView(reportFilter.getView());
		instance.setModel(reportFilter.getModel());
		instance.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
		instance.setDefaultHiddenFields(reportFilter.getDefaultHiddenFields());
		instance.getItems().addAll(reportFilter.getItems());
		return instance;
	}

	@Override
	@SdkInternal
	public void loadQuerySchemeData(DynamicObject scheme, FilterInfo filterInfo) {

		Set<String> keySet = new HashSet<>();
		// Keys are gathered during the same tree walk that replaces the editors, so the set is
		// complete before the loop below.
		this.replaceLargeTextEdit(keySet, this);

		IDataModel model = this.getModel();
		MainEntityType type = model.getDataEntityType();
		// Values are set in init mode so the type fields do not trigger change events; endInit is
		// not called here: the base loading below ends init mode.
		model.beginInit();
		DataEntityPropertyCollection props = scheme.getDynamicObjectType().getProperties();

		for (String key : keySet) {
			IDataEntityProperty prop = type.getProperties().get(key);
			// Keys absent from the scheme are skipped.
			if (props.containsKey(prop.getName())) {
				// 需要设置 typeprop
				String typeName = ((ItemClassProp) prop).getTypePropName();
				Optional<IDataEntityProperty> property = props.stream()
						.filter(p -> typeName.equals(p.getName())).findFirst();
				// If the scheme has no field named like the type property, nothing is set for this
				// key.
				if (property.isPresent()) {
					IDataEntityProperty typeProp = property.get();
					Object val = scheme.get(typeProp.getName());
					model.setValue(typeProp.getName(), val);
				}
			}
		}
		super.loadQuerySchemeData(scheme, filterInfo);
	}

	private void replaceLargeTextEdit(Set<String> keySet, Container container) {

		List<Control> items = container.getItems();
		for (int i = 0; i < items.size(); i++) {
			Control control = items.get(i);
			// Large-text controls are checked first and are not descended into; replacing by index
			// keeps each control's position.
			if (control instanceof LargeTextEdit) {
				items.set(i, PALargeTextEdit.create(control));
			} else if (control instanceof Container) {
				// Nested containers are searched recursively, so editors at any depth are replaced
				// and their keys collected.
				replaceLargeTextEdit(keySet, (Container) control);
			} else if (control instanceof ItemClassEdit) {
				keySet.addAll(((ItemClassEdit) control).getFilterKeys());
			}

		}
	}

}
