/*
 * Callback interface whose four methods each receive the JSEntry affected by an editing event.
 */
package it.galsanor.beans;

public interface ParamEditingListener {
    void onItemStartEdit(JSEntry item);

    void onItemStopEdit(JSEntry item);

    void onItemValueChangedConfirm(JSEntry item);

    void onItemBackupRestoreCheckboxChanged(JSEntry item, boolean active);
}
