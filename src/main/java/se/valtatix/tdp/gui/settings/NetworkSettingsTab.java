/*
 * Builds the Network tab of the settings dialog. It has four proxy-type radio buttons, host and
 * port fields, an authentication checkbox with username and password fields, and a restart warning
 * with a button. The constructor fixes the order: create widgets, load stored values, lay out,
 * attach listeners, then set enabled states. Once listeners are attached, every edit is written
 * straight to PreferenceStorage with no save step. The warning and restart button are hidden when
 * no ActionBinding is given.
 */
package se.valtatix.tdp.gui.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.net.Proxy;

public class NetworkSettingsTab {
    private final PreferenceStorage preferenceStorage;
    private final ActionBinding actionBinding;

    /**
     * Package-private widget fields assigned in createComponents; every later step reads them, so
     * they are null until that method runs.
     */
    Button noProxyButton;
    Label noProxyLabel;
    Button systemProxyButton;
    Label systemProxyLabel;
    Button httpProxyButton;
    Label httpProxyLabel;
    Button socksProxyButton;
    Label socksProxyLabel;
    Label hostLabel;
    Text hostText;
    Label portLabel;
    Text portText;
    Button authCheckbox;
    Composite innerComposite;
    Label usernameLabel;
    Text usernameText;
    Label passwordLabel;
    Text passwordText;
    CLabel warningLabel;
    Button restartButton;

    public NetworkSettingsTab(TabFolder tabFolder, PreferenceStorage preferenceStorage, ActionBinding actionBinding) {
        this.preferenceStorage = preferenceStorage;
        this.actionBinding = actionBinding;

        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(I18nString.Network.toString());
        // createComponents must come first because every following step reads the widget fields it
        // assigns.
        tabItem.setControl(createComponents(tabFolder));

        // Values are loaded before setupListeners attaches the modify and selection listeners, so
        // filling the fields does not write the same values back to storage.
        initiateComponentData();
        layoutComponents();
        setupListeners();
        // Sets the initial enabled states from the loaded selection, since the listeners only
        // react to later changes.
        enableDisableComponents();
        // A null binding means no restart is possible, as in the pre-login window; hiding the
        // button keeps the restart listener from being reached.
        if (actionBinding == null) {
            hideRestartButton();
        }
    }

    private Composite createComponents(Composite parent) {
        // All controls share this group's FormLayout and have no positions until layoutComponents
        // runs. The four radio buttons share one parent, so SWT makes them mutually exclusive.
        Group proxyGroup = new Group(parent, SWT.NONE);
        proxyGroup.setText(I18nString.Proxy_settings.toString());
        FormLayout formLayout = new FormLayout();
        formLayout.marginTop = 6;
        formLayout.marginLeft = 6;
        proxyGroup.setLayout(formLayout);

        // Radio buttons carry no text; each has a separate Label placed beside it in
        // layoutComponents.
        noProxyButton = new Button(proxyGroup, SWT.RADIO);
        noProxyLabel = new Label(proxyGroup, SWT.NONE);
        noProxyLabel.setText(I18nString.Proxy_type_no_proxy.toString());

        systemProxyButton = new Button(proxyGroup, SWT.RADIO);
        systemProxyLabel = new Label(proxyGroup, SWT.NONE);
        systemProxyLabel.setText(I18nString.Proxy_type_system_proxy.toString());

        httpProxyButton = new Button(proxyGroup, SWT.RADIO);
        httpProxyLabel = new Label(proxyGroup, SWT.NONE);
        httpProxyLabel.setText(I18nString.Proxy_type_http_proxy.toString());

        socksProxyButton = new Button(proxyGroup, SWT.RADIO);
        socksProxyLabel = new Label(proxyGroup, SWT.NONE);
        socksProxyLabel.setText(I18nString.Proxy_type_socks_proxy.toString());

        hostLabel = new Label(proxyGroup, SWT.NONE);
        hostLabel.setText(I18nString.Proxy_host.toString() + ":");
        hostText = new Text(proxyGroup, SWT.BORDER);

        portLabel = new Label(proxyGroup, SWT.NONE);
        portLabel.setText(I18nString.Proxy_port.toString() + ":");
        portText = new Text(proxyGroup, SWT.BORDER);

        authCheckbox = new Button(proxyGroup, SWT.CHECK);
        authCheckbox.setText(I18nString.Proxy_requires_authentication.toString());

        // Username and password sit in their own two-column grid so the label–field pairs line up
        // independently of the form attachments.
        innerComposite = new Composite(proxyGroup, SWT.NONE);
        innerComposite.setLayout(new GridLayout(2, false));

        usernameLabel = new Label(innerComposite, SWT.NONE);
        usernameLabel.setText(I18nString.Proxy_username.toString() + ":");
        usernameText = new Text(innerComposite, SWT.BORDER);

        passwordLabel = new Label(innerComposite, SWT.NONE);
        passwordLabel.setText(I18nString.Proxy_password.toString() + ":");
        passwordText = new Text(innerComposite, SWT.BORDER | SWT.PASSWORD);

        warningLabel = new CLabel(proxyGroup, SWT.NONE);
        warningLabel.setImage(ResourceHolder.Images.WARNING.getImage());
        warningLabel.setText(I18nString.Proxy_restart_application_for_changes_to_take_effect.toString());

        restartButton = new Button(proxyGroup, SWT.PUSH);
        restartButton.setText(I18nString.Proxy_restart_now.toString());

        return proxyGroup;
    }

