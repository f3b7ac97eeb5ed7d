/*
 * Represents one dropdown entry: a composite that keeps lowercased search terms and an int id,
 * matches a query against those terms, and repaints its descendants to show or clear a highlight.
 * makeClickable must be called after the entry's child controls exist, because it wires only the
 * controls present at that moment. The mouse events it wires are re-fired upward level by level,
 * so a click or hover on any nested control reaches this composite and then its parent. mark and
 * unmark share the normal and marked colours: unmark restores only backgrounds that still equal
 * the colour last passed to mark.
 */
package se.valtatix.tdp.messaging;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Composite that contains search terms and an id
 * and can be marked, unmarked and possibly also
 * double clicked.
 */
class SearchableComposite extends Composite {

    //Used to match the composite against a current filter
    private List<String> searchTerms = new ArrayList<>();

    //Something to display, not yet implemented though
    private String displayString = "";

    //Can be used to throw some information
    private int id;

    //Default color
    private Color normalBackGroundColor = new Color(Display.getCurrent(), 255, 255, 255);

    //Mark color
    private Color markedColor = null;


    /**
     * Constructor
     *
     * @param parent parent composite
     * @param style  SWT style
     */
    public SearchableComposite(Composite parent, int style) {
        super(parent, style);

        // The white Color is allocated by this instance, so it is released when the widget is
        // disposed; the mark colour is passed in by the caller and is not disposed here.
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                normalBackGroundColor.dispose();
            }
        });

    }


    /**
     * Adds double click, mouse motion, and single click listeners
     * to the composite and it's children.
     */
    public void makeClickable() {
        makeClickable(this);
    }

    /**
     * Works recursively. Each composite level forwards its own mouse events to its parent, and
     * each leaf control re-fires its events on its enclosing composite. A click on a label two
     * levels down therefore climbs label → inner composite → this composite → this composite's
     * parent.
     */
    private void makeClickable(final Composite composite) {
        final Listener singleClick = new Listener() {

            @Override
            public void handleEvent(Event event) {
                // A fresh Event is sent; SWT's notifyListeners fills in the widget field with the
                // receiver, so handlers see the composite rather than the original leaf control.
                composite.notifyListeners(SWT.MouseDown, new Event());
            }
        };

        final Listener doubleClick = new Listener() {

            @Override
            public void handleEvent(Event event) {
                composite.notifyListeners(SWT.MouseDoubleClick, new Event());
            }
        };

        final Listener mouseEnter = new Listener() {

            @Override
            public void handleEvent(Event event) {
                composite.notifyListeners(SWT.MouseEnter, new Event());
            }
        };

        final Listener mouseExit = new Listener() {

            @Override
            public void handleEvent(Event event) {
                composite.notifyListeners(SWT.MouseExit, new Event());
            }
        };

        Listener notifyParentSingleClick = new Listener() {
            @Override
            public void handleEvent(Event event) {
                composite.getParent().notifyListeners(SWT.MouseDown, new Event());
            }
        };

        Listener notifyParentDoubleClick = new Listener() {
            @Override
            public void handleEvent(Event event) {
                composite.getParent().notifyListeners(SWT.MouseDoubleClick, new Event());
            }
        };

        Listener notifyParentMouseEnter = new Listener() {
            @Override
            public void handleEvent(Event event) {
                composite.getParent().notifyListeners(SWT.MouseEnter, new Event());
            }
        };

        Listener notifyParentMouseExit = new Listener() {
            @Override
            public void handleEvent(Event event) {
                composite.getParent().notifyListeners(SWT.MouseExit, new Event());
            }
        };

        // Also registered on the top-level composite itself, so its listeners forward to its
        // parent as well; the parent's own listeners run separately.
        composite.addListener(SWT.MouseDown, notifyParentSingleClick);
        composite.addListener(SWT.MouseDoubleClick, notifyParentDoubleClick);
        composite.addListener(SWT.MouseEnter, notifyParentMouseEnter);
        composite.addListener(SWT.MouseExit, notifyParentMouseExit);

        Control[] children = composite.getChildren();

        for (Control child : children) {
            // Nested composites are not given the leaf listeners; they get the forwarding
            // listeners through the recursive call instead.
            if (child instanceof Composite) {
                makeClickable((Composite) child);
            } else {
                child.addListener(SWT.MouseDoubleClick, doubleClick);
                child.addListener(SWT.MouseDown, singleClick);
                child.addListener(SWT.MouseEnter, mouseEnter);
                child.addListener(SWT.MouseExit, mouseExit);
            }
        }
    }

    /**
     * Add a search term, converted to lower case
     */
    public void addSearchTerm(String searchTerm) {
        // Null terms are dropped. Duplicates are kept, and they only repeat work in match.
        if (searchTerm != null) {
            searchTerms.add(searchTerm.toLowerCase());
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Marks the composite entirely.
     * A bit sketchy atm as it forces the colors
     * to the stated input mark color
     */
    public void mark(Color color) {
        // Remembered so that unmark can tell which backgrounds it painted.
        markedColor = color;
        mark(this, color);
    }

    /**
     * Leaves are painted directly. A composite is repainted only while its background still equals
     * the normal white. That check sits inside the loop, so it runs only for composites that have
     * children.
     */
    private void mark(Composite composite, Color color) {
        Control[] children = composite.getChildren();
        for (Control child : children) {
            if (child instanceof Composite) {
                mark((Composite) child, color);
            } else {
                child.setBackground(color);
            }
            // Color.equals compares the device and the RGB values, so a separately allocated white
            // still counts as normal.
            if (composite.getBackground().equals(normalBackGroundColor)) {
                composite.setBackground(color);
            }
        }
    }

    /**
     * Unmarks the entire composite
     */
    public void unmark() {
        unmark(this);

    }

    /**
     * Mirrors the marking pass. Only backgrounds equal to the last mark colour are reset, which
     * leaves any colour set elsewhere untouched. Before any mark, markedColor is null and nothing
     * matches.
     */
    private void unmark(Composite composite) {
        Control[] children = composite.getChildren();
        for (Control child : children) {
            if (child instanceof Composite) {
                unmark((Composite) child);
            } else {
                if (child.getBackground().equals(markedColor)) {
                    child.setBackground(normalBackGroundColor);
                }
            }
            if (composite.getBackground().equals(markedColor)) {
                composite.setBackground(normalBackGroundColor);
            }
        }
    }


    /**
     * Tries to match the given string against the search terms
     *
     * @return true if matched, otherwise false
     */
    public boolean match(String search) {
        // A null or empty query leaves this true, so every entry matches an empty search field.
        boolean match = true;
        if (search != null && !search.equals("")) {
            // Splits on every non-word character. "ann sm" gives ["ann","sm"], and the terms
            // ["anna smith"] contain both, so the result is true. A leading separator yields an
            // empty first word, and that empty word is contained in any term.
            String[] wordsToMatch = search.split("[\\W]");
            for (String wordToMatch : wordsToMatch) {
                // Every word must be found in at least one term (AND across words, OR across
                // terms). With no terms at all, any non-empty query fails.
                match = false;
                for (String searchTerm : searchTerms) {
                    if (searchTerm.contains(wordToMatch.toLowerCase())) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return match;
                }
            }
        }
        return match;
    }

    /**
     * Returns a list of current search terms
     */
    public List<String> getSearchTerms() {
        // Returns the live backing list, so callers' changes affect later matches.
        return searchTerms;
    }
}
