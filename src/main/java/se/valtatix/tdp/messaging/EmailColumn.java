package se.valtatix.tdp.messaging;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.tdp.Application;

/**
 * Column that shows an email history list inside a vertically scrolling area that fills the
 * column; the list also receives the scrolled composite itself.
 */
public class EmailColumn extends Composite {
	private ScrolledComposite mScrolledComposite;
	private EmailHistoryListComposite mEmailHistoryListComposite;
	private final Application mApplication;

	public EmailColumn(final Composite parent, final Application application) {
		super(parent, SWT.NONE);

		mApplication = application;
		createComposite();
	}

	private void createComposite() {
		setLayout(new GridLayout());

		// Expanding in both directions stretches the content to the viewport; scroll bars appear
		// only when the content is larger, and the focused child is scrolled into view.
		mScrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);
		mScrolledComposite.setAlwaysShowScrollBars(false);
		mScrolledComposite.setShowFocusedControl(true);
		mScrolledComposite.setLayout(new GridLayout());
		final GridData scrolledCompositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mScrolledComposite.setLayoutData(scrolledCompositeData);

		mEmailHistoryListComposite = new EmailHistoryListComposite(mScrolledComposite, SWT.NONE, mApplication, mScrolledComposite, true);
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mEmailHistoryListComposite.setLayoutData(gridData);


		// setContent makes the list the scrolled content; a child that is not set as the content
		// is not shown in the viewport.
		mScrolledComposite.setContent(mEmailHistoryListComposite);
	}
}