    private void initiateComponentData() {
        Proxy.ProxyType initialProxyType = preferenceStorage.getProxyType();
        // Exactly one radio ends up selected for the four listed types; any other value leaves
        // none selected.
        switch (initialProxyType) {
            case NO_PROXY:
                noProxyButton.setSelection(true);
                break;
            case SYSTEM_PROXY:
                systemProxyButton.setSelection(true);
                break;
            case HTTP_PROXY:
                httpProxyButton.setSelection(true);
                break;
            case SOCKS_PROXY:
                socksProxyButton.setSelection(true);
                break;
        }
        // Stored strings are copied into the fields unchanged, so whatever PreferenceStorage
        // returns for an unset value is what the user sees.
        hostText.setText(preferenceStorage.getProxyHost());
        portText.setText(preferenceStorage.getProxyPort());
        authCheckbox.setSelection(preferenceStorage.getProxyAuth());
        usernameText.setText(preferenceStorage.getProxyUsername());
        passwordText.setText(preferenceStorage.getProxyPassword());
    }

    private void layoutComponents() {
        // noProxyButton gets no FormData, so it sits at the group's top-left margin, and each
        // later button hangs 5 pixels below the previous one.
        FormData formData = new FormData();
        formData.top = new FormAttachment(noProxyButton, 5);
        systemProxyButton.setLayoutData(formData);
        formData = new FormData();
        formData.top = new FormAttachment(systemProxyButton, 5);
        httpProxyButton.setLayoutData(formData);
        formData = new FormData();
        formData.top = new FormAttachment(httpProxyButton, 5);
        socksProxyButton.setLayoutData(formData);

        formData = new FormData();
        // Each label attaches to the right of its button and uses the same top attachment as that
        // button, keeping both on one row.
        formData.left = new FormAttachment(noProxyButton, 5);
        noProxyLabel.setLayoutData(formData);
        formData = new FormData();
        formData.left = new FormAttachment(systemProxyButton, 5);
        formData.top = new FormAttachment(noProxyButton, 5);
        systemProxyLabel.setLayoutData(formData);
        formData = new FormData();
        formData.left = new FormAttachment(httpProxyButton, 5);
        formData.top = new FormAttachment(systemProxyButton, 5);
        httpProxyLabel.setLayoutData(formData);
        formData = new FormData();
        formData.left = new FormAttachment(socksProxyButton, 5);
        formData.top = new FormAttachment(httpProxyButton, 5);
        socksProxyLabel.setLayoutData(formData);

        formData = new FormData();
        // Host label, host field, port label and port field form one row below the SOCKS button,
        // chained left to right with fixed widths of 100 and 50.
        formData.top = new FormAttachment(socksProxyButton, 5);
        hostLabel.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(hostLabel, 5);
        formData.top = new FormAttachment(socksProxyButton, 5);
        formData.width = 100;
        hostText.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(hostText, 5);
        formData.top = new FormAttachment(socksProxyButton, 5);
        portLabel.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(portLabel, 5);
        formData.top = new FormAttachment(socksProxyButton, 5);
        formData.width = 50;
        portText.setLayoutData(formData);

        // The checkbox is anchored to hostLabel rather than to the taller text fields, so the
        // vertical gap depends on the label's height.
        formData = new FormData();
        formData.top = new FormAttachment(hostLabel, 5);
        authCheckbox.setLayoutData(formData);
        formData = new FormData();
        formData.top = new FormAttachment(authCheckbox, 5);
        innerComposite.setLayoutData(formData);
        GridData gridData = new GridData();
        gridData.widthHint = 75;
        usernameText.setLayoutData(gridData);
        gridData = new GridData();
        gridData.widthHint = 75;
        passwordText.setLayoutData(gridData);

        formData = new FormData();
        formData.top = new FormAttachment(innerComposite, 5);
        warningLabel.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(warningLabel, 5);
        restartButton.setLayoutData(formData);
    }

