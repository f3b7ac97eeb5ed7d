/*
 * Abstract base for list rows that highlight when focused and handle keyboard navigation. FocusIn
 * calls gotFocus and then focusIn, which paints the selected blue; FocusOut paints white again.
 * When the parent is a NavigatableList, the up and down arrows move the parent's selection, while
 * left, right and Return go to hooks subclasses can override, and all five keys are consumed. The
 * row's ListData is stored once with super.setData in the constructor, and the public setData
 * override throws so it cannot be replaced.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.tdp.ListData;
import se.valtatix.tdp.ResourceHolder;

public abstract class FocusComposite extends Composite {

	protected FocusComposite(final Composite parent, int style, ListData<?> data) {
		super(parent, style);

		final Listener focusListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// gotFocus runs before the highlight is applied.
				if (event.type == SWT.FocusIn) {
					gotFocus();
					focusIn();
				} else if (event.type == SWT.FocusOut) {
					focusOut();
				}
			}
		};

		addListener(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Checked on every key press; under any other parent, keys are not handled here.
				if (parent instanceof NavigatableList) {
					if (event.keyCode == SWT.ARROW_UP) {
						((NavigatableList) parent).selectPrevious();
						event.doit = false;
						// Setting doit false stops the platform's default action, and setting the
						// type to SWT.None stops SWT from passing the event to any later KeyDown
						// listeners.
						event.type = SWT.None;
					} else if (event.keyCode == SWT.ARROW_DOWN) {
						((NavigatableList) parent).selectNext();
						event.doit = false;
						event.type = SWT.None;
					} else if (event.keyCode == SWT.ARROW_RIGHT) {
						onArrowRight();
						event.doit = false;
						event.type = SWT.None;
					} else if (event.keyCode == SWT.ARROW_LEFT) {
						onArrowLeft();
						event.doit = false;
						event.type = SWT.None;
					} else if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) {
						onReturn();
						event.doit = false;
						event.type = SWT.None;
					}
				}
			}
		});

		addListener(SWT.FocusIn, focusListener);

		addListener(SWT.FocusOut, focusListener);

		// Removes the focus listeners when the row is disposed.
		addListener(SWT.Dispose, new Listener() {

			@Override
			public void handleEvent(Event event) {
				removeListener(SWT.FocusIn, focusListener);
				removeListener(SWT.FocusOut, focusListener);
			}
		});

		// Calls the superclass directly to get past the override below; getData then returns this
		// ListData.
		super.setData(data);
	}
	
	@Override
	public void setData(Object event) {
		if (true) {
			throw new RuntimeException("Do not use this setData method");
		}
	}
	
	/**
	 * Null entries are skipped, so callers can pass controls that may not exist.
	 */
	protected final void addListenerToControls(int type, Listener listener, Control... controls) {
		for(Control control : controls) {
			if (control != null) {
				control.addListener(type, listener);
			}
		}
	}
	
	/**
	 * Subclasses can return false to mark a row as not selectable.
	 */
	public boolean isSelectable() {
		return true;
	}

	protected abstract void gotFocus();

	protected void onArrowRight() {
	}

	protected void onArrowLeft() {
	}

	protected void onReturn() {
	}

	public void focusIn() {
		setBackground(ResourceHolder.Colors.SELECTED_BLUE.getColor());
	}

	public void focusOut() {
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}
}
