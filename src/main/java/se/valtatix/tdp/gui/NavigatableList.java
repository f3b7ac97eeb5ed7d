/*
 * Navigation contract for a list of FocusComposite items: filter by search terms, select a given
 * item, jump to the first or last visible item, or step down or up from the current one.
 */
package se.valtatix.tdp.gui;

public interface NavigatableList
{
    /**
     * Select the specified item
     * @param focusComposite
     */
    void select(FocusComposite focusComposite);

    /**
     * Filter out hits based on input
     * @param searchTerms
     */
    void filter(String... searchTerms);
    
    /**
     * Tries to automatically select the first visible item, returns true if able to.
     * @return true if an item was selected.
     */
    boolean selectFirst();
    
    /**
     * Tries to automatically select the last visible item, returns true if able to.
     * @return true if an item was selected.
     */
    boolean selectLast();

    /**
     * Move selection one down in the list.
     */
    void selectNext();
    
    /**
     * Move selection one up in the list.
     */
    void selectPrevious();
}
