/*
 * Turns what the user picks in the desktop UI into calls, transfers, chats, contact windows and
 * tooltips, and keeps call history fresh as calls end. mStateBinding listens to the
 * ExtensionTracker: it attaches a listener to every new call and reloads call records when a call
 * finishes, and it also reacts to voicemail and profile changes. mDesktopActionBinding is the
 * callback set the UI invokes with an item of any type, and each method dispatches on the item's
 * runtime class. The call and transfer paths always hand the target to setCallableNumber first and
 * only then start the action, so mCallableNumber is the shared state those steps depend on.
 * transferAttended reads that number back and opens the attended-transfer dialog.
 */
package se.valtatix.ida;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.AttendedTransferControl;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public final class Ida extends Application implements WinLogin.WinLoginListener {

	private static Logger LOGGER;

	/**
	 * Kind of status message shown to the user
	 */
	public enum StatusMessageType {
		SUCCESS,
		ERROR,
		INFO
	}

	private ContactDirectory mContactDirectory;
	private ContactAvatarCache mAvatarCache;
	private final IdaPreferenceStorage mPreferenceStorage;
	private ApplicationHomeTopClient mHomeTopClient;
	private Shell mShell;
	private ExtensionHandler mExtensionHandler;

	private Text mSearchBar;

	/**
	 * Stores the telephone number that will be called when user presses the call button.
	 * It may be changed from several threads, hence the AtomicReference.
	 */
	private final AtomicReference<String> mCallableNumber = new AtomicReference<String>();

	/**
	 * Whether an outgoing call is pending.
	 */
	private AtomicBoolean mPendingOutgoingCall = new AtomicBoolean(false);

	private ExtensionTracker mExtensionTracker;

	private InfoTooltip mInfoTooltip;

	private Voicemail mVoicemail;
	private ChatResources mChatResources;
	private ContactDirectory2 mContactDirectory2;
	private PresenceNotificationHandler mPresenceNotificationHandler;

	/**
	 * Reacts to events from mExtensionTracker. Each new call gets its own CallListenerAdapter
	 * instance, so state kept inside it applies to that one call only.
	 */
	private final ExtensionTrackerListenerAdapter mStateBinding = new ExtensionTrackerListenerAdapter() {
		@Override
		public void onNewCall(Call call) {
			call.addListener(new CallListenerAdapter() {
				// Set by onLink and never cleared, so it records whether this call was ever linked
				// (answered) during its life.
				private boolean mAnswered;

				@Override
				public void onNewCallState(Call call, CallState newState, CallState oldState) {
					Call linkedCall = call.getExtensionTracker().getLinkedCall();
					// Records are reloaded only when a call reaches FINISHED while the tracker has
					// no other linked call, so a call ending during a transfer does not trigger a
					// reload.
					if (linkedCall == null && newState == CallState.FINISHED) {
						if (call.isQueueCall()) {
							// A queue call that was offered but never linked finishes without a
							// reload, while every non-queue call that finishes triggers one.
							if (mAnswered) {
								reloadCDRs();
							}
						} else {
							reloadCDRs();
						}
					}
				}

				@Override
				public void onLink(Call call) {
					mAnswered = true;
				}
			});
		}

		@Override
		public void onVoicemailChanged(ExtensionTracker extensionTracker) {
			// A voicemail change both refreshes the mailboxes and reloads call records, so the
			// history view reflects new messages too.
			mVoicemail.updateMailboxes();
			reloadCDRs();
		}

		@Override
		public void onProfileUpdated(ExtensionTracker extensionTracker) {
			refetchProfileInformation();
		}
	};

	/**
	 * Entry points the UI calls with whatever item the user acted on, such as an Extension,
	 * LoggedCallDTO, Contact, Voicemail message, Queue, Refer or plain String. Types a method does
	 * not handle are ignored, except where a branch logs or clears the number.
	 */
	private final ActionBinding mDesktopActionBinding = new ActionBinding() {
		@Override
		public <T> void select(T data) {
			// The logged-in extension's own number is passed to getInternationalizedNumber as the
			// reference, so numbers taken from extensions, call logs and voicemail are normalised
			// against it.
			String myNumber = mExtensionTracker.getExtension().getAnumber();
			if (data != null) {
				if (data instanceof Extension) {
					setCallableNumber(Utils.getInternationalizedNumber(Utils.replaceTechnicalNumber(data), myNumber));
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
				} else if (data instanceof Voicemail.VoiceMessage) {
					setCallableNumber(Utils.getInternationalizedNumber(((Voicemail.VoiceMessage) data).getNumber(), myNumber));
				} else if (data instanceof Contact) {
					// Contact numbers go through replaceTechnicalNumber only and are not
					// internationalised, unlike the other item types.
					setCallableNumber(Utils.replaceTechnicalNumber(data));
				} else if (data instanceof Queue) {
					setCallableNumber(Utils.getInternationalizedNumber(((Queue) data).getAnumber(), myNumber));
				} else if (data instanceof Refer) {
					setCallableNumber(Utils.getInternationalizedNumber(((Refer) data).getAnumber(), myNumber));
				} else if (data instanceof String) {
					setCallableNumber((String) data);
				} else {
					// A non-null item of an unhandled type clears the callable number, so a later
					// call cannot reuse a stale target.
					setCallableNumber(null);
				}
			} else {
				// A null selection means the user is typing. Focus returns to the search bar, and
				// its trimmed text is parsed as a number using the country code of the logged-in
				// extension's fixed number.
				mSearchBar.setFocus();
				PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(mSearchBar.getText().trim(), mContactDirectory2.getLoggedInExtension().getContact().getFixed().getCountryCode());
				setCallableNumber(valtatixNumber.getNumber());
			}
		}

		@Override
		public <T> void callFixed(T data) {
			// Each handled type sets the callable number and immediately calls
			// callOrTransfer(null). Other types do nothing at all.
			String myNumber = mExtensionTracker.getExtension().getAnumber();
			if (data != null) {
				if (data instanceof Extension) {
					setCallableNumber(Utils.getInternationalizedNumber(((Extension) data).getAnumber(), myNumber));
					callOrTransfer(null);
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
					callOrTransfer(null);
				} else if (data instanceof Contact) {
					setCallableNumber(((Contact) data).getField(Contact.CommonFields.ANUMBER).getValue(""));
					callOrTransfer(null);
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					callOrTransfer(null);
				} else if (data instanceof Voicemail.VoiceMessage) {
					Voicemail.VoiceMessage voiceMessage = (Voicemail.VoiceMessage) data;
					// Voice messages from an unknown caller have no usable number, so the call is
					// refused and only a warning is logged.
					if (!voiceMessage.isUnknown()) {
						setCallableNumber(Utils.getInternationalizedNumber(voiceMessage.getNumber(), myNumber));
						callOrTransfer(null);
					} else {
						LOGGER.warn("Tried to call unknown");
					}
				}
			}
		}

		@Override
		public <T> void callMobile(T data) {
			// Only Extension, Contact and String are handled. An Extension's mobile is
			// internationalised, while a Contact's MOBILE field is used as stored.
			if (data != null) {
				if (data instanceof Extension) {
					setCallableNumber(Utils.getInternationalizedNumber(((Extension) data).getMobile(), mExtensionTracker.getExtension().getAnumber()));
					callOrTransfer(null);
				} else if (data instanceof Contact) {
					setCallableNumber(((Contact) data).getField(Contact.CommonFields.MOBILE).getValue(""));
					callOrTransfer(null);
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					callOrTransfer(null);
				}
			}
		}

		@Override
		public <T> void openMessageWindow2(T item) {
			// Without chat resources no chat can open, so every item type only logs a warning.
			if (mChatResources != null) {
				if (item instanceof ChatSessionDTO) {
					ChatSessionDTO chatSession = (ChatSessionDTO) item;
					if (chatSession != null) {
						mChatResources.switchToChat(chatSession, ChatResources.Cause.MANUAL);
					}
				} else if (item instanceof Extension) {
					// An Extension opens a chat only when its number maps to an ExtensionDTO that
					// has a chat user key. Otherwise nothing happens and nothing is logged.
					ExtensionDTO extension = mContactDirectory2.getExtensionDTOFromNumber(((Extension) item).getAnumber());
					if (extension != null && extension.getChatUserKey() != null) {
						List<ChatUserEntityKey> chatUserKeys = new ArrayList<>();
						chatUserKeys.add(extension.getChatUserKey());
						mChatResources.switchToChatWithMembers(chatUserKeys, ChatResources.Cause.MANUAL);
					}
				} else {
					// Other items are reduced to a phone number, and the chat is opened with no
					// chat user keys and that number as the only member.
					String mobileNumber = null;
					if (item instanceof Contact) {
						mobileNumber = ((Contact) item).getField(Contact.CommonFields.MOBILE).getValue();
					} else if (item instanceof LoggedCallDTO) {
						mobileNumber = ((LoggedCallDTO) item).getTelephoneNumber().getNumber();
					} else if (item instanceof String) {
						mobileNumber = (String) item;
					}
					if (mobileNumber != null) {
						List<String> chatUsers = new ArrayList<>();
						chatUsers.add(mobileNumber);
						mChatResources.switchToChatWithMembers(new ArrayList<ChatUserEntityKey>(), chatUsers, ChatResources.Cause.MANUAL);
					} else {
						LOGGER.info("Not switching to chat because no number was found for " + item);
					}
				}
			} else {
				LOGGER.warn("Trying to open chat when there are no chat resources");
			}
		}

		@Override
		public <T> void showContact(T data) {
			// String, Extension, call-log and voicemail items are resolved to a number and then
			// looked up asynchronously. Contact and ContactAdapter leave number null and open
			// directly without a lookup.
			if (data != null) {
				String number = null;
				if (data instanceof String) {
					number = (String) data;
				} else if (data instanceof Extension) {
					number = ((Extension) data).getAnumber();
				} else if (data instanceof LoggedCallDTO) {
					number = ((LoggedCallDTO) data).getNumber();
				} else if (data instanceof Voicemail.VoiceMessage) {
					number = ((Voicemail.VoiceMessage) data).getNumber();
				}
				if (number != null) {
					// number is assigned in several branches, so it is not effectively final; the
					// anonymous callback below needs this final copy.
					final String numberCopy = number;
					mContactDirectory.asyncLookupBestMatch(number, new ContactDirectory.AsyncContactLookupRunnable<Contact>() {
						@Override
						public void postResult(Contact result) {
							if (result != null) {
								openContactWindow(result, false, false);
							} else {
								// When no contact matches, a new PERSONAL contact holding just the
								// number is created. It is the only case opened with the second
								// flag set to true.
								openContactWindow(ContactDirectory.createContact(numberCopy, Contact.ContactType.PERSONAL), true, false);
							}
						}
					});
				} else if (data instanceof Contact) {
					openContactWindow((Contact) data, false, false);
				} else if (data instanceof ContactAdapter) {
					Contact contact = ((ContactAdapter) data).getContact();
					if (contact != null) {
						openContactWindow(contact, false, false);
					} else {
						LOGGER.warn("Unable to show non-existent contact");
					}
				}
			}
		}

		@Override
		public <T> void showProfiles(T item) {
			// Only Extension items are handled. If the lookup finds no contact, no window opens.
			if (item instanceof Extension) {
				mContactDirectory.asyncLookupBestMatch(((Extension) item).getAnumber(), new ContactDirectory.AsyncContactLookupRunnable<Contact>() {
					@Override
					public void postResult(Contact result) {
						if (result != null) {
							openContactWindow(result, false, true);
						}
					}
				});
			}
		}

		@Override
		public <T> void callPickup(T data) {
			if (data != null && data instanceof Extension) {
				Channel pickupChannel = null;
				for (Channel channel : ((Extension) data).getChannels()) {
					// Picks the first channel found in state 5
					if (channel.getState() == 5) {
						pickupChannel = channel;
						break;
					}
				}
				// When no channel is in the required state, the pickup is skipped silently.
				// Otherwise the pickup is made to this user's own number and honours the
				// auto-answer preference.
				if (pickupChannel != null) {
					pickupChannel.pickup(mHomeTopClient.getMyExtension().getAnumber(), false, mPreferenceStorage.getAutoAnswer());
				}
			}
		}

		@Override
		public <T> void transferBlind(T data, boolean toMobile) {
			// toMobile chooses the extension's or contact's mobile instead of its main number.
			// Call-log entries and strings ignore it, and contact numbers are not
			// internationalised.
			if (data != null) {
				String myNumber = mExtensionTracker.getExtension().getAnumber();
				if (data instanceof Extension) {
					String number = (toMobile ? ((Extension) data).getMobile() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(Utils.getInternationalizedNumber(number, myNumber));
					Ida.this.transferBlind();
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
					Ida.this.transferBlind();
				} else if (data instanceof Contact) {
					String number = (toMobile ? ((Contact) data).getField(Contact.CommonFields.MOBILE).getValue() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(number);
					Ida.this.transferBlind();
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					Ida.this.transferBlind();
				}
			}
		}

		@Override
		public <T> void transferAttended(T data, boolean toMobile) {
			if (data != null) {
				String myNumber = mExtensionTracker.getExtension().getAnumber();
				if (data instanceof Extension) {
					String number = (toMobile ? ((Extension) data).getMobile() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(Utils.getInternationalizedNumber(number, myNumber));
					Ida.this.transferAttended();
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
					Ida.this.transferAttended();
				} else if (data instanceof Contact) {
					String number = (toMobile ? ((Contact) data).getField(Contact.CommonFields.MOBILE).getValue() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(number);
					Ida.this.transferAttended();
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					Ida.this.transferAttended();
				}
			}
		}

		// The tooltip opens only when contactDTO is non-null. A null contact, including a failed
		// lookup, shows nothing.
		private void populateTooltip(final InfoTooltip tooltip, final Event event, final ContactDTO contactDTO, final Extension extension) {
			if (contactDTO != null) {
				tooltip.populate(new ConversationContactAdapter() {
					// The DTO is wrapped into a Contact once, when the adapter is built, and every
					// getContact call returns that same object.
					private final Contact wrappedContact = ContactDirectory2.wrapContactDTOinContact(contactDTO);

					@Override
					public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
						if (contactDTO != null) {
							// The last argument tells the avatar cache whether the contact has an
							// avatar resource at all.
							return mAvatarCache.retrieveAvatar((ContactEntityKey) (Object) contactDTO.getKey(), avatarCallback, contactDTO.getAvatarResource() != null);
						} else {
							return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
						}
					}

					@Override
					public Extension getExtension() {
						return extension;
					}

					@Override
					public Contact getContact() {
						return wrappedContact;
					}
				});
				tooltip.openRelative(event);
			}
		}

		@Override
		public <T> void showTooltip(final Event event, final T data) {
			// A ContactDTO is handled synchronously, and its extension is found by mapping the
			// DTO's top route key through mExtensionHandler.
			if (data instanceof ContactDTO) {
				final ContactDTO contact = (ContactDTO) data;
				// Look up the extension coupled to the contact, if any
				ExtensionDTO ext = mContactDirectory2.getExtensionDTOFromContact(contact);
				Extension extension = null;
				if (ext != null) {
					extension = mExtensionHandler.getExtension(ext.getTopRouteKey());
				}
				populateTooltip(mInfoTooltip, event, contact, extension);
			} else if (data instanceof Extension) {
				final Extension extension = (Extension) data;
				// An Extension needs an asynchronous contact lookup by number. Only the first
				// match is used, and an empty result shows no tooltip.
				mContactDirectory2.lookupAsync(extension.getAnumber(), new ContactDirectory2.LookupCallable() {
					@Override
					public void onResult(List<ContactDTO> contacts) {
						ContactDTO contactDto = contacts.isEmpty() ? null : contacts.get(0);
						populateTooltip(mInfoTooltip, event, contactDto, extension);
					}
				});
			} else {
				// Any other item passes nulls, which opens no tooltip.
				populateTooltip(mInfoTooltip, event, null, null);
			}
		}

		@Override
		public boolean hasActiveCall() {
			// True as soon as this user's extension has at least one call, whatever the state of
			// that call.
			return mHomeTopClient.getMyExtension().getCallCount() > 0;
		}

		@Override
		public boolean hasContactInformation(String number) {
			try {
				// Blocks the caller until the directory answers. An interrupt is logged and
				// reported as no contact information.
				return mContactDirectory.lookupBestMatch(number) != null;
			} catch (InterruptedException e) {
				LOGGER.error("Interrupted while looking up contact", e);
				return false;
			}
		}

		@Override
		public <T> void email(T item) {
			String email = "";

			// The address starts empty, so an unhandled item type launches nothing. A non-empty
			// address opens the system mail handler through a mailto URI.
			if (item instanceof String) {
				email = (String) item;
			} else if (item instanceof Extension) {
				email = ((Extension) item).getEmail();
			} else if (item instanceof Contact) {
				email = ((Contact) item).getField(Contact.CommonFields.EMAIL).getValue("");
			}

			if (email.length() > 0) {
				Program.launch("mailto:" + email);
			}
		}

		@Override
		public boolean updateProfile(Profile.Activation profileActivation) {
			boolean success = false;
			try {
				// On success the profile information is fetched again so the UI shows the new
				// activation. An authentication failure shuts the application down with code 17,
				// while other client errors are only logged and return false.
				success = mHomeTopClient.getHomeUser().updateProfile(profileActivation);

				if (success) {
					refetchProfileInformation();
				}

				return success;
			} catch (HomeClient.HomeClientAuthenticationException e) {
				LOGGER.error("Authentication error", e);
				shutdown(17);
			} catch (HomeClient.HomeClientException e) {
				LOGGER.error("Client error", e);
			}
			return false;
		}

		@Override
		public boolean toggleNotifyMonitor(final Extension extension) {
			final ExtensionDTO extensionDTO = mContactDirectory2.getExtensionDTOFromNumber(extension.getAnumber());
			if (extensionDTO != null) {
				PresenceNotificationHandler handler = mPresenceNotificationHandler;
				if (PresenceNotificationHandler.hasNotification(extensionDTO)) {
					final AtomicReference<Boolean> removed = new AtomicReference<>(true);
					// The delete runs through runOnOtherThread. Its failure callback shows the
					// error dialog through UI.asyncExec, because SWT widgets must be created on
					// the UI thread.
					runOnOtherThread(new Runnable() {
						@Override
						public void run() {
							mPresenceNotificationHandler.deletePresenceNotification((ExtensionEntityKey) (Object) extensionDTO.getKey(), false,
								new Runnable() {
									@Override
									public void run() {
										UI.asyncExec(new UI.UIRunnable() {
											@Override
											public void run() {
												CustomMessageBox messageBox = new CustomMessageBox(mShell);
												messageBox.setIcon(SWT.ICON_ERROR);
												messageBox.setMessage(I18nString.Failed_to_remove_presence_notification.toString());
												messageBox.open();
											}
										});
									}
								});
						}
					});

					return !removed.get();
				}
			}

			// Reached when the extension has no presence notification yet. One is created in the
			// background, with the same error-dialog pattern on failure.
			if (extensionDTO != null) {
				runOnOtherThread(new Runnable() {
					@Override
					public void run() {
						mPresenceNotificationHandler.createPresenceNotification((ExtensionEntityKey) (Object) extensionDTO.getKey(), new Runnable() {
							@Override
							public void run() {
								UI.asyncExec(new UI.UIRunnable() {
									@Override
									public void run() {
										CustomMessageBox messageBox = new CustomMessageBox(mShell);
										messageBox.setIcon(SWT.ICON_ERROR);
										messageBox.setMessage(I18nString.Failed_to_create_presence_notification.toString());
										messageBox.open();
									}
								});
							}
						});
					}
				});
			}

			return false;
		}

		@Override
		public <T> ContactAdapter lookupContactAdapter(T item) {
			// Only String items are supported, and they are resolved as an extension through
			// mExtensionHandler. An unknown string returns null without logging, and any other
			// type is logged and returns null.
			if (item instanceof String) {
				Extension extension = mExtensionHandler.getExtension((String) item);
				if (extension != null) {
					return createContactAdapter(extension, null);
				}
			} else {
				LOGGER.warn("Finding contact adapter using " + item.getClass().getName() + " is unsupported");
			}
			return null;
		}

		@Override
		public boolean hasPendingOutgoingCall() {
			return mPendingOutgoingCall.get();
		}

		@Override
		public void restartApplication() {
			shutdown(1);
		}
	};

	/**
	 * Reads the number that the preceding setCallableNumber call left in mCallableNumber. It
	 * returns true only when the transfer dialog opened, not when the transfer completed.
	 */
	private boolean transferAttended() {
		boolean success = false;
		String number = mCallableNumber.get();
		if (number == null) {
			LOGGER.warn("Trying to transfer to null phone number");
		} else {
			AttendedTransfer attendedTransfer = mExtensionTracker.attendedTransfer(number);
			// A null result from attendedTransfer means there was no linked channel to transfer.
			// The user gets an error status message and the method returns false.
			if (attendedTransfer != null) {
				LOGGER.info("Attended transfer started to '" + number + "'");
				new AttendedTransferControl(mShell, 18528).open(attendedTransfer, number);
				success = true;
			} else {
				LOGGER.warn("There was no link channel to transfer (attended)");
				setStatusMessage(StatusMessageType.ERROR, I18nString.Call_Transfer_Failed.toString(), true);
			}
		}
		return success;
	}

}
