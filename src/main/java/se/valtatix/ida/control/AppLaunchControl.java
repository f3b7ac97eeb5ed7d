/*
 * Provides a settings panel for an external command that runs for a call: a checkbox enables it,
 * and there are a command field, a browse button, a hint label and a test button. The static
 * prepareCommand replaces the placeholders in the command with numbers taken from a Call. The
 * constructor builds the widgets first and then attaches listeners. Those listeners keep the
 * enabled state of the widgets in step with the checkbox and the field, and they report each user
 * change through the Runnable passed to the constructor.
 */
package se.valtatix.ida.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.topclient.facade.Call;

public class AppLaunchControl extends Composite {

    /**
     * Fixed numbers that only the Test button substitutes.
     */
    private static final String SAMPLE_ANUMBER = "01234";
    private static final String SAMPLE_BNUMBER = "01235";
    private static final String SAMPLE_CNUMBER = "01236";

    private FileDialog mFileDialog;

    private Button mActive;
    private Text mTextInput;
    private Button mOpenButton;
    private Label mHint;
    private Button mTestButton;

    /**
     * Run after each user change to the checkbox, the field or the browse choice; may be null.
     */
    private final Runnable mChangeListener;
    
    /**
     * Placeholders that String.replace swaps for numbers, each occurrence replaced.
     */
    private static final String MATCH_ANUMBER = "%NUMBER%";
    private static final String MATCH_BNUMBER = "%B-NUMBER%";
    private static final String MATCH_CNUMBER = "%C-NUMBER%";
    
    /**
     * A is the caller id and B is the extension's anumber. C is the queue's anumber for queue
     * calls, otherwise the RDNIS, otherwise empty. Null is returned when the command, A or B is
     * null.
     */
    public static String prepareCommand(String command, Call call) {
        String anumber = call.getCallerId();
        String bnumber = call.getExtensionTracker().getExtension().getAnumber();
        String cnumber = "";
        if(call.isQueueCall()) {
            cnumber = call.getQueue().getAnumber();
        }
        else if(call.getRdnis() != null) {
            cnumber = call.getRdnis();
        }

        if(command != null && anumber != null && bnumber != null) {
            return prepareCommand(command, anumber, bnumber, cnumber);
        }
        
        return null;
    }
    
    private static String prepareCommand(String command, String anumber, String bnumber, String cnumber) {
        // For example, "app -a %NUMBER% -b %B-NUMBER%" with 01234 and 01235 gives "app -a 01234 -b
        // 01235"; "%NUMBER%" cannot match inside "%B-NUMBER%", where a hyphen precedes NUMBER.
        return command.replace(MATCH_ANUMBER, anumber).replace(MATCH_BNUMBER, bnumber).replace(MATCH_CNUMBER, cnumber);
    }
    
    public AppLaunchControl(Composite parent, int style, Runnable r) {

        super(parent, style);

        setLayout(new GridLayout(2, false));

        // The widgets must exist before setupListeners attaches to them; mChangeListener is
        // assigned afterwards, which notifyChange tolerates by checking for null.
        setupContents();
        setupListeners();

        mChangeListener = r;
    }

    /**
     * Enables or disables the field, the browse button and the test button, and sets the checkbox
     * to match, without calling the change listener.
     */
    public void setActive(boolean active) {

        for (Control control : new Control[]{
                mTextInput, mOpenButton, mTestButton}) {

            control.setEnabled(active);
        }

        mActive.setSelection(active);
    }

    public boolean getActive() {

        return mActive.getSelection();
    }
    
    public void setCommand(String command) {
        
        // SWT sends a Modify event for setText, so the field's listener also updates the test
        // button and notifies the change.
        mTextInput.setText(command);
    }

    public String getCommand() {
        
        return mTextInput.getText();
    }
    
    private void launchApplication(String anumber, String bnumber, String cnumber) {
        // Uses the text currently in the field, so an unsaved edit can be tested.
        Utils.launch(prepareCommand(mTextInput.getText(), anumber, bnumber, cnumber));
    }