    private void setupListeners() {
        // Rebuilds the text as it would be after the edit by splicing the inserted text over the
        // replaced range. For example, "8080" with "1" typed at the end (start = end = 4) gives
        // "80801".
        portText.addVerifyListener(verifyEvent -> {
            String oldText = portText.getText();
            String newText = oldText.substring(0, verifyEvent.start) + verifyEvent.text + oldText.substring(verifyEvent.end);
            int port = 0;
            try {
                port = Integer.parseInt(newText);
            }
            catch (NumberFormatException e) {
                // An empty field is allowed so the user can clear the port; port stays 0 and
                // passes the range check. Non-numeric input such as "80a" or a lone "-" is
                // rejected.
                if (!newText.equals("")) {
                    verifyEvent.doit = false;
                }
            }
            // Catches parsable but out-of-range values: "80801" and "-5" are both refused.
            if (port < 0 || port > 65535) {
                verifyEvent.doit = false;
            }
        });

        // One adapter serves all radios and the checkbox. It refreshes enabled states, then stores
        // the radio that is currently selected rather than the event source, so an event from the
        // checkbox or from a radio losing selection still stores the right type.
        SelectionAdapter selectionAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                enableDisableComponents();
                if (noProxyButton.getSelection()) {
                    preferenceStorage.setProxyType(Proxy.ProxyType.NO_PROXY);
                } else if (systemProxyButton.getSelection()) {
                    preferenceStorage.setProxyType(Proxy.ProxyType.SYSTEM_PROXY);
                } else if (httpProxyButton.getSelection()) {
                    preferenceStorage.setProxyType(Proxy.ProxyType.HTTP_PROXY);
                } else if (socksProxyButton.getSelection()) {
                    preferenceStorage.setProxyType(Proxy.ProxyType.SOCKS_PROXY);
                }
            }
        };
        noProxyButton.addSelectionListener(selectionAdapter);
        systemProxyButton.addSelectionListener(selectionAdapter);
        httpProxyButton.addSelectionListener(selectionAdapter);
        socksProxyButton.addSelectionListener(selectionAdapter);
        authCheckbox.addSelectionListener(selectionAdapter);

        // Modify listeners persist on every keystroke; for the port this only sees edits the
        // verify listener let through.
        hostText.addModifyListener(modifyEvent -> preferenceStorage.setProxyHost(hostText.getText()));

        portText.addModifyListener(modifyEvent -> preferenceStorage.setProxyPort(portText.getText()));

        usernameText.addModifyListener(modifyEvent -> preferenceStorage.setProxyUsername(usernameText.getText()));

        passwordText.addModifyListener(modifyEvent -> preferenceStorage.setProxyPassword(passwordText.getText()));

        // The checkbox also carries the shared adapter, which updates enabled states; this second
        // listener is the one that saves the auth flag.
        authCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                preferenceStorage.setProxyAuth(authCheckbox.getSelection());
            }
        });

        restartButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                actionBinding.restartApplication();
            }
        });
    }

    private void enableDisableComponents() {
        // Host, port and the auth checkbox apply only to HTTP and SOCKS proxies. Username and
        // password also need the checkbox ticked, so with system proxy and auth ticked all of them
        // are disabled while the stored values are kept.
        boolean manualProxy = httpProxyButton.getSelection() || socksProxyButton.getSelection();
        hostText.setEnabled(manualProxy);
        portText.setEnabled(manualProxy);
        authCheckbox.setEnabled(manualProxy);
        boolean authEnabled = manualProxy && authCheckbox.getSelection();
        usernameText.setEnabled(authEnabled);
        passwordText.setEnabled(authEnabled);
    }

    private void hideRestartButton() {
        // Only visibility changes; the stored proxy settings and the listeners are untouched.
        warningLabel.setVisible(false);
        restartButton.setVisible(false);
    }
}
