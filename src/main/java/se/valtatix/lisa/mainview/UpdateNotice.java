/*
 * Shows a light-blue strip with the system information icon, a translated notice that a new
 * version is available and a clickable X. Pressing the X removes the notice and lays out its
 * former parent again so the freed space is reclaimed.
 */
package se.valtatix.lisa.mainview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import se.valtatix.i18n.I18nString;

class UpdateNotice extends Composite
{
    public UpdateNotice(Composite parent, int style)
    {
        super(parent, style);

        
        RowLayout layout = new RowLayout();
        layout.center = true;
        setLayout(layout);
        
        Color c = new Color(getDisplay(), 198, 237, 244);
        setBackground(c);
        
        Image img = getDisplay().getSystemImage(SWT.ICON_INFORMATION);
        
        Label icon = new Label(this, SWT.NONE);
        
        icon.setImage(img);
        
        Label label = new Label(this, SWT.NONE);
        label.setText(I18nString.A_New_Operator_Version_Is_Available_Restart_To_Upgrade.toString());
        
        Label dismiss = new Label(this, SWT.NONE);
        dismiss.setText("X");
        dismiss.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent event)
            {
                // The parent is read before dispose, because an SWT widget cannot be queried once
                // it has been disposed.
                Composite parent = getParent();
                
                dispose();
                
                parent.layout();
            }
        });
        
    }  
}
