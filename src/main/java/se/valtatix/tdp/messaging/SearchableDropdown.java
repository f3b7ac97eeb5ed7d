/*
 * Builds a search box whose entries appear in a separate borderless, always-on-top shell placed
 * just under the text field. Callers add entries with createItem, then read getSelection after a
 * Selection event. Typing, focus, arrow keys and Return drive showResultList, which clears the
 * shown list and refills it with matching, non-hidden entries, up to maxNbrShown. Keyboard and
 * mouse share markedItem (an index into shownItems) and selectedItem. editMode records whether the
 * next focus gain came from the user typing or from the dropdown moving focus back after a hover
 * or click.
 */
package se.valtatix.tdp.messaging;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.platform.Toolkit;

public class SearchableDropdown extends Composite {

    //Link to the search field
    private Text mSearchField;

    //List with the current search results shown in a shell
    private Shell mResultList;

    //List with all the items
    private List<SearchableComposite> items = new ArrayList<>();

    //Hidden ids is assumed to be hidden in the filter view
    //Can be filled and cleared at will
    private List<Integer> hidden = new ArrayList<>();

    //Listener used to activate the search list
    private Listener mSearchFocusListener;

    //Listener for removing the search list if unfocused.
    private Listener mSearchUnfocusListener;

    //Listener used to hide the shown list on resize/move
    private Listener mResizeAndMoveListener;

    //Listener used to select the marked item via return
    private Listener mTraverseListener;

    //Listener used to show the search list if text has been edited
    private Listener mTextEditListener;

    //Listener used to keep track of marking items via the up/down arrow
    private Listener mKeyDownListener;

    //Selects the clicked component (used for mouse)
    private Listener mClickSelectListener;

    //Marks the corresponding search composite;
    private Listener mMarkContactListener;

    //Unmarks the corresponding search composite;
    private Listener mUnmarkContactListener;

    //Text displayed in the empty search field
    private String mPlaceholder;

    //Max number of entries shown in search list at a time - can be re-set with public methods
    private int maxNbrShown = 5;

    //The current results
    private List<SearchableComposite> shownItems = new ArrayList<>();

    //Dimensions etc
    private int mWidth = 150;
    private int mSearchFieldHeight = 20;

    //Currently marked item
    private int markedItem = -1;

    //Currently selected item
    private SearchableComposite selectedItem = null;

    //Indicates if the current focus is due to editing the search field, or from actively selecting the dropdown
    private boolean editMode = true;

    //Colors
    private Color grey = new Color(Display.getCurrent(), 200, 200, 200);
    /**
     * These colours are allocated here and released in the dispose listener.
     */
    private Color white = new Color(Display.getCurrent(), 255, 255, 255);
    private Color black = new Color(Display.getCurrent(), 0, 0, 0);


