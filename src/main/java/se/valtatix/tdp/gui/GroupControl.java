/*
 * Draws one group header row in a navigable list: a folder icon, the group name and a second
 * label. Mouse clicks, arrow keys and Return toggle the group open or closed, and the new state
 * goes to the parent, which must be a NavigatableListComposite that also implements GroupActions,
 * since both casts are made. In filtering mode the icon is hidden, toggling leaves the state alone
 * and the row cannot be selected. After every toggle request an optional ToggleCallback gets the
 * current state and the shell gets a Resize event.
 */
package se.valtatix.tdp.gui;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

import se.valtatix.tdp.ListData;
import se.valtatix.tdp.ResourceHolder;

public class GroupControl extends FocusComposite {
    private final Label mImage;
    private final AtomicBoolean mIsFiltering = new AtomicBoolean(false);
    /**
     * Starts true to match the open folder icon set in the constructor.
     */
    private final AtomicBoolean mIsOpen = new AtomicBoolean(true);
    /**
     * Read only in toggleOpen; null means no callback.
     */
    private final AtomicReference<ToggleCallback> mToggleCallback = new AtomicReference<>();

    public GroupControl(final NavigatableListComposite parent, int style, GroupListData data, final Menu expandGroupsMenu) {
        super(parent, style, data);
        // Three columns: icon, name, second label.
        GridLayout gridLayout = UIHelper.createGridLayout(3, false);
        gridLayout.marginRight = 2;
        setLayout(gridLayout);

        mImage = new Label(this, SWT.NONE);
        mImage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER, SWT.FILL, false, false, 1, 1));

        // The name label grabs the extra width, pushing the second label to the right edge.
        CLabel text1 = new CLabel(this, SWT.NONE);
        text1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        CLabel text2 = new CLabel(this, SWT.NONE);
        text2.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false, false, 1, 1));

        // _fm doubles each ampersand so the label shows it literally rather than as a mnemonic
        // marker.
        text1.setText(_fm(data.getData()));
        mImage.setImage(ResourceHolder.Images.FOLDER_OPEN.getImage());
        text1.setFont(ResourceHolder.Fonts.STANDARD_SMALL_BOLD.getFont());
        text2.setFont(ResourceHolder.Fonts.STANDARD_SMALL_BOLD.getFont());
        // Starts with the unfocused (light gradient) background.
        focusOut();

        // Left button selects the row and toggles on a double-click anywhere or a single press on
        // the icon. Right button opens the expand menu at the pointer.
        final Listener mouseListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.button == 1) {
                    ((NavigatableListComposite) getParent()).select(GroupControl.this);
                    if (event.type == SWT.MouseDoubleClick || event.widget == mImage) {
                        // Double-click anywhere or single click on the folder image
                        toggleOpen();
                    }
                } else if (event.button == 3) {
                    Control control = (Control) event.widget;
                    if (expandGroupsMenu != null) {
                        // event.x and event.y are relative to the clicked control, so they are
                        // converted to display coordinates for the menu.
                        Point point = control.toDisplay(event.x, event.y);
                        expandGroupsMenu.setLocation(point);
                        expandGroupsMenu.setVisible(true);
                    }
                }
            }
        };
        // The icon gets only MouseDown, where each press already toggles; the other controls also
        // get MouseDoubleClick.
        addListenerToControls(SWT.MouseDown, mouseListener, this, text1, text2, mImage);
        addListenerToControls(SWT.MouseDoubleClick, mouseListener, this, text1, text2);
    }

    private boolean isFiltering() {
        return mIsFiltering.get();
    }

    /**
     * exclude drops the icon's column from the grid layout as well as hiding it.
     */
    public void setFilteringMode(boolean isFiltering) {
        ((GridData) mImage.getLayoutData()).exclude = isFiltering;
        mImage.setVisible(!isFiltering);
        mIsFiltering.set(isFiltering);
    }

    public boolean isOpen() {
        return mIsOpen.get();
    }

    /**
     * The parent is told before mIsOpen changes, so openGroup still sees the old isOpen(). In
     * filtering mode the state stays the same, but the callback and the Resize notification still
     * happen.
     */
    public void toggleOpen() {
        if (!isFiltering()) {
            boolean open = !isOpen();
            ((GroupActions) getParent()).openGroup(this, open);
            mImage.setImage(open ? ResourceHolder.Images.FOLDER_OPEN.getImage() : ResourceHolder.Images.FOLDER_CLOSED.getImage());
            mIsOpen.set(open);
            layout();
        }
        ToggleCallback cb = mToggleCallback.get();
        if (cb != null) {
            cb.onToggle(mIsOpen.get());
        }
        // A synthetic Resize with a null event lets shell listeners lay out again for the changed
        // list height.
        getShell().notifyListeners(SWT.Resize, null);
    }

    @Override
    public boolean isSelectable() {
        return !isFiltering();
    }

    @Override
    protected void gotFocus() {
        ((NavigatableListComposite) getParent()).select(this);
    }

    /**
     * Left and right arrows both toggle rather than choosing a direction.
     */
    @Override
    protected void onArrowRight() {
        toggleOpen();
    }

    @Override
    protected void onArrowLeft() {
        toggleOpen();
    }

    @Override
    protected void onReturn() {
        toggleOpen();
    }

    @Override
    public void focusIn() {
        super.focusIn();
        setBackgroundImage(ResourceHolder.Images.GROUP_GRADIENT_DARK.getImage());
    }

    @Override
    public void focusOut() {
        super.focusOut();
        setBackgroundImage(ResourceHolder.Images.GROUP_GRADIENT_LIGHT.getImage());
    }

    /**
     * Neither "&" nor "&&" is special in a regex or replacement string, so every ampersand is
     * doubled; null is returned unchanged.
     */
    private static String _fm(String s) {
        return s!=null?s.replaceAll("&","&&"):null;
    }

    //------------------------------------ GroupBinding ------------------------------------

    public interface GroupBinding {
        /**
         * Gives, by group name, whether grouping is on and whether each group is open, and lets
         * callers change it.
         */
        boolean isGroupingEnabled();
        boolean isGroupOpen(String name);
        void setGroupOpen(String name, boolean open);
    }

    //----------------------------------- GroupActions -------------------------------------

    public interface GroupActions {
        /**
         * Called by toggleOpen with the new open state before the row updates itself.
         */
        public abstract void openGroup(Composite group, boolean open);
    }

    //------------------------------ GroupControl.GroupListData ------------------------------

    public static final class GroupListData extends ListData<String> {
        /**
         * The group name is also the sort key, so groups order by name.
         */
        public GroupListData(String data) {
            super(data);
            setSortIndex(data);
        }
    }

    //------------------------------------ ToggleCallback ------------------------------------

    public interface ToggleCallback {
        /**
         * Receives the open state after the toggle attempt, unchanged when filtering.
         */
        public void onToggle(boolean open);
    }
}
