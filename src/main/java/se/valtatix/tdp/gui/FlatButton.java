/*
 * A borderless Composite painted as a button. It draws its image and its text centered, draws a
 * focus rectangle when focused, uses a hand cursor, and fires SWT.Selection on mouse press or on
 * Space or Enter. Callers listen for clicks with addListener(SWT.Selection, ...). Accessibility
 * reports a push-button role, the text as the name and the tooltip as the description. setText and
 * setImage only store the value; redraw and relayout are up to the caller.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class FlatButton extends Composite {

	public FlatButton(Composite parent) {
		super(parent, SWT.NONE);

		addPaintListener(mPaintListener);

		addKeyListener(mKeyListener);

		addMouseListener(mMouseListener);

		addTraverseListener(mTraverseListener);

		addFocusListener(mFocusListener);

		getAccessible().addAccessibleControlListener(
				mAccessibleControlAdapter);
		
		getAccessible().addAccessibleListener(mAccessibleListener);

		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Size depends only on content, not on the hints. When text is set, only the text extent
	 * counts and the image is ignored. An image alone gets 4 px on each side, so 16x16 becomes
	 * 24x24. With neither set the size is 0x0.
	 */
	@Override
	public Point computeSize(int wHint, int hHint) {
		Point result;

		if (getText() != null) {
			// A temporary GC measures the text in this control's font and must be disposed after
			// use.
			GC gc = new GC(this);
			result = gc.textExtent(getText());
			gc.dispose();
		} else if (getImage() != null) {
			Rectangle r = getImage().getBounds();
			result = new Point(r.width + 8, r.height + 8);
		} else {
			result = new Point(0, 0);
		}

		return result;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Layouts call this overload, so it gives the same size.
		return computeSize(wHint, hHint);
	}

	private final TraverseListener mTraverseListener = new TraverseListener() {

		@Override
		public void keyTraversed(TraverseEvent e) {
			// Lets Tab and Shift+Tab move focus away from this control.
			if (e.detail == SWT.TRAVERSE_TAB_NEXT
					|| e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
				e.doit = true;
			}
		}
	};

	private final FocusListener mFocusListener = new FocusListener() {

		@Override
		public void focusGained(FocusEvent fe) {
			FlatButton.this.redraw();
		}

		@Override
		public void focusLost(FocusEvent fe) {
			FlatButton.this.redraw();
		}
	};

	private final KeyListener mKeyListener = new KeyAdapter() {

		@Override
		public void keyPressed(KeyEvent ke) {
			// Any key press takes focus; only the keys below activate the button.
			FlatButton.this.forceFocus();
			if (ke.character == ' ' || ke.character == SWT.CR
					|| ke.character == SWT.KEYPAD_CR) {
				notifySelectionListeners();
			}
		}
	};

	private final MouseAdapter mMouseListener = new MouseAdapter() {
		@Override
		public void mouseDown(MouseEvent me) {
			// Fires on press, not on release.
			notifySelectionListeners();
		}
	};

	/**
	 * Builds an SWT.Selection event with this button as its widget and sends it to the listeners
	 * added with addListener(SWT.Selection, ...).
	 */
	private void notifySelectionListeners() {
		Event event = new Event();
		event.type = SWT.Selection;
		event.widget = FlatButton.this;
		notifyListeners(SWT.Selection, event);
	}

	private final PaintListener mPaintListener = new PaintListener() {

		@Override
		public void paintControl(PaintEvent pe) {
			// The client area is used as the drawing area; content is centered and clamped at
			// 0, so a 24 px image in a 40 px width is drawn at x=8.
			Rectangle size = getClientArea();
			Image i = getImage();
			if (i != null) {
				int x = Math
						.max((size.width - i.getBounds().width) / 2, 0);
				int y = Math.max((size.height - i.getBounds().height) / 2,
						0);
				pe.gc.drawImage(i, x, y);
			}

			String t = getText();
			if (t != null) {
				Point p = pe.gc.textExtent(t);
				int x = Math.max((size.width - p.x) / 2, 0);
				int y = Math.max((size.height - p.y) / 2, 0);
				pe.gc.drawString(t, x, y);
			}

			if (isFocusControl()) {
				// The focus rectangle covers the whole client area.
				pe.gc.drawFocus(0, 0, size.width, size.height);
			}
		}
	};

	private final AccessibleControlAdapter mAccessibleControlAdapter = new AccessibleControlAdapter() {

		@Override
		public void getRole(AccessibleControlEvent ace) {
			ace.detail = ACC.ROLE_PUSHBUTTON;
		}
	};
	
	private final AccessibleListener mAccessibleListener = new AccessibleAdapter() {
		
		@Override
		public void getName(AccessibleEvent ae) {
			// Reads the text field directly, so the accessible name always matches the last
			// setText.
			ae.result = mText;
		}
		
		@Override
		public void getDescription(AccessibleEvent ae) {
			ae.result = FlatButton.this.getToolTipText();
		}
	};

	private Image mImage;

	public void setImage(Image image) {
		mImage = image;
	}

	public Image getImage() {
		return mImage;
	}
	
	private String mText;
	
	public void setText(String text) {
		mText = text;
	}
	
	public String getText() {
		return mText;
	}
}
