/*
 * Connects the operator application to the TOP server's events. It registers monitored extensions,
 * and for the operator's own extension it sets up the personal call tracker and its do-not-disturb
 * state. It keeps ExtensionHandler's connected flag in step with connect, sync and disconnect
 * events. After the first sync it titles and focuses the main window, or shuts down when the
 * operator's extension is missing from the group. Authentication errors from the home API also end
 * in a shutdown, through handleError.
 */
package se.valtatix.lisa;

import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;

public class OperatorHomeTopClient extends ApplicationHomeTopClient
{
    private static final Logger logger = LoggerFactory.getLogger(OperatorHomeTopClient.class);

    private final Lisa mLisa;

    public OperatorHomeTopClient(
            EventBus eventBus,
            final Lisa lisa)
    {
        super(lisa);
        mLisa = lisa;
    }

    @Override
    public void onNewExtension(Extension ext)
    {
        final ExtensionHandler extensionHandler = mLisa.getComponent(ExtensionHandler.class);
        if (getMyExtension() != ext)
        {
            extensionHandler.addExtension(ext);
        } else
        {
            try
            {
                final LisaExtensionTracker lisaExtensionTracker = mLisa.getComponent(LisaExtensionTracker.class);
                lisaExtensionTracker.init(ext);
                final LisaPreferenceStorage preferenceStorage = mLisa.getComponent(LisaPreferenceStorage.class);
                // Do-not-disturb starts on when incoming calls are not allowed; the preference
                // defaults to allowing calls.
                lisaExtensionTracker.setHomeTopClient(this, !preferenceStorage.allowIncomingCalls.get(true));
                // Keeps do-not-disturb in step whenever the user later toggles the incoming-calls
                // preference.
                preferenceStorage.allowIncomingCalls.subscribe(new PreferenceStorage.PreferenceListener<Boolean>()
                {
                    @Override
                    public void onPreferenceChanged(Boolean newValue)
                    {
                        lisaExtensionTracker.getDoNotDisturbMessageSender().enableDND(!preferenceStorage.allowIncomingCalls.get(true));

                    }
                });
                lisaExtensionTracker.setUserExtensionTracker(true);
                // The tracker is registered both as a normal tracker and as the personal one.
                extensionHandler.addExtensionTracker(lisaExtensionTracker);
                extensionHandler.setPersonalExtensionTracker(lisaExtensionTracker);
            } catch (HomeClient.HomeClientAuthenticationException ex)
            {
                handleError(ex);
            } catch (HomeClient.HomeClientException ex)
            {
                logger.error("Failed to init ExtenstionTracker", ex);
            }
        }
        super.onNewExtension(ext);
    }

    @Override
    public void onReconnect()
    {
        logger.info("Reconnected to TOP-server...");
        // The handler is marked connected before the base class handles the reconnect, and chat
        // history is reloaded only after it.
        mLisa.getComponent(ExtensionHandler.class).setConnected(true);

        super.onReconnect();

        mLisa.getComponent(ChatResources.class).reloadChatHistory();
    }

    @Override
    public void onSyncStop()
    {
        // After sync, an operator whose own extension is not in the group cannot work. The
        // progress window is closed, listeners are told through the OnExtensionNotInGroup proxy,
        // and the application shuts down. super.onSyncStop is then skipped.
        if (getMyExtension() == null)
        {
            logger.warn("Operator's extension not included in group!");
            mLisa.getProgressWindow().close();
            mLisa.getProxy(ApplicationEvents.OnExtensionNotInGroup.class).onExtensionNotInGroup();
            mLisa.shutdown(WinLogin.Error.RESTART, WinLogin.Error.MONITORED_EXTENSION_ERROR);

            return;
        }

        final String fullOperatorName = Utils.getFormattedName(getMyExtension());
        final Shell s = mLisa.getComponent(MainView.class).getShell();

        // Schedule this to be run in the UI-Thread.
        UI.asyncExec(new UI.UIRunnable(s)
        {
            @Override
            public void run()
            {
                s.setText(String.format("%s %s (%s)",
                        "Operator",
                        fullOperatorName,
                        getMyExtension().getAnumber()));
                UI.timerExec(100, new UI.UIRunnable(s)
                {
                    @Override
                    public void run()
                    {
                        s.setFocus();
                    }
                });
            }
        });

        // Marked connected only after a successful sync, and before the base class handles the
        // sync stop.
        mLisa.getComponent(ExtensionHandler.class).setConnected(true);
        super.onSyncStop();
    }

    @Override
    public void onDisconnect()
    {
        super.onDisconnect();

        logger.info("We got disconnected from Top");

        // Cleared after the base class has handled the disconnect.
        mLisa.getComponent(ExtensionHandler.class).setConnected(false);
    }

    @Override
    public void onRemovedCallgroup(Callgroup callgroup)
    {
        super.onRemovedCallgroup(callgroup);
        logger.info("LisaHomeTopClient onRemovedCallgroup=" + callgroup.getAnumber());
    }

    @Override
    public void onConnectionError(String reason, String message)
    {
        super.onConnectionError(reason, message);
        logger.info(String.format("Failed to connect to Top (reason: %s, message: %s)",
                reason, message));
    }

    @Override
    public void handleError(HomeClient.HomeClientAuthenticationException homeClientAuthenticationException)
    {
        // Any authentication failure reported by the home API logs the operator out by shutting
        // the application down.
        logger.warn("Logging out of Operator because of authentication problem", homeClientAuthenticationException);
        mLisa.shutdown(WinLogin.Error.AUTH_REVOKED_ERROR, WinLogin.Error.RESTART);
    }
}
