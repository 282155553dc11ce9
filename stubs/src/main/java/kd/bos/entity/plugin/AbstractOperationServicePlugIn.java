// Stand-in for the platform's operation service plug-in: named by an operation in the metadata (opPlugins), it adds validators.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
