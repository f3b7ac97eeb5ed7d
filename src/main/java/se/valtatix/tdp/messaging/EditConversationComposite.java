/*
 * Provides an SWT panel for editing a chat conversation. For a chat room it shows the group name
 * with rename, remove-group and back controls; for an ordinary conversation it shows a
 * create-group form instead. A switchToEditSession event from the application event bus drives
 * setup: defaultSetting resets state and shows or hides sections based on the session's chat-room
 * flag, then select(List) rebuilds the member list. In a chat room, membership changes go to
 * ChatResources and appear in the list only when the matching callback arrives for the session in
 * mChatSessionKey; in a plain conversation the list is edited locally. Widget updates go through
 * UI.asyncExec.
 */
package se.valtatix.tdp.messaging;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.CustomMessageBox;

/**
 * Lays itself out as a two-column grid. Sections that depend on the session type are hidden by
 * setting both GridData.exclude and visibility, so a hidden section also takes no space.
 */
public class EditConversationComposite extends Composite {
	/**
	 * Applied as the text limit to both the rename field and the create-group name field.
	 */
	private static final int MAX_GROUP_NAME_LENGTH=32;
	
	private Composite mNewNameComposite;
	private Label mCurrentGroupName;
	private Listener mShowNameEditorListener;
	private Listener mRemoveGroupListener;
	private Text mNewName;
	/**
	 * Hint text shown while the rename field is empty.
	 */
	private String newNamePlaceholder = I18nString.Enter_new_group_name.toString();
	private Button mChatButton;
	private Listener mSwitchListener;
	private Composite mMemberComposite;
	private ScrolledComposite mScrolledList;
	private Composite mMemberList;
	private SearchableDropdown mDropdown;
	private Listener mAddMemberListener;
	private Label mSeparator;
	private Composite mCreateGroupComposite;
	private Text mName;
	private String namePlaceholder = I18nString.Group_name.toString();
	private Button mCreateGroupButton;
	private Listener mCreateGroupListener;
	private Composite mErrorComposite;
	private Label mErrorMessage;
	
	/**
	 * Keys of the members currently shown as rows. select and deselect change it inside UI
	 * runnables, and defaultSetting clears it. It is passed to switchToChatWithMembers when
	 * leaving a non-room conversation.
	 */
	private List<ChatUserEntityKey> selectedMembers = new ArrayList<ChatUserEntityKey>();
	private Font bigBold;
	
	/**
	 * Becomes true once loadContacts sees a non-empty directory, so dropdown items are built only
	 * on the first setup that finds contacts. An empty directory leaves it false, and the next
	 * setup tries again.
	 */
	private boolean contactsLoaded = false;
	/**
	 * Chooses between server-side membership (invite or uninvite, then wait for a callback) and
	 * local editing of the member list.
	 */
	private boolean mIsChatRoom = false;
	
	/**
	 * Key of the session being edited. It stays null until the first defaultSetting, and while it
	 * is null every callback below ignores its event.
	 */
	private ChatSessionEntityKey mChatSessionKey;
	
	private final Application mApplication;
	private final ChatResources mChatResources;
	private final ContactDirectory2 mContactDirectory;
	private Listener mSaveListener;
	
	/**
	 * Created on the current display during construction, so the composite must be built on the UI
	 * thread. The dispose listener releases these colors.
	 */
	private Color grey = new Color(Display.getCurrent(), 200,200,200);
	private Color lightGrey = new Color(Display.getCurrent(), 230,230,230);
	private Color darkGrey = new Color(Display.getCurrent(), 160,160,160);
	private Color black = new Color(Display.getCurrent(), 0,0,0);
	private Color pink = new Color(Display.getCurrent(), 250, 150, 150);
	private Color white = new Color(Display.getCurrent(), 255,255,255);
	
