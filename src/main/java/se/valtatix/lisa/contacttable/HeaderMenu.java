/*
 * A pop-up menu for the table header with one check item for each field the model knows; an item
 * is checked when its column is shown. Toggling an item updates the hidden column list in
 * preferences and then adds or removes the column in the model. The menu subscribes to the model
 * and rebuilds its items whenever the columns change.
 */
package se.valtatix.lisa.contacttable;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import se.valtatix.lisa.LisaPreferenceStorage;

public class HeaderMenu extends Menu implements ContactTableModel.ColumnsListener {
    public HeaderMenu(Decorations parent, int style, ContactTableModel model, LisaPreferenceStorage preferenceStorage) {
        super(parent, style);
        mPreferenceStorage = preferenceStorage;
        mModel = model;
        reload();

        model.subscribe(this);
    }

    /**
     * Old items are disposed before the rebuild, so the menu never holds two items for one field.
     * Each item's checked state comes from the hidden list in preferences, matched by field name.
     */
    private void reload() {
        MenuItem[] items = getItems();
        for (MenuItem item : items) {
            item.dispose();
        }

        List<String> hiddenColumns = mPreferenceStorage.contactsTableHiddenColumns.get();
        for (final FieldLabel fl : mModel.getAllFields()) {
            MenuItem itemName = new MenuItem(this, SWT.CHECK);
            itemName.setText(fl.label);
            itemName.setSelection(!hiddenColumns.contains(fl.name));
            itemName.addListener(SWT.Selection, new ItemListener(itemName, fl));
        }
    }

    @Override
    public void onColumnsChanged() {
        reload();
    }

    private class ItemListener implements Listener {

        final MenuItem mMenuItem;
        final FieldLabel mFieldLabel;

        ItemListener(MenuItem menuItem, FieldLabel fieldLabel) {
            mMenuItem = menuItem;
            mFieldLabel = fieldLabel;
        }

        @Override
        public void handleEvent(Event event) {
            List<String> hiddenColumns = mPreferenceStorage.contactsTableHiddenColumns.get();

            // SWT has already toggled a check item when its Selection event fires, so getSelection
            // gives the new state: true means the column should be shown.
            boolean add = mMenuItem.getSelection();
            if (add) {
                hiddenColumns.remove(mFieldLabel.getName());
            } else {
                hiddenColumns.add(mFieldLabel.getName());
            }
            // The preference is written first, so a reload triggered by the column change reads
            // the updated list.
            mPreferenceStorage.contactsTableHiddenColumns.set(hiddenColumns);
            if (add) {
                mModel.addColumn(mFieldLabel, true);
            } else {
                mModel.removeColumn(mFieldLabel);
            }
        }
    }

    private final LisaPreferenceStorage mPreferenceStorage;
    private final ContactTableModel mModel;

    // necessary override for Menu to be sub-classable
    @Override
    protected void checkSubclass() {
        // Method is intentionally empty.
    }
}