    private void setupContents() {

        // One dialog, created here and reused on each browse.
        mFileDialog = new FileDialog(getShell());

        Label active = new Label(this, SWT.NONE);

        // Activated
        active.setText(I18nString.Activate.toString());
        active.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

        // Activated checkbox
        mActive = new Button(this, SWT.CHECK);
        mActive.setText(I18nString.Applauncher_run_command.toString());
        mActive.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // Fills the left grid column so the next composite lines up under the checkbox.
        new Label(this, SWT.NONE); // Spacer

        // Four equal columns: the field and the hint span three, and each button takes one.
        GridLayout layout = UIHelper.createGridLayout(4, true);

        // Indents the command area 24 pixels under the checkbox.
        layout.marginLeft = 24;

        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Command
        mTextInput = new Text(composite, SWT.BORDER);
        mTextInput.setLayoutData(new GridData(
                SWT.FILL, SWT.CENTER, true, false, 3, 1));

        mOpenButton = new Button(composite, SWT.PUSH);
        mOpenButton.setText(I18nString.Browse.toString() + "...");
        mOpenButton.setLayoutData(new GridData(
                SWT.FILL, SWT.CENTER, false, false, 1, 1));

        mHint = new Label(composite, SWT.NONE);
        mHint.setFont(ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont());
        mHint.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        mHint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 3, 1));

        mTestButton = new Button(composite, SWT.PUSH);
        mTestButton.setText(I18nString.Applauncher_test.toString() + "...");
        mTestButton.setLayoutData(new GridData(
                SWT.FILL, SWT.TOP, false, true, 1, 1));

        
        
        
        String pathExample;
        
        // The example path follows the running OS's path style.
        if (OSDetect.isWindows()) {

            pathExample = "C:\\Program Files\\SomeApplication\\App.exe";
        }
        else {

            pathExample = "/usr/bin/some_application";
        }

        // The hint is built from the MATCH constants themselves, so the explanation lists exactly
        // the placeholders that prepareCommand replaces.
        mHint.setText(I18nString.Example.toString() + ":\n" +
                "- http://internal.company.com:8080/Action?number=" + MATCH_ANUMBER + "\n" +
                "- " + pathExample + " -a " + MATCH_ANUMBER + " -b " + MATCH_BNUMBER + " -c " + MATCH_CNUMBER + "\n\n" + 
                MATCH_ANUMBER + " " + I18nString.Is_replaced_by.toString() + " " + I18nString.Phone_number_caller.toString().toLowerCase() + "\n" + 
                MATCH_BNUMBER + " " + I18nString.Is_replaced_by.toString() + " " + I18nString.Phone_number_callee.toString().toLowerCase() + "\n" + 
                MATCH_CNUMBER + " " + I18nString.Is_replaced_by.toString() + " " + I18nString.Phone_number_before_redirection_or_queue_number.toString().toLowerCase());
    }

    private void notifyChange() {

        if (mChangeListener != null) {

            mChangeListener.run();
        }
    }

    private void setupListeners() {

        // Active clicked
        mActive.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {

                // Passing the checkbox's new state through setActive enables or disables the
                // dependent widgets to match.
                setActive(((Button) event.widget).getSelection());
                notifyChange();
            }
        });
        
        // Command field modified
        mTextInput.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {

                Text text = (Text) event.widget;

                // The test button is usable only while the field is enabled and non-empty; an
                // empty command gives it nothing to launch.
                mTestButton.setEnabled(text.isEnabled() && text.getText().length() > 0);

                notifyChange();
            }
        });

        // Open button pressed
        mOpenButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {

                String result = mFileDialog.open();
                // FileDialog.open returns null when cancelled, so the command is kept.
                if (result != null) {
                    mTextInput.setText(result);
                    notifyChange();
                }
            }
        });

        // Test launch with sample numbers
        mTestButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {

                // Tests the launch with the fixed sample numbers in place of real call data.
                launchApplication(SAMPLE_ANUMBER, SAMPLE_BNUMBER, SAMPLE_CNUMBER);
            }
        });
    }

}