	/**
	 * Receives membership and name-change results for every session. Each handler first checks
	 * that the event's session key equals mChatSessionKey and does nothing for other sessions.
	 */
	private ChatResources.ChatResourcesCallback.AbstractImpl mChatResourcesCallback = new ChatResources.ChatResourcesCallback.AbstractImpl() {
        @Override
        public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
        	// The cast through Object lets the DTO key be compared as a ChatSessionEntityKey. A
        	// null mChatSessionKey short-circuits before the key is read.
        	boolean isCurrentEditSession = mChatSessionKey != null && 
					((ChatSessionEntityKey) (Object) chatSession.getKey()).equals(mChatSessionKey);
        	// A user who is already listed is not added again. In that case success stays true, so
        	// the only effect is hiding the error panel.
        	boolean isAlreadyMember = selectedMembers.contains(chatUserKey);
        	boolean successfullyAddedMember = true;
        	if(isCurrentEditSession && !isAlreadyMember){
        		// If the lookup returns null, select is never called and the failure message is
        		// shown. Otherwise select performs its own lookup and adds the row.
        		ExtensionDTO addedMember =  mContactDirectory.getContactExtensionFromChatUserKey(chatUserKey);
	        	successfullyAddedMember = addedMember != null && select(chatUserKey);
        		
        	}
			if(successfullyAddedMember && isCurrentEditSession){
				hideErrorMessage();
			}else if(isCurrentEditSession){
				showErrorMessage(I18nString.Failed_to_add_member.toString());
			}
        }

        @Override
        public void onFailedToAddMember(ChatSessionDTO chatSession) {
        	boolean isCurrentEditSession = mChatSessionKey != null && 
					((ChatSessionEntityKey) (Object) chatSession.getKey()).equals(mChatSessionKey);
        	if(isCurrentEditSession){
        		showErrorMessage(I18nString.Failed_to_add_member.toString());
        	}
        }