    /**
     * Searchable dropdown.
     * Note: should probably set the position or update the position now and again.
     *
     * @param parent parent composite
     * @param style  style
     */
    public SearchableDropdown(Composite parent, int style, String placeholder) {
        super(parent, style);
        mPlaceholder = placeholder;

        // Must run before createContent, which registers these listener fields on the text field;
        // in the other order null listeners would be added.
        createListeners();
        createContent();

        //Removing the search list if shell is deactivated
        getShell().addShellListener(new ShellAdapter() {

            // Clearing editMode makes the next FocusIn, when the window is reactivated, reset the
            // flag instead of reopening the list.
            public void shellDeactivated(ShellEvent shellEvent) {
                editMode = false;
                showResultList(false);
            }
        });

        //Hiding the list on resize or move
        getShell().addListener(SWT.Resize, mResizeAndMoveListener);
        getShell().addListener(SWT.Move, mResizeAndMoveListener);

        // Only controls that already exist in the shell at construction time are wired; controls
        // added later do not close the list when clicked.
        addRemoveResultListener(getShell());

        //Dispose listener
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {

                showResultList(false);
                //Disposing the result shell and autogenerated colors
                mResultList.dispose();
                grey.dispose();
                white.dispose();
                black.dispose();
            }
        });

    }

    //Adds a listener to the shell's controls that removes the search-result on click
    private void addRemoveResultListener(Composite composite) {
        for (Control child : composite.getChildren()) {
            if (child instanceof Composite) {
                addRemoveResultListener((Composite) child);
            }
            // The search field is skipped so that clicking into it does not hide the list its own
            // focus handler opens.
            if (!child.equals(mSearchField)) {
                child.addListener(SWT.MouseDown, new Listener() {

                    @Override
                    public void handleEvent(Event event) {
                        showResultList(false);
                    }
                });
            }
        }
    }

    /**
     * Sets the max number of displayed items
     */
    public void setMaxNbrDisplayed(int maxNbrShown) {
        this.maxNbrShown = maxNbrShown;
    }

    /**
     * Sets the width of the Searchable dropdown and its components
     */
    public void setWidth(int width) {
        mWidth = width;
        ((FormData) mSearchField.getLayoutData()).width = width;
        // Only the result shell's width changes; its height is kept. Packing when shown recomputes
        // the size anyway.
        mResultList.setSize(width + 10, mResultList.getSize().y);
    }

    /**
     * Removes any hidden items such that all are shown
     */
    public void unhideAll() {
        hidden.clear();
    }

    /**
     * Hides an item during searches
     */
    public void hideItem(int itemToHide) {
        hidden.add(itemToHide);
    }

    /**
     * Unhides an item
     */
    public void unhideItem(Integer itemToUnhide) {
        // Takes Integer so that List.remove(Object) removes the id value; an int would call
        // remove(int) and remove by index.
        hidden.remove(itemToUnhide);
    }

    /*
    Creates different listeners, includes:
	-search field listeners,
	-navigation listeners,
	-marking listeners
	 */
    private void createListeners() {

        //Activates the mResultList when search bar is focused
        mSearchFocusListener = new Listener() {
            @Override
            public void handleEvent(Event event) {

                // Focus moved back by a hover or click (editMode false) only re-arms the flag, so
                // the list is not rebuilt under the pointer.
                if (editMode) {
                    showResultList(true);
                } else {
                    editMode = true;
                }
            }
        };

        //Removes the mResultList if search bar loses focus
        mSearchUnfocusListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                showResultList(false);
            }
        };

        //Hides the list on resize or move
        mResizeAndMoveListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                showResultList(false);
            }
        };

        //Shows the list when the edited text is not empty
        mTextEditListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Whitespace-only text does not open the list. Clearing the text does not close it
                // either.
                if (Utils.trimToNull(mSearchField.getText()) != null) {
                    showResultList(true);
                }
            }
        };

        //Traverses search list via up/down
        mKeyDownListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.keyCode == SWT.ARROW_DOWN) {
                    // From -1 the first press marks index 0. At the last entry further presses do
                    // nothing; with no entries shown, the list is rebuilt instead.
                    if (markedItem < (shownItems.size() - 1)) {
                        if (markedItem > -1) {
                            shownItems.get(markedItem).unmark();
                        }
                        markedItem = markedItem + 1;
                        shownItems.get(markedItem).mark(grey);
                        selectedItem = shownItems.get(markedItem);
                    } else if (shownItems.size() == 0) {
                        showResultList(true);
                    }
                } else if (event.keyCode == SWT.ARROW_UP) {
                    // Moving up from index 0 sets markedItem to -1 and unmarks, but selectedItem
                    // keeps the previous entry.
                    if (markedItem > -1) {
                        shownItems.get(markedItem).unmark();
                        markedItem = markedItem - 1;
                        if (markedItem > -1) {
                            shownItems.get(markedItem).mark(grey);
                            selectedItem = shownItems.get(markedItem);
                        }

                    } else {
                        // Up with nothing marked closes the list.
                        showResultList(false);
                    }
                }
            }
        };

        //Selects item when return is pressed
        mTraverseListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN && markedItem > -1) {
                    select();
                }
            }
        };

        //Selects item clicked with mouse
        mClickSelectListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Because SearchableComposite forwards its events, clicks on any nested control
                // arrive here with the entry itself as the widget.
                if (event.widget instanceof SearchableComposite) {
                    selectedItem = (SearchableComposite) event.widget;
                    editMode = false;
                    // editMode is cleared before focusing, so the resulting FocusIn does not
                    // reopen the list. select sets editMode back to true, and focus is set again
                    // afterwards.
                    mSearchField.setFocus();
                    select();
                    mSearchField.setFocus();
                }

            }
        };

        //Marks the hovered item in the list
        mMarkContactListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.widget instanceof SearchableComposite) {
                    selectedItem = (SearchableComposite) event.widget;
                    mark(selectedItem);
                    if (!mSearchField.isFocusControl()) {
                        editMode = false;
                        mSearchField.setFocus();
                    }
                }

            }
        };

        //Unmarks the marked contact (mouse exit)
        mUnmarkContactListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                unmark();

            }
        };

    }

    /*
    Notifies selection listeners, clears the search field
    and removes the dropdown
    */
    private void select() {
        if (selectedItem != null) {
            // Listeners get an empty event and must call getSelection to learn which entry was
            // chosen.
            notifyListeners(SWT.Selection, new Event());
            mSearchField.setText("");
            showResultList(false);
            editMode = true;
        }
    }

    //Marks the parameter item and unmarks the current marked item
    private void mark(SearchableComposite item) {
        // Clears the old highlight first so that only one entry is highlighted. indexOf returns -1
        // if the item is not among the shown entries.
        if (markedItem != -1) {
            shownItems.get(markedItem).unmark();
        }
        item.mark(grey);
        markedItem = shownItems.indexOf(item);
    }

    //Unmarks the current selection
    private void unmark() {
        if (markedItem != -1) {
            shownItems.get(markedItem).unmark();
        }
    }

    /*
    Shows or hides the result list below the search field
     */
    private void showResultList(boolean show) {
        // Guards against calls that come after disposal, such as the shell listeners or this
        // widget's own dispose listener.
        boolean hasDisposedComponents = mResultList == null || mResultList.isDisposed() || mSearchField == null || mSearchField.isDisposed();
        if (!hasDisposedComponents) {
            if (show) {
                Rectangle position = mSearchField.getBounds();
                // Converts the field's bottom-left corner to display coordinates, because the
                // result list is its own top-level shell.
                Point absoluteLocation = mSearchField.toDisplay(0, position.height);
                mResultList.setLocation(absoluteLocation);
            }
            setResult(show);
        }
    }

    //display results
    private void setResult(boolean show) {
        // Always clears first, so each show rebuilds the list from the current text. For example,
        // typing "a" then "an" replaces the first matches rather than adding to them.
        removeResult();
        if (show) {
            addResult();
            if (!shownItems.isEmpty()) {
                mResultList.pack();
                mResultList.layout();
            } else {
                // An empty result hides the shell instead of showing an empty box.
                show = false;
            }
        }
        mResultList.setVisible(show);
    }

    //adds the search results
    private void addResult() {
        String matcher = mSearchField.getText();
        if (shownItems.size() < maxNbrShown) {
            for (SearchableComposite item : items) {
                // hidden.contains boxes the id, so it matches stored ids by value. Entries are
                // taken in creation order until the limit is reached.
                if (!hidden.contains(item.getId()) && ( item.match(matcher) && !shownItems.contains(item) ) ) {
                    ((GridData) item.getLayoutData()).exclude = false;
                    item.setVisible(true);
                    shownItems.add(item);
                    if(shownItems.size() == maxNbrShown){
                        return;
                    }
                }
            }
        }
    }

    //removes the search results
    private void removeResult() {
        if (markedItem != -1) {
            shownItems.get(markedItem).unmark();
            markedItem = -1;
        }
        if (!shownItems.isEmpty()) {
            // The update step decrements and then increments i, so i stays 0. Each pass takes the
            // first entry and removes it until the list is empty.
            for (int i = 0; i < shownItems.size(); i--, i++) {
                SearchableComposite item = shownItems.get(i);
                ((GridData) item.getLayoutData()).exclude = true;
                item.setVisible(false);
                shownItems.remove(item);
            }
        }
    }

    //Creates the items, shell and text box
    private void createContent() {
        /* prepare and set layout */
        FormLayout mainLayout = new FormLayout();
        mainLayout.marginWidth = 0;
        mainLayout.marginLeft = 0;
        setLayout(mainLayout);

        mSearchField = new Text(this, SWT.SINGLE | SWT.BORDER);
        FormData searchFieldData = new FormData(mWidth, mSearchFieldHeight);
        mSearchField.setLayoutData(searchFieldData);
        mSearchField.setMessage(mPlaceholder);
        mSearchField.addListener(SWT.FocusIn, mSearchFocusListener);
        mSearchField.addListener(SWT.FocusOut, mSearchUnfocusListener);
        mSearchField.addListener(SWT.Modify, mTextEditListener);
        mSearchField.addListener(SWT.KeyDown, mKeyDownListener);
        mSearchField.addListener(SWT.Traverse, mTraverseListener);

        // The shell comes from the platform toolkit, so it is not a child of this composite. It is
        // hidden here and disposed with this widget.
        mResultList = Toolkit.getPlatformToolkit().createShell(SWT.BORDER | SWT.ON_TOP);
        mResultList.setSize(mWidth + 5, 10 * mSearchFieldHeight);
        mResultList.setBackground(white);

        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 0;
        mResultList.setLayout(layout);
    }


    /**
     * Should be used to create a new searchable composite that will
     * appear in the drop down.
     */
    public SearchableComposite createItem(int id) {

        SearchableComposite item = new SearchableComposite(mResultList, SWT.NONE);

        GridData itemData = new GridData(SWT.FILL, SWT.FILL, true, false);
        item.setLayoutData(itemData);
        item.setBackground(white);
        item.setId(id);
        // New entries start excluded and stay hidden until a search shows them.
        itemData.exclude = true;

        // These receive the events that the entry's makeClickable forwards upward. Mouse enter
        // marks the entry, and mouse exit clears the mark.
        item.addListener(SWT.MouseDown, mClickSelectListener);
        item.addListener(SWT.MouseEnter, mMarkContactListener);
        item.addListener(SWT.MouseExit, mUnmarkContactListener);

        items.add(item);

        return item;
    }

    /**
     * Returns the current selected item, can be null.
     */
    public SearchableComposite getSelection() {
        // Keeps the last entry marked by keyboard or hover, even after the list closes or the mark
        // is cleared.
        return selectedItem;
    }
}
