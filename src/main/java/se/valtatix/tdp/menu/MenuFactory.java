/*
 * Produces a holder of menu items created under the given parent menu.
 */
package se.valtatix.tdp.menu;

import org.eclipse.swt.widgets.Menu;

public interface MenuFactory {
	MenuItemHolder createMenu(Menu parent);
}