        @Override
        public void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
        	boolean isCurrentEditSession = mChatSessionKey != null && 
					((ChatSessionEntityKey) (Object) chatSession.getKey()).equals(mChatSessionKey);
        	// If the removed user is the logged-in user, this user has left the group. The view
        	// then switches away with a null session instead of updating the list.
        	boolean groupIsRemoved = mContactDirectory.getLoggedInExtension().getChatUserKey().equals(chatUserKey);
        	if(isCurrentEditSession){
        		if(groupIsRemoved){
        			mChatResources.switchToChat(null, ChatResources.Cause.OTHER);
        		}else{
					hideErrorMessage();
					deselect(chatUserKey);
        		}
        	}
        }

        @Override
        public void onFailedToRemoveMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
        	boolean isCurrentEditSession = mChatSessionKey != null && 
					((ChatSessionEntityKey) (Object) chatSession.getKey()).equals(mChatSessionKey);
        	// A failed removal of the logged-in user comes from a remove-group request, so the
        	// group-specific message is shown instead of the member one.
        	boolean groupIsRemoved = mContactDirectory.getLoggedInExtension().getChatUserKey().equals(chatUserKey);
        	if(isCurrentEditSession){
        		if(groupIsRemoved){
					showErrorMessage(I18nString.Failed_to_remove_group.toString());
        		}else{
					showErrorMessage(I18nString.Failed_to_remove_member.toString());
        		}
        	}
        }

        @Override
        public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
        	boolean isCurrentEditSession = mChatSessionKey != null && 
					((ChatSessionEntityKey) (Object) chatSession.getKey()).equals(mChatSessionKey);
        	if(isCurrentEditSession){
				hideErrorMessage();
        	}
        }

        @Override
        public void onFailedToChangeGroupName(final ChatSessionDTO chatSession) {
        	boolean isCurrentEditSession = mChatSessionKey != null && 
					((ChatSessionEntityKey) (Object) chatSession.getKey()).equals(mChatSessionKey);
        	if(isCurrentEditSession){
				// Puts the label back to the session's stored description, replacing the preview
				// text that the rename field's modify listener wrote into it.
				UI.asyncExec(new UI.UIRunnable() {
				    @Override
				    public void run() {
						mCurrentGroupName.setText(chatSession.getDescription());
						showErrorMessage(I18nString.Failed_to_change_group_name.toString());
				    }
				});
        	}
        }
	};
	
	/**
	 * Only switchToEditSession is handled; the other switch events need no action in this panel.
	 */
	private ChatResources.ChatGUISwitch mChatGUISwitch = new ChatResources.ChatGUISwitch() {
		
		@Override
		public void switchToEmailChat(String otherUri, String subject) {
			
		}
	
		@Override
		public void switchToEditSession(final ChatSessionDTO chatSession) {
            // Runs on the UI thread because defaultSetting disposes and toggles widgets directly.
            // select(List) comes second so the new member rows are built after the old ones are
            // gone.
            UI.asyncExec(new UI.UIRunnable() {
                @Override
                public void run() {
					defaultSetting(chatSession);
                    select(chatSession.getMembers());
                }
            });
		}
		
		@Override
		public void switchToChat(ChatSessionDTO chatSession,
				ChatResources.Cause switchCause, String extraInfo) {
		}
	};
	
	/**
	 * Listeners must exist before createContent, because the widgets attach them while being
	 * built. The font must also exist before the group-name label uses bigBold.
	 */
	public EditConversationComposite(Composite parent, int style, Application application){
		super(parent, style);
		mApplication = application;
        mChatResources = mApplication.getComponent(ChatResources.class);
        mContactDirectory = mApplication.getComponent(ContactDirectory2.class);
        createFonts();
        createListeners();
        createContent();
        
        mApplication.getEventBus().subscribe(ChatResources.ChatResourcesCallback.class, mChatResourcesCallback);
        mApplication.getEventBus().subscribe(ChatResources.ChatGUISwitch.class, mChatGUISwitch);

		// Unsubscribing on dispose keeps bus events from reaching disposed widgets.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				mApplication.getEventBus().unsubscribe(ChatResources.ChatResourcesCallback.class, mChatResourcesCallback);
				mApplication.getEventBus().unsubscribe(ChatResources.ChatGUISwitch.class, mChatGUISwitch);
				grey.dispose();
				lightGrey.dispose();
				darkGrey.dispose();
				black.dispose();
				pink.dispose();
				white.dispose();
				bigBold.dispose();
			}
		});
	}
	
	private void createListeners(){
		// In a chat room, the chosen user is invited on the server and appears in the list only
		// when onAddedMember arrives. In other conversations the user is added to the list
		// straight away.
		mAddMemberListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Each dropdown item carries its ChatUserEntityKey as data, set in loadContacts.
				ChatUserEntityKey selectedMember = (ChatUserEntityKey) mDropdown.getSelection().getData();
				if(mIsChatRoom){
					mChatResources.invite(mChatSessionKey, true, selectedMember);
				}else{  
					select(selectedMember);
				}
				UI.asyncExec(new UI.UIRunnable() {
					@Override
					public void run() {
						scrollToBottom();
					}
				});
			}
		};
		
		mCreateGroupListener= new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Members are read from the row widgets' data; select and deselect keep the rows
				// and selectedMembers in step.
				List<ChatUserEntityKey> chatUserKeys = new ArrayList<ChatUserEntityKey>();
				for(Control memberComposite : mMemberList.getChildren()){
					chatUserKeys.add((ChatUserEntityKey)memberComposite.getData());
				}
				// A null result from Utils.trimToNull counts as no name entered.
				String name = Utils.trimToNull(mName.getText());
				if(name != null && !chatUserKeys.isEmpty()){
					mChatResources.createGroupSession(chatUserKeys, name);
				}else{
					// Both problems can be reported at once. For example, an empty name with no
					// members produces both messages on separate lines.
					StringBuilder errorMessage = new StringBuilder();
					if(name == null){
						errorMessage.append(I18nString.Add_group_name.toString() + "\n");
					}
					if(chatUserKeys.isEmpty()){
						errorMessage.append(I18nString.Add_members.toString());
					}
					showErrorMessage(errorMessage.toString());
				}
			}
		};
		
		mSwitchListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				// A chat room returns to its own session. Other conversations open a chat with
				// whoever is currently in selectedMembers.
				if(mIsChatRoom){
					mChatResources.switchToChat(mChatResources.getChatSession(mChatSessionKey), ChatResources.Cause.OTHER);
				}else{
					mChatResources.switchToChatWithMembers(selectedMembers, ChatResources.Cause.OTHER);
				}
			}
		};
		
		// Makes the rename field take space and show. defaultSetting sets exclude back to true on
		// every setup.
		mShowNameEditorListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				((GridData)mNewName.getLayoutData()).exclude = false;
				mNewName.setVisible(true);
				EditConversationComposite.this.layout();
			}
		};
		
		mRemoveGroupListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				// The group is removed only when OK is pressed. The result arrives later through
				// onRemovedMember or onFailedToRemoveMember, with the logged-in user's key.
				CustomMessageBox msgBox = new CustomMessageBox(getShell());
				CustomMessageBox.CustomMessageBoxButton okButton = new CustomMessageBox.CustomMessageBoxButton(I18nString.OK.toString(), 
						new Runnable(){
							@Override
							public void run() {
								mChatResources.removeGroup(mChatSessionKey);
							}}
						);
				CustomMessageBox.CustomMessageBoxButton cancelButton = new CustomMessageBox.CustomMessageBoxButton(I18nString.Cancel.toString());
				List<CustomMessageBox.CustomMessageBoxButton> buttons = new ArrayList<CustomMessageBox.CustomMessageBoxButton>();
				buttons.add(okButton);
				buttons.add(cancelButton);
				msgBox.setButtons(buttons);
				msgBox.setTitle(I18nString.Remove_group.toString());
				msgBox.setMessage(I18nString.Remove_group_explanation.toString() + "\n\n" + 
								  	I18nString.Would_you_like_to_continue.toString() + "?");
				msgBox.open();
			}
		};
		
		// Attached to the rename field's focus-out event, so leaving the field is what saves the
		// name.
		mSaveListener= new Listener() {
			@Override
			public void handleEvent(Event event) {
				saveAndSetup();
			}
		};
	}

	/**
	 * Uses the content's full height as the vertical origin to bring the last rows into view. The
	 * disposed check guards calls made after the panel is gone.
	 */
	private void scrollToBottom() {
	    if (!isDisposed()) {
	        Point size = mScrolledList.getContent().getSize();
	        mScrolledList.setOrigin(0, size.y);
	    }
	} 

	/**
	 * Only chat rooms are renamed. A null trimmed name, or one equal to the stored description,
	 * sends nothing. Success or failure comes back through the name-change callbacks.
	 */
	private void saveAndSetup() {
		if(mIsChatRoom){
			String newName = Utils.trimToNull(mNewName.getText());
			ChatSessionDTO chatSession = mChatResources.getChatSession(mChatSessionKey);
			if(newName != null && !newName.equals(chatSession.getDescription())){
				mChatResources.updateChatGroupName(chatSession, newName);
			}
		}
	}

	/**
	 * Posted to the UI thread so callbacks from any thread can call it. Clearing exclude makes the
	 * error panel take a grid row again before the relayout.
	 */
	private void showErrorMessage(final String msg){
		UI.asyncExec(new UI.UIRunnable(){
			@Override
			public void run() {
				mErrorMessage.setText(msg);
				mErrorMessage.setVisible(true);
				GridData errorCompositeData = ((GridData)mErrorComposite.getLayoutData());
				errorCompositeData.exclude = false;
				mErrorComposite.setVisible(true);
				EditConversationComposite.this.layout();
			}
		});
		
	}

	/**
	 * Excluding the panel as well as hiding it collapses its row, so the layout closes the gap.
	 */
	private void hideErrorMessage(){
		UI.asyncExec(new UI.UIRunnable(){
			@Override
			public void run() {
				GridData errorCompositeData = ((GridData)mErrorComposite.getLayoutData());
				errorCompositeData.exclude = true;
				mErrorComposite.setVisible(false);
				EditConversationComposite.this.layout();
			}
		});
	}
	
	/**
	 * A 16-point bold font used for the current group-name label.
	 */
	private void createFonts() {
		FontData boldFontData = new FontData();
		boldFontData.setStyle(SWT.BOLD);
		boldFontData.setHeight(16);
		bigBold = new Font(Display.getCurrent(), boldFontData);
	}
	
	/**
	 * Sections are created in grid order: the name row spanning both columns, then the member
	 * section and the right-hand Back button sharing a row, then the separator, the create-group
	 * form and the error panel.
	 */
	private void createContent(){
		GridLayout layout = new GridLayout(2,false);
		setLayout(layout);
		
		GridData layoutData = new GridData(SWT.FILL, 
				   				 SWT.FILL, 
				   				 true, true, 1, 1);
		setLayoutData(layoutData);
		
		createNewNameSection();
		
		createSelectMemberSection();
		
		createToChatButton();
		
		mSeparator =new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData separatorData = new GridData(GridData.FILL_HORIZONTAL);
		separatorData.horizontalSpan = 2;
		mSeparator.setLayoutData(separatorData);
		
		createGroupSection();
		
		createErrorComposite();
		
		layout();
	}

	/**
	 * Starts excluded and hidden; showErrorMessage is the only place that reveals it.
	 */
	private void createErrorComposite() {
		mErrorComposite = new Composite(this, SWT.NONE);
		GridData errorCompositeData = new GridData(SWT.FILL, SWT.FILL, true, false);
		errorCompositeData.horizontalSpan = 2;
		errorCompositeData.exclude = true;
		mErrorComposite.setVisible(false);
		mErrorComposite.setLayoutData(errorCompositeData);
		mErrorComposite.setLayout(new GridLayout());
		
		mErrorMessage = new Label(mErrorComposite, SWT.NONE);
		GridData errorMessageData = new GridData(SWT.FILL, SWT.FILL, true, false);
		mErrorMessage.setLayoutData(errorMessageData);
		mErrorMessage.setBackground(pink);
	}

	/**
	 * A four-column row holding the group-name label, Edit name, Remove group and Back. The rename
	 * field spans all four columns on the next row.
	 */
	private void createNewNameSection() {
		mNewNameComposite = new Composite(this, SWT.NONE);
		GridData newNameCompositeData = new GridData(SWT.FILL, SWT.FILL, true, false);
		newNameCompositeData.horizontalSpan = 2;
		mNewNameComposite.setLayoutData(newNameCompositeData);
		
		mNewNameComposite.setLayout(new GridLayout(4,false));
		
		mCurrentGroupName = new Label(mNewNameComposite, SWT.NONE);
		mCurrentGroupName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		mCurrentGroupName.setFont(bigBold);
		
		Button changeNameButton = new Button(mNewNameComposite, SWT.PUSH);
		changeNameButton.setText(I18nString.Edit_name.toString());
		GridData changeNameData = new GridData(SWT.FILL, SWT.FILL, false, false);
		changeNameButton.setLayoutData(changeNameData);
		changeNameButton.addListener(SWT.Selection, mShowNameEditorListener);
		
		Button removeGroupButton = new Button(mNewNameComposite, SWT.PUSH);
		removeGroupButton.setText(I18nString.Remove_group.toString());
		GridData removeRoomData = new GridData(SWT.DEFAULT, SWT.FILL, true, false);
		removeGroupButton.setLayoutData(removeRoomData);
		removeGroupButton.addListener(SWT.Selection, mRemoveGroupListener);
		
		Button toChatButton = new Button(mNewNameComposite, SWT.PUSH);
		toChatButton.setText(I18nString.Back.toString());
		GridData chatButtonData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		toChatButton.setLayoutData(chatButtonData);	
		toChatButton.addListener(SWT.Selection, mSwitchListener);
		
		mNewName = new Text(mNewNameComposite, SWT.BORDER);
		GridData newNameData = new GridData();
		newNameData.horizontalSpan = 4;
		newNameData.widthHint = 300;
		newNameData.heightHint = 20;
		mNewName.setLayoutData(newNameData);
		mNewName.setMessage(newNamePlaceholder);
		mNewName.setTextLimit(MAX_GROUP_NAME_LENGTH);
		// Mirrors the typed text into the name label as a live preview, and clearing the field
		// restores the stored description. Nothing is sent from here.
		mNewName.addModifyListener(new ModifyListener() {
		    @Override
		    public void modifyText(ModifyEvent modifyEvent) {
				String newName = Utils.trimToNull(mNewName.getText());
				if(newName != null){
					mCurrentGroupName.setText(mNewName.getText());
					mNewNameComposite.layout();
				}else if(newName == null){
					mCurrentGroupName.setText(mChatResources.getChatSession(mChatSessionKey).getDescription());
					mNewNameComposite.layout();
				}
		    }
		  });
		
		// Losing focus triggers saveAndSetup, which sends the rename when the text differs from
		// the stored name.
		mNewName.addListener(SWT.FocusOut, mSaveListener);
	}

	/**
	 * Left grid cell with the member list above the add-member dropdown.
	 */
	private void createSelectMemberSection() {
		mMemberComposite = new Composite(this, SWT.NONE);
		mMemberComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,true));
		mMemberComposite.setLayout(new GridLayout());
		createMemberList();
		createInviteComposite();
	}

	/**
	 * Right-hand Back button next to the member section. defaultSetting shows it only for
	 * conversations that are not chat rooms.
	 */
	private void createToChatButton() {
		mChatButton = new Button(this, SWT.PUSH);
		mChatButton.setText(I18nString.Back.toString());
		GridData chatButtonData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		mChatButton.setLayoutData(chatButtonData);	
		mChatButton.addListener(SWT.Selection, mSwitchListener);
	}

	/**
	 * Create-group form, shown only for conversations that are not chat rooms. Its button collects
	 * the members from the current rows.
	 */
	private void createGroupSection() {		
		mCreateGroupComposite = new Composite(this, SWT.NONE);
		GridData createGroupCompositeData = new GridData(SWT.FILL, SWT.FILL, true, false);
		createGroupCompositeData.horizontalSpan = 2;
		mCreateGroupComposite.setLayoutData(createGroupCompositeData);
		mCreateGroupComposite.setLayout(new GridLayout(2,false));
		
		Label createGroupLabel = new Label(mCreateGroupComposite, SWT.NONE);
		GridData createGroupLabelData = new GridData();
		createGroupLabelData.horizontalSpan = 2;
		createGroupLabel.setLayoutData(createGroupLabelData);
		createGroupLabel.setText(I18nString.Create_group.toString());
		
		mName = new Text(mCreateGroupComposite, SWT.SINGLE | SWT.BORDER);
		GridData nameData = new GridData();
		nameData.widthHint = 300;
		nameData.heightHint = 20;
		nameData.horizontalSpan = 2;
		mName.setLayoutData(nameData);
		mName.setMessage(namePlaceholder);
		mName.setTextLimit(MAX_GROUP_NAME_LENGTH);
		
		Label createGroupExplanation = new Label(mCreateGroupComposite , SWT.WRAP);
		GridData createGroupExplanationData = new GridData(SWT.FILL, -1, true, false);
		createGroupExplanation.setLayoutData(createGroupExplanationData);
		createGroupExplanation.setForeground(darkGrey);
		createGroupExplanation.setText(I18nString.Create_group_explanation.toString());
		
		mCreateGroupButton = new Button(mCreateGroupComposite, SWT.PUSH);
		mCreateGroupButton.setText(I18nString.Create_group.toString());
		GridData createGroupButtonData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		mCreateGroupButton.setLayoutData(createGroupButtonData);
		mCreateGroupButton.addListener(SWT.Selection, mCreateGroupListener);
	}
	
	/**
	 * Builds the Members label, the scrollable white list and the New member label. mMemberList is
	 * the ScrolledComposite content, so its size is set by hand after rows change, as select and
	 * deselect do.
	 */
	private void createMemberList(){
		Label members = new Label(mMemberComposite, SWT.NONE);
		members.setText(I18nString.Members.toString());
		members.setLayoutData(new GridData());
		
		mScrolledList = new ScrolledComposite(mMemberComposite, SWT.V_SCROLL);
		GridData scrollData = new GridData(SWT.FILL,SWT.FILL,false,true);
		scrollData.widthHint = 300;
		mScrolledList.setLayoutData(scrollData);
		mScrolledList.setBackground(white);
		
		Label addMember = new Label(mMemberComposite, SWT.NONE);
		addMember.setText(I18nString.New_member.toString());
		addMember.setLayoutData(new GridData());
		
		mMemberList = new Composite(mScrolledList, SWT.NONE);
		mMemberList.setBackground(white);
		mMemberList.setLayout(new GridLayout());
		mScrolledList.setContent(mMemberList);
	}
	
	/**
	 * The dropdown's selection event adds the chosen contact through mAddMemberListener.
	 */
	private void createInviteComposite(){
		mDropdown = new SearchableDropdown(mMemberComposite, SWT.NONE, I18nString.Search_colleague.toString() + "...");
		GridData dropdownData = new GridData();
		mDropdown.setLayoutData(dropdownData);
		mDropdown.setWidth(300);
		
		mDropdown.addListener(SWT.Selection, mAddMemberListener);
	}
	
	/**
	 * Builds one dropdown item per contact that has a chat user key and a display name. Each item
	 * is keyed by the key's integer id so hideItem and unhideItem can find it. UI.syncExec makes
	 * the loop wait for each item. Returns true whenever the directory returned contacts, even if
	 * none became items.
	 */
	private boolean loadContacts(){
		List<ExtensionDTO> contacts = mContactDirectory.getContacts();
		for(final ExtensionDTO extension : contacts){
			if(extension.getChatUserKey() != null)
			UI.syncExec(new UI.UIRunnable() {
	            @Override
	            public void run() {
	        		final String displayName = ContactDirectory2.getDisplayName(extension, true);
	        		if(displayName != null){
		    			SearchableComposite item = mDropdown.createItem((Integer) extension.getChatUserKey().getId());
		        		item.setLayout(new GridLayout());
		        		Label name = new Label(item, SWT.NONE);
		        		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		        		name.setLayoutData(data);
		        		name.setText(displayName);
		        		name.setBackground(white);
		        		
		        		ContactDTO contact = extension.getContact();
		        		// First name, last name, both numbers and the email address all become
		        		// search terms for the dropdown filter.
		        		item.addSearchTerm(contact.getFirstName());
		        		item.addSearchTerm(contact.getLastName());
		        		item.addSearchTerm(contact.getMobileNumber());
		        		item.addSearchTerm(contact.getFixedNumber());
		        		item.addSearchTerm(contact.getEmail());
		        		
		        		item.setData(extension.getChatUserKey());
		        		item.makeClickable();
		        		item.setDisplayString(name.getText());
	        		}
	            }
	        });
		}
		return !contacts.isEmpty();
	}
	
	/**
	 * Resets all per-session state before a session is shown: clears selectedMembers, makes every
	 * dropdown item visible, hides errors and disposes the old rows. It disposes widgets directly,
	 * so it must run on the UI thread.
	 */
	public void defaultSetting(ChatSessionDTO chatSession){
		selectedMembers.clear();
		if(!contactsLoaded){
			contactsLoaded = loadContacts();
		}
		mDropdown.unhideAll();
		hideErrorMessage();
		for(Control child : mMemberList.getChildren()){
			child.dispose();
		}
		
		if(mNewName.getText().length() > 0){
			mNewName.setText("");
		}
		mChatSessionKey = (ChatSessionEntityKey) (Object) chatSession.getKey();
		// A null chat-room flag counts as not a room.
		mIsChatRoom = chatSession.getIsChatRoom() != null  && chatSession.getIsChatRoom();
		((GridData)mNewName.getLayoutData()).exclude = true;
		mNewName.setVisible(false);
		
		// A chat room shows the name row and hides the separator, the create-group form and the
		// right-hand Back button. Other conversations get the reverse.
		if(mIsChatRoom){
			mSeparator.setVisible(false);
			((GridData)mNewNameComposite.getLayoutData()).exclude = false;
			mNewNameComposite.setVisible(true);
			((GridData)mCreateGroupComposite.getLayoutData()).exclude = true;
			mCreateGroupComposite.setVisible(false);
			mCurrentGroupName.setText(chatSession.getDescription());
			mChatButton.setVisible(false);
		}else{
			mSeparator.setVisible(true);
			((GridData)mNewNameComposite.getLayoutData()).exclude = true;
			mNewNameComposite.setVisible(false);
			((GridData)mCreateGroupComposite.getLayoutData()).exclude = false;
			mCreateGroupComposite.setVisible(true);
			mChatButton.setVisible(true);
		}
	}
	
	/**
	 * Replaces the list with the session's members. Null keys are skipped, and the logged-in user
	 * is left out by comparing integer ids. The new rows appear later, because select posts them
	 * to the UI thread.
	 */
	public void select(List<ChatUserDTO> members){
		for(Control child : mMemberList.getChildren()){
			child.dispose();
		}
		for(ChatUserDTO member : members){
			if(member.getKey() != null){
				int chatUserKeyId = (Integer) ((ChatUserEntityKey) member.getKey()).getId();
				// Don't include logged-in user
				if(((Integer)mContactDirectory.getLoggedInExtension().getChatUserKey().getId()).intValue() != chatUserKeyId){
					select((ChatUserEntityKey) member.getKey());
				}
			}
		}
		
	}
	
	/**
	 * Returns at once whether the key maps to a known contact. The row, the dropdown hiding and
	 * the selectedMembers update happen later on the UI thread. An unknown key adds nothing and
	 * returns false.
	 */
	private boolean select(final ChatUserEntityKey memberKey){
		final ExtensionDTO selectedContact = mContactDirectory.getContactExtensionFromChatUserKey(memberKey);
		if(selectedContact != null){
			UI.asyncExec(new UI.UIRunnable() {
				@Override
				public void run() {
					MemberComposite memberItem = new MemberComposite(mMemberList, SWT.NONE, 
							ContactDirectory2.getDisplayName(selectedContact,true), memberKey);
					memberItem.setLayoutData(new GridData());
					memberItem.setData(memberKey);
					// The list is ScrolledComposite content, so it is resized to its preferred
					// size before the relayout, or a new row could fall outside the scroll area.
					mMemberList.setSize(mMemberList.computeSize(-1, -1));
					// Hiding the member in the dropdown keeps the same user from being picked
					// twice.
					mDropdown.hideItem((Integer) memberKey.getId());
					mMemberList.layout();
					selectedMembers.add(memberKey);
				}
			});
		}
		return selectedContact != null;
	}
	
	/**
	 * Finds the row whose data equals the key. If there is no such row nothing changes; otherwise
	 * the row is disposed, the user returns to the dropdown and the list is resized.
	 */
	private void deselect(final ChatUserEntityKey memberKey){
		UI.asyncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				MemberComposite deselected = null;
				for(Control child : mMemberList.getChildren()){
					if(child.getData().equals(memberKey)){
						deselected= (MemberComposite)child;
						break;
					}
				}
				if(deselected != null){
					selectedMembers.remove(memberKey);
					mDropdown.unhideItem((Integer) memberKey.getId());
					deselected.dispose();
			        	// Outside chat rooms, the last remaining row cannot be removed with its X.
			        	// For example, going from two rows to one disables the remaining row's X.
			        	if(!mIsChatRoom && mMemberList.getChildren().length == 1){
			        		((MemberComposite)mMemberList.getChildren()[0]).setRemoveEnabled(false);
			        	}
					mMemberList.setSize(mMemberList.computeSize(-1, -1));
					mMemberList.layout();
				}
			}
		});
	}
	
	/**
	 * One member row, made of an X label and the display name. The X reacts to the mouse only
	 * while removeEnabled is true.
	 */
	class MemberComposite extends Composite{
		private Label name;
		private Label remove;

		private ChatUserEntityKey chatUserKey;
		
		private String displayName;
		
		private boolean removeEnabled = true;
		
		public MemberComposite(Composite parent, int style, String displayName, ChatUserEntityKey chatUserKey) {
			super(parent, style);
			setLayout(new GridLayout(2,false));
			setBackground(white);
			this.chatUserKey = chatUserKey;
			this.displayName = displayName;
			createMemberContent();
		}
		
		public void createMemberContent(){
			remove = new Label(this, SWT.CENTER);
			GridData removeData = new GridData();
			removeData.heightHint = 20;
			removeData.widthHint = 20;
			remove.setLayoutData(removeData);
			remove.setText("X");
			remove.setBackground(lightGrey);
			remove.setForeground(darkGrey);
			remove.addListener(SWT.MouseEnter, new Listener(){
	        	@Override
				public void handleEvent(Event event) {
					if(removeEnabled){
						remove.setBackground(grey);
					}
		        }
			});
			remove.addListener(SWT.MouseExit, new Listener(){
	        	@Override
				public void handleEvent(Event event) {
					if(removeEnabled){
						remove.setBackground(lightGrey);
					}
		        }
			});
			remove.addListener(SWT.MouseDown, new Listener() {
				
			     @Override
			     public void handleEvent(Event event) {
			    		// Rows outside chat rooms are removed locally. Chat-room rows ask the
			    		// server to uninvite and wait for onRemovedMember.
			    		if(removeEnabled){
				    		if(!mIsChatRoom){  
				    			deselect(chatUserKey);
				    		}else{
				    			mChatResources.uninvite(mChatSessionKey, chatUserKey);
				    		}
			    		}
			     }
			});
			// The counts include this row, which is already a child of mMemberList while its
			// content is built. A count of 2 re-enables the first row; a count of 1 disables this
			// one.
			if(!mIsChatRoom){
				// A second member was added, so the first one may be removed again.
	        	if(mMemberList.getChildren().length == 2){
	        		((MemberComposite)mMemberList.getChildren()[0]).setRemoveEnabled(true);
	        	// This is the only member, so removal is disabled.
	        	}else if(mMemberList.getChildren().length == 1){
	        		setRemoveEnabled(false);
	        	}
			}
			
			name = new Label(this, SWT.NONE);
			name.setText(displayName);
			name.setLayoutData(new GridData());
			name.setBackground(white);
		}
		
		/**
		 * Only changes the X's text color; the mouse handlers check removeEnabled themselves.
		 */
		private void setRemoveEnabled(boolean enabled){
			this.removeEnabled = enabled;
			if(!enabled){
				remove.setForeground(grey);
			}else{
				remove.setForeground(darkGrey);
			}
		}
	}

}
