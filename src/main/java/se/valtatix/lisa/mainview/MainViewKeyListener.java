/*
 * Binds each keyboard command in the main window's KeyMap to an action on one of the application's
 * components, which are fetched from the Lisa instance each time a shortcut fires. Most handlers
 * pass straight through to MainView or LisaExtensionTracker. A few first read the contacts table
 * selection. The two toggle commands use the conditional listener form, whose boolean result goes
 * back to LisaShellShortCutHandler. All registration happens in the constructor, after the
 * superclass has been given the shell and key map.
 */
package se.valtatix.lisa.mainview;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.NextQueueCallListener;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.contacttable.ContactUtils;
import se.valtatix.lisa.debug.Debug;
import se.valtatix.lisa.gui.LisaShellShortCutHandler;
import se.valtatix.lisa.gui.keyboard.KeyMap;
import se.valtatix.tdp.ReturnCallController;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.QueueEntry;

public class MainViewKeyListener extends LisaShellShortCutHandler{
	
	private static final Logger LOG = LoggerFactory
			.getLogger(MainViewKeyListener.class);


	/**
	 * Each listener captures lisa and looks up its component on every key press rather than once
	 * here, so a handler always acts on whatever instance lisa returns at that moment.
	 */
	public MainViewKeyListener(final Shell shell, KeyMap keyMap, final Lisa lisa) {
		super(shell, keyMap);
		addShortcut(KeyMap.Command.RESTART_SEARCH, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).restartSearch();
			}
		});

		addShortcut(KeyMap.Command.HIGHLIGHT_INCOMING_CALLER, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).highlightIncomingCaller();
			}
		});
		addShortcut(KeyMap.Command.START_SEARCH, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).startSearch();
			}
		});
		addShortcut(KeyMap.Command.PARK_LEFT, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(LisaExtensionTracker.class).onParkToggleFirst();
			}
		});
		addShortcut(KeyMap.Command.PARK_RIGHT, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(LisaExtensionTracker.class)
						.onParkToggleSecond();
			}
		});
		addShortcut(KeyMap.Command.HIGHLIGHT_NEXT_WANTED, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).highlightNextQueueCall();
			}
		});
		addShortcut(KeyMap.Command.HIGHLIGHT_INCOMING_WANTED, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).highlightIncomingWanted();
			}
		});
		addShortcut(KeyMap.Command.SEND_ERROR_REPORT, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				// The report is filed for the home user of OperatorHomeTopClient, and the Runnable
				// is the completion callback handed to Debug.
				Debug.triggerUserErrorReport(lisa.getComponent(OperatorHomeTopClient.class).getHomeUser(), lisa, new Runnable() {
					@Override
					public void run() {
						// The confirmation box is built inside UI.asyncExec rather than directly
						// in the callback, and it is parented to the shell passed to the
						// constructor.
						UI.asyncExec(new UI.UIRunnable() {
							@Override
							public void run() {
								CustomMessageBox msgBox = new CustomMessageBox(shell);
								msgBox.setMessage(I18nString.System_report_was_sent.toString());
								msgBox.open();
							}
						});
					}
				});
			}
		});
		addShortcut(KeyMap.Command.EMAIL, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				// Every selected row is passed on, so one press can address several contacts at
				// once.
				List<ViewableContact> contacts = lisa.getComponent(MainView.class).getContactsTable().getSelectedRows();
				LisaUtil.sendEmail(lisa, contacts);
			}
		});
		
		addShortcut(KeyMap.Command.PROFILE_ACTIVATION, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				List<ViewableContact> contacts = lisa.getComponent(MainView.class).getContactsTable().getSelectedRows();
				// The window opens only when checkCondition accepts the selection for EXTENSION;
				// otherwise the key press does nothing.
				if(ContactUtils.checkCondition(contacts, ContactUtils.EXTENSION)) {
					lisa.getController().openProfileActivationWindow(ContactUtils.extract(contacts, ContactUtils.EXTENSION));
				}
			}
		});
		
		addShortcut(KeyMap.Command.CALL, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				// The three flags of enterPressed select, in order, mobile, override and voicemail
				// dialling. CALL passes all false, and each variant below sets exactly one flag.
				lisa.getComponent(MainView.class).enterPressed(false, false, false);
			}
		});
		
		addShortcut(KeyMap.Command.CALL_MOBILE, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).enterPressed(true, false, false);
			}
		});
		
		addShortcut(KeyMap.Command.CALL_OVERRIDE, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).enterPressed(false, true, false);
			}
		});
		
		addShortcut(KeyMap.Command.CALL_VOICEMAIL, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(MainView.class).enterPressed(false, false, true);
			}
		});
		
		addShortcut(KeyMap.Command.PUT_ON_HOLD, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				MainView mainView = lisa.getComponent(MainView.class);
				ViewableContact contact = mainView.getContactsTable().getFirstSelected();
				// The extension serves only as a presence check. The redirected number comes from
				// getNumberToDial(false), and both values must be non-null before redirectIncoming
				// is called with its last flag true.
				Extension extension = contact != null && contact.getExtensionTracker() != null ? contact.getExtensionTracker().getExtension() : null;
				String number = mainView.getNumberToDial(false);
				if(extension != null && number != null) {
					LisaExtensionTracker extensionTracker = lisa.getComponent(LisaExtensionTracker.class);
					extensionTracker.redirectIncoming(number, false, false, true);
				} else {
					LOG.info("Couldn't put on hold because no contact with extension was highlighted.");
				}
			}
		});
		
		addShortcut(KeyMap.Command.HANGUP_OUTGOING, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(LisaExtensionTracker.class).hangupOutgoing();
			}
		});
		
		addShortcut(KeyMap.Command.HANGUP_INCOMING, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				lisa.getComponent(LisaExtensionTracker.class).hangupIncoming();
			}
		});

		addShortcut(KeyMap.Command.PICK, new ShortcutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
				// Return calls take priority. The next queue entry is consulted only when
				// pickupOldestReturnCall reports false, and a null entry means there is nothing to
				// pick.
				boolean callbackPicked = lisa.getComponent(ReturnCallController.class).pickupOldestReturnCall();
				if(!callbackPicked){
					QueueEntry entry =lisa.getComponent(NextQueueCallListener.class).getNextQueueEntry();
					if(entry != null){
						lisa.getComponent(LisaExtensionTracker.class).pick(entry, true);
					}
					
				}
				
			}
		});
		
		addShortcut(KeyMap.Command.TOGGLE_LEFT, new ConditionalShortCutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
			}

			@Override
			public boolean onShortcut2(KeyMap.Shortcut shortCut) {
				LisaExtensionTracker callHandler = lisa.getComponent(LisaExtensionTracker.class);
				// Activates the left side and returns false only when there is an incoming call;
				// otherwise it returns true, and the base handler decides what that result means.
				if(callHandler.hasIncomingCall()){
					callHandler.activateLeft();
					return false;
				}
				return true;
			}
		});
		
		addShortcut(KeyMap.Command.TOGGLE_RIGHT, new ConditionalShortCutListener() {
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut) {
			}
			
			@Override
			public boolean onShortcut2(KeyMap.Shortcut shortCut) {
				LisaExtensionTracker callHandler = lisa.getComponent(LisaExtensionTracker.class);
				// Mirrors TOGGLE_LEFT, but keyed on an outgoing call and activating the right
				// side.
				if(callHandler.hasOutgoingCall()){
					callHandler.activateRight();
					return false;
				}
				return true;
			}
		});
		
	}

}
