/*
 * Callback that SelectableCheckboxList invokes whenever checked items, selection or list contents
 * may have changed.
 */
package com.garletia.mmc.client.ui;

public interface CheckboxListListener {
    void onCheckChanged();
}
