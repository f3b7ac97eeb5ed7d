/*
 * Shows a dial pad inside a titled group and turns its key presses into typed characters. The
 * CallControlBinding handed to DialpadControl ignores every call action and only appends each DTMF
 * digit to the search bar Text supplied through setSearchBar. When the desktop configuration
 * reports a softphone, a settings icon sits beside the pad and opens the settings window on its
 * sound tab. The overridden layout also lays out the shell, so size changes reach the enclosing
 * window.
 */
package se.valtatix.ida.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import se.valtatix.i18n.I18nString;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.ida.DesktopConfiguration;
import se.valtatix.ida.Ida;
import se.valtatix.ida.shell.SettingsWindow;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.gui.UIHelper;

public class DialpadInputControl extends Composite {

    private Ida mApplication;
    private Group mGroup;
    private DialpadControl mDialpadControl;
    private Text mSearchBar;

    private Label mSettingsLabel;

    /**
     * The application must be stored before createContent runs, because createContent reads it to
     * look up the desktop configuration and the icon's click handler keeps using it later.
     */
    public DialpadInputControl(final Composite parent, final int style, Ida application) {
        super(parent, style);
        setLayout(UIHelper.createGridLayout(1, 8, false));

        mApplication = application;

        this.createContent();
    }

    /**
     * May be called at any time after construction; until a search bar is set, dial pad digits are
     * dropped.
     */
    public void setSearchBar(Text searchBar) {
        mSearchBar = searchBar;
    }

    private void createContent() {
        GridLayout layout;

        mGroup = new Group(this, SWT.NONE);
        mGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        layout = UIHelper.createGridLayout(2, false);
        layout.marginLeft = layout.marginRight = layout.marginTop = layout.marginBottom = 10;
        layout.verticalSpacing = 5;
        mGroup.setLayout(layout);
        mGroup.setText(I18nString.Enter_number.toString());

        // Only sendDTMF has an effect in this binding. Answer, hangup and the state queries return
        // false, and the other actions do nothing, so the pad acts here as a plain digit keypad.
        mDialpadControl = new DialpadControl(mGroup, SWT.NONE, new CallControlBinding() {
            @Override
            public boolean answer() {
                return false;
            }

            @Override
            public boolean hangup() {
                return false;
            }
        
            @Override
            public void sendDTMF(DTMFType type) {
                // Guarded because the search bar is set separately. For example, pressing 5
                // appends "5" after whatever text the bar already holds.
                if (mSearchBar != null) {
                    mSearchBar.append(String.valueOf(type.getDigit()));
                }
            }
        
            @Override
            public void hold() {}

            @Override
            public void unhold() {}

            @Override
            public void mute() {}

            @Override
            public void unmute() {}

            @Override
            public boolean isCallMuted() {
                return false;
            }

            @Override
            public boolean isHolding() {
                return false;
            }

            @Override
            public boolean showSoftphoneControls() {
                return false;
            }

            @Override
            public boolean showToggleControl() {
                return false;
            }
            
            @Override
            public boolean showCallInfoBalloon() {
                return false;
            }
            
            @Override
            public <T> void showContact(T contact) {
                //NOP
            }

            @Override
            public void addCallListener(Softphone.SoftphoneCallListener listener) {
            }
            
            @Override
            public void toggle() {
            }
        });
        mDialpadControl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        // The settings icon exists only with a softphone, so mSettingsLabel stays null otherwise.
        // When the icon is created, the dial pad's own GridLayout gets a left margin equal to the
        // icon's preferred width, so the icon in the right column is matched by an equal gap on
        // the left.
        if( mApplication.getComponent(DesktopConfiguration.class).hasSoftphone()) {
            mSettingsLabel = new Label(mGroup, SWT.NONE);
            mSettingsLabel.setImage(ResourceHolder.Images.SETTINGS.getImage());
            mSettingsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
            mSettingsLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent evt) {
                    // The settings window is opened before it is asked to change to the sound tab.
                    mApplication.openSettingsWindow();
                    mApplication.getComponent(SettingsWindow.class).changeToSoundTab();
                }
            });
            ((GridLayout) mDialpadControl.getLayout()).marginLeft = mSettingsLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
        }
    }

    @Override
    public void layout() {
        super.layout();
        // After the normal layout, the shell is laid out with this control, its group and the dial
        // pad passed as changed, so their sizes are measured again instead of being taken from
        // cache.
        getShell().layout(new Control[] { DialpadInputControl.this, mGroup, mDialpadControl });
    }
}
