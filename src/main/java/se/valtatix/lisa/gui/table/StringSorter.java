/*
 * Orders rows by comparing their column texts with the default locale's Collator, so ordering
 * follows that locale's text rules rather than raw character codes.
 */
package se.valtatix.lisa.gui.table;

import java.text.Collator;

import org.eclipse.swt.widgets.TableColumn;

public class StringSorter<T> extends AbstractSorter<T> {

	public StringSorter(TableColumn column, TableModel<T> model) {
		super(column, model);
	}

	@Override
	public int compare(T t1, T t2) {

		String text1 = getModel().getText(getColumn(), t1);
		String text2 = getModel().getText(getColumn(), t2);
		text1 = text1 == null ? "" : text1;
		text2 = text2 == null ? "" : text2;

		return Collator.getInstance().compare(text1, text2);
	}
}
