/*
 * Wraps a CallDetailWindow in a titled group; the incoming flag picks both the title, Incoming or
 * Outgoing, and the window's direction, IN or OUT. FillLayout at both levels makes the group and
 * window fill the whole composite.
 */
package se.valtatix.lisa.mainview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;

public class LineComposite extends Composite {
    /**
     * Public and read directly by CallPane, as well as through getCallDetailWindow.
     */
    public CallDetailWindow mCallDetailWindow;

    LineComposite(Lisa application, Composite parent, int style, boolean incoming) {
        super(parent, style);


        setLayout(new FillLayout());

        Group lineGroup = new Group(this, SWT.NONE);
        lineGroup.setLayout(new FillLayout());
        I18nString label = incoming ? I18nString.Incoming : I18nString.Outgoing;
        lineGroup.setText(label.toString());
        CallDetailWindow.Direction direction = incoming ? CallDetailWindow.Direction.IN : CallDetailWindow.Direction.OUT;

        mCallDetailWindow = new CallDetailWindow(application, lineGroup, direction);
    }

    CallDetailWindow getCallDetailWindow() {
        return mCallDetailWindow;
    }
}
