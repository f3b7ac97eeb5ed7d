/*
 * Implements the stepping moves of NavigatableList over this composite's direct children and
 * leaves select and filter to subclasses. A child is a candidate only if it is a FocusComposite,
 * is visible and reports isSelectable. Every successful move ends by calling select with a
 * candidate, and a failed step ends with select(null). The current item is whichever child reports
 * isFocusControl, so moves follow keyboard focus rather than stored state.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class NavigatableListComposite extends Composite implements NavigatableList
{

    public NavigatableListComposite(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    public boolean selectFirst()
    {
        Control[] children = getChildren();
        // Scans in child order; with no candidates, select is not called and false is returned.
        for (int c = 0; c < children.length; c++) {
            if (children[c] instanceof FocusComposite && children[c].getVisible() && ((FocusComposite)children[c]).isSelectable()) {
                select((FocusComposite)children[c]);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean selectLast()
    {
        Control[] children = getChildren();
        for (int c = children.length - 1; c >= 0; c--) {
            if (children[c] instanceof FocusComposite && children[c].getVisible() && ((FocusComposite)children[c]).isSelectable()) {
                select((FocusComposite)children[c]);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void selectNext()
    {
        Control[] children = getChildren();
        boolean hadPrevious = false;
        boolean found = false;
        for (int c = 0; c < children.length; c++) {
            // A child of any type that holds focus counts as the current item here.
            if (children[c].isFocusControl()) {
                hadPrevious = true;
                for (int d = c + 1; d < children.length; d++) {
                    if (children[d] instanceof FocusComposite && children[d].getVisible() && ((FocusComposite)children[d]).isSelectable()) {
                        select((FocusComposite)children[d]);
                        found = true;
                        break;
                    }
                }
                break;
            }
        }
        // Falls back to the first candidate only when no child holds focus. A focused last
        // candidate gives select(null) rather than wrapping: with children A, B and C, focus on B
        // and C hidden, the result is select(null).
        if (!found && !hadPrevious) {
            found = selectFirst();
        }
        if (!found) {
            select(null);
        }
    }

    @Override
    public final void selectPrevious()
    {
        Control[] children = getChildren();
        boolean found = false;
        boolean hadPrevious = false;
        for (int c = 0; c < children.length; c++) {
            // Here the focused child must also be a FocusComposite.
            if (children[c] instanceof FocusComposite && children[c].isFocusControl()) {
                hadPrevious = true;
                for (int d = c - 1; d >= 0; d--) {
                    if (children[d] instanceof FocusComposite && children[d].getVisible() && ((FocusComposite)children[d]).isSelectable()) {
                        select((FocusComposite)children[d]);
                        found = true;
                        break;
                    }
                }
                break;
            }
        }
        // With no focused FocusComposite, the move falls back to the last candidate; stepping back
        // from the first candidate gives select(null).
        if (!found && !hadPrevious) {
            found = selectLast();
        }
        if (!found) {
            select(null);
        }
    }
}
