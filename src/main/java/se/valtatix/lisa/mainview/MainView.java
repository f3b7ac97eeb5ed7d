/*
 * Builds and runs the operator's main window, and turns search input and Enter presses into calls
 * and transfers. buildWindow lays out the shell in a fixed order: the hidden update bar, then the
 * next-caller and queue panel, the call pane, the search field with contact table, tab folder and
 * chat button, and finally key handling and the menu. The constructor only subscribes to event-bus
 * messages; their handlers touch widgets that buildWindow creates. Typing in the search field
 * filters the contact table model and selects its first row. enterPressed then picks between an
 * attended transfer, a deferred transfer or a call delayed by one second, using the shared
 * mCallScheduled and mTransferOnCompletion flags. Widget changes go through UI.asyncExec, and call
 * work runs on the ExecutorWrapper.
 */
package se.valtatix.lisa.mainview;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.ApplicationEvents;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.contacttable.ContactsTable;
import se.valtatix.lisa.debug.DebugKeyhandler;
import se.valtatix.lisa.gui.LisaContactTabFolder;
import se.valtatix.lisa.gui.OpeningHoursMenu;
import se.valtatix.lisa.gui.keyboard.KeyMap;
import se.valtatix.lisa.gui.queues.QueueView;
import se.valtatix.lisa.viewablecontact.ViewableContactAggregate;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.lisa.viewablecontact.ViewableContactExtension;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.UIWatchdog;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.SimpleSashForm;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.UpdateControl;
import se.valtatix.tdp.gui.contact.ContactCompositeListener;
import se.valtatix.tdp.gui.contact.ContactTabFolder;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.Bridger;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;

/**
 * Application component for the main window; releasing it disposes the window's shell, and it
 * reports resources until that shell is disposed.
 */
public class MainView implements Application.ApplicationComponent
{
  private static final Logger LOG = LoggerFactory.getLogger( MainView.class );

  /**
   * Key under which widget data holds a test identifier; buildLowerGroup tags the search field
   * with SEARCHBOX_ID under KEY.
   */
  public static class SWTBOT
  {
    public static final String KEY      = "org.eclipse.swtbot.widget.key";
    public static final String SEARCHBOX_ID   = "mainview-searchox";
    private SWTBOT() {
      //hide
    }
  }
  
  
  /**
   * Only wires event-bus subscriptions; no widgets exist yet, so every handler here reaches
   * widgets through fields that buildWindow fills in.
   */
  public MainView(Lisa application, ActionBinding actions)
  {
    mApplication = application;
    mActionBinding = actions;
    mApplication.getEventBus().subscribe(ApplicationListener.SyncStopListener.class, mSyncStopListener);
    mApplication.getEventBus().subscribe(ApplicationEvents.OnHighlightContact.class, mOnHighlightContact );
    // bridgeFailed is raised through the bus proxy by attendedTransfer's callback on an executor
    // thread, so the message box is opened via UI.asyncExec.
    mApplication.getEventBus().subscribe(AlertListener.class, mAlertListener = new AlertListener()
    {
      @Override
      public void bridgeFailed() {
       UI.asyncExec(
            new UIRunnable()
            {
              @Override
              public void run()
              {
                CustomMessageBox box = new CustomMessageBox( mMainViewShell.getShell() );
                box.setTitle( I18nString.An_error_occured.toString() );
                box.setMessage( I18nString.Call_Transfer_Failed.toString() );
                box.open();
              }
            });
      }
    } );
  }

  public Shell getShell()
  {
    return mMainViewShell.getShell();
  }

  /**
   * Splits the upper-left sash pane into a next-caller panel held at its preferred height and a
   * queue view that takes the remaining space.
   */
  void buildUpperLeftGroup()
  {
    final SimpleSashForm  sashForm           = mMainViewShell.getNorthSash();
    Composite             upperLeftGroup     = sashForm.getFirstComposite();

    upperLeftGroup.setLayout( new GridLayout( 1,true ) );

    mNextCallerComposite = new NextCallerComposite( mApplication, mApplication.getComponent( ViewableContactDirectory.class ), upperLeftGroup );
    mApplication.registerComponent( mNextCallerComposite );

    // computeSize(-1, -1) asks SWT for the preferred size; the sash's first pane is then kept 10
    // px wider than that, e.g. a preferred width of 240 gives a 250 px minimum.
    final Point nextCallerSize = mNextCallerComposite.computeSize( -1, -1 );

    sashForm.setFirstMiniumSize( nextCallerSize.x + 10 );

    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment       = GridData.FILL;
    gd.verticalAlignment         = GridData.FILL;
    // Pinning heightHint and minimumHeight at the preferred height, without grabbing vertical
    // space, leaves all spare height to the queue view below.
    gd.heightHint                = nextCallerSize.y;
    gd.minimumHeight             = nextCallerSize.y;
    gd.minimumWidth              = nextCallerSize.x;

    mNextCallerComposite.setLayoutData( gd );
    mQueueView = new QueueView( upperLeftGroup, SWT.NONE, mApplication );
    GridData gd1 = new GridData();
    gd1.grabExcessHorizontalSpace = true;
    gd1.grabExcessVerticalSpace = true;
    gd1.horizontalAlignment       = GridData.FILL;
    gd1.verticalAlignment         = GridData.FILL;
    mQueueView.setLayoutData( gd1 );
}


  /**
   * Creates the notice at most once; the dispose listener clears mNotice, so a later call after
   * the notice is closed builds a fresh one.
   */
  void showUpgradeNotice()
  {
    if( mNotice == null )
    {
      Shell shell = mMainViewShell.getShell();

      mNotice = new UpdateNotice( shell, SWT.BORDER );

      GridData gd = new GridData( GridData.FILL, GridData.FILL, false, false );
      mNotice.setLayoutData( gd );

      // Moves the notice to the front of the shell's child order so the grid layout places it at
      // the top, then relayouts to make room for it.
      mNotice.moveAbove( shell.getChildren()[0] );
      mNotice.getShell().layout();

      mNotice.addDisposeListener( new DisposeListener()
      {

        @Override
        public void widgetDisposed( DisposeEvent de )
        {
          mNotice = null;          
        }
      });
    }
  }


  /**
   * Fills the lower area: an optional company list on the west, the search row and contact table
   * in the centre, and the contact tab folder on the east.
   */
  void buildLowerGroup(MainViewShell mainViewShell)
  {
    final boolean multiTenantMode = mApplication.getRuntimeConfig().multiTenantMode.get();
    final Composite middle = mainViewShell.getSouthCenter();
    final Composite east   = mainViewShell.getSouthEast();

    // The company list exists only in multi-tenant mode; otherwise mCompanyListComposite stays
    // null, and onHighlightContact reaches it only under the same flag.
    if(multiTenantMode)
    {
      final SimpleSashForm southWest = mainViewShell.getSouthWestSashForm();
      Composite left   = southWest.getFirstComposite();
     
      left.setLayout( new GridLayout( 1, true ) );
      mCompanyListComposite = new CompanyListComposite(left, SWT.NONE, mApplication, 
          mApplication.getComponent(ViewableContactDirectory.class),
          mApplication.getComponent(LisaExtensionTracker.class));
      
      GridData gd = new GridData();
      gd.grabExcessHorizontalSpace = true;
      gd.grabExcessVerticalSpace   = true;
      gd.horizontalAlignment       = GridData.FILL;
      gd.verticalAlignment         = GridData.FILL;
      
      final Point size = mCompanyListComposite.computeSize( -1, -1 );
      gd.minimumWidth = size.x;
      // As in the upper group, the sash minimum is the list's preferred width plus a 10 px margin.
      southWest.setFirstMiniumSize( size.x +10 );
      mCompanyListComposite.setLayoutData( gd );
    }

    // Three columns: the search field, the dial hint and the chat button; the contact table below
    // spans all three.
    middle.setLayout( new GridLayout( 3, false ) );

    mSearchBar = new Text( middle, SWT.SEARCH | SWT.ICON_CANCEL );
    mSearchBar.setData( SWTBOT.KEY, SWTBOT.SEARCHBOX_ID );
    mSearchBar.setMessage( SEARCH_STRING );

    GridData gd = new GridData();

    gd.widthHint = 200;
    gd.minimumWidth = 200;
    mSearchBar.setLayoutData( gd );
    mSearchBar.addModifyListener( mSearchModifyListener );

    mSearchBar.setToolTipText( I18nString.Search_For_Contacts.toString() );
    UIHelper.setAccessibilityDescription( mSearchBar, I18nString.Contact_Search_Field );

    // A read-only Text used as a hint that Enter will dial; it starts hidden and is shown by the
    // search modify listener or updateDialHintShown.
    mDialEnterLabel = new Text(middle, SWT.READ_ONLY);
    mDialEnterLabel.setText(I18nString.Call_Enter.toString());
    mDialEnterLabel.setEditable( false );
    mDialEnterLabel.pack();
    mDialEnterLabel.setVisible(false);
    mDialEnterLabel.setBackground( middle.getBackground() );

    mChatLabel = new Label(middle, SWT.NONE);
    GridData chatLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
    mChatLabel.setLayoutData(chatLabelData);
    // Starts with the zero-unread icon; setChatImage replaces it with the current unread count
    // once chat events or mouse moves arrive.
    mChatLabel.setImage(ResourceHolder.ChatHistoryTabIcons.getUnselected(0));
    mChatLabel.addListener(SWT.MouseEnter, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        // Hover, exit and press each choose a different icon variant; all of them show the current
        // unread count.
        setChatImage(MOUSE_INSIDE);
      }
    });
    mChatLabel.addListener(SWT.MouseExit, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        setChatImage(MOUSE_OUTSIDE);
      }
    });

    mChatLabel.addListener(SWT.MouseDown, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        setChatImage(MOUSE_DOWN);
        // Opens the chat view without a preselected session, marked as a manual switch, then
        // brings the conversation window to the front.
        getChatResources().switchToChat(null, ChatResources.Cause.MANUAL);
        mApplication.getComponent(ConversationShell2.class).getShell().setFocus();
      }
    });

    final EventBus eventBus = mApplication.getEventBus();

    // New messages, reads and history reloads can change the unread count, so each one redraws the
    // icon in its resting state.
    final ChatResources.ChatResourcesCallback.AbstractImpl chatResourceCallback = new ChatResources.ChatResourcesCallback.AbstractImpl()
    {
      @Override
      public void onNewMessageNotification(ChatSessionDTO chatSession, ChatMessageDTO message) {
        setChatImage(MOUSE_OUTSIDE);
      }
      @Override
      public void onMessageRead(ChatSessionDTO chatSession) {
        setChatImage(MOUSE_OUTSIDE);
      }

      @Override
      public void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions) {
        setChatImage(MOUSE_OUTSIDE);
      }
    };

    eventBus.subscribe(ChatResources.ChatResourcesCallback.class, chatResourceCallback);
    // Wraps the subscription in a component so that application release unsubscribes the callback;
    // the released flag makes hasApplicationResources report false from then on.
    mApplication.registerComponent(new Application.ApplicationComponent()
    {
      boolean released = false;
      @Override
      public void releaseApplicationResources()
      {
        eventBus.unsubscribe(ChatResources.ChatResourcesCallback.class, chatResourceCallback);
        released = true;
      }

      @Override
      public boolean hasApplicationResources() {
        return !released;
      }
    });

    final ChatResources.ChatResourceLoadCallback chatResourceLoadCallback =
        new ChatResources.ChatResourceLoadCallback()
        {
          @Override
          public void onLaterMessagesLoaded(ChatSessionDTO chatSession, List<ChatMessageDTO> messages) {
            setChatImage(MOUSE_OUTSIDE);
          }

          // Left empty, so loading older history never redraws the icon.
          @Override
          public void onOlderMessagesLoaded(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages) {
          }
        };

      eventBus.subscribe(ChatResources.ChatResourceLoadCallback.class, chatResourceLoadCallback);
      mApplication.registerComponent(new Application.ApplicationComponent()
      {
        private boolean released = false;

        @Override
        public void releaseApplicationResources()
        {
          eventBus.unsubscribe(ChatResources.ChatResourceLoadCallback.class, chatResourceLoadCallback);
          released = true;
        }

        @Override
        public boolean hasApplicationResources() {
          return !released;
        }
      });

    mContactsTable = new ContactsTable(middle, mApplication, mApplication.getComponent(ViewableContactDirectory.class), multiTenantMode);
    GridData contactTableGridData = new GridData( GridData.FILL, GridData.FILL, true, true );
    contactTableGridData.horizontalSpan = 3;

    mContactsTable.setLayoutData( contactTableGridData );

    east.setLayout( new FillLayout() );

    mContactTabFolder = new LisaContactTabFolder(east, SWT.BOTTOM , mApplication);
    // The tab folder follows table selection and shows the selected contact.
    mContactsTable.addListener(mContactTabFolder);

    final ContactCompositeListener contactCompositeListener = new ContactCompositeListener()
    {
      @Override
      public void onCall(final String number)
      {
        // Reads the shown contact on the calling thread before handing off, so placeCall uses the
        // contact on display when the call was requested.
        final ViewableContact shownContact = (ViewableContact) mApplication.getComponent(MainView.class).getContactTabFolder().getShownContact();

        mApplication.getComponent(ExecutorWrapper.class).execute(new Runnable()
        {
          @Override
          public void run() {
            mApplication.getComponent(LisaExtensionTracker.class).placeCall(shownContact, number, false, false);
          }
        });
      }

      @Override
      public void onEmail(String email)
      {
        final LinkedList<ViewableContact> contacts = new LinkedList<ViewableContact>();
        contacts.add( (ViewableContact) getContactTabFolder().getShownContact() );
        LisaUtil.sendEmail( mApplication, contacts);
      }

      // For colleagues, meaning extensions or aggregates, opens an internal chat with the chat
      // user found through the extension's A-number. Nothing happens for the user's own extension
      // or one without a chat user. Other contacts get an SMS chat to their mobile number with no
      // chat users.
      @Override
      public void onSMS(ContactAdapter contact, String value) {
        final ContactDirectory2 directory = mApplication.getComponent(ContactDirectory2.class);
        final ChatResources chatResources = mApplication.getComponent(ChatResources.class);

        final boolean isColleague = (contact instanceof ViewableContactExtension) || (contact instanceof ViewableContactAggregate);
        if( isColleague )
        {

          String number = null;
          final Extension extension = contact.getExtension();
          if( extension != null )
          {
            number = extension.getAnumber();
          }

          if(number != null)
          {
            final ExtensionDTO extensionDTO = directory.getExtensionDTOFromNumber(number);

            if(extensionDTO != null)
            {
              if(!directory.isSelf(extensionDTO.getKey()) && extensionDTO.getChatUserKey() != null)
              {
                final List<ChatUserEntityKey> chatUserKeys = new ArrayList<ChatUserEntityKey>();
                chatUserKeys.add(extensionDTO.getChatUserKey());
                chatResources.switchToChatWithMembers(chatUserKeys, ChatResources.Cause.MANUAL);
              }
            }
          }
        }
        else
        {
          final String mobileNumber = contact.getValueForColumn(Contact.CommonFields.MOBILE, null);

          if(mobileNumber != null)
          {
            final List<String> mobileNumbers = new ArrayList<String>();
            mobileNumbers.add(mobileNumber);
            chatResources.switchToChatWithMembers(new ArrayList<ChatUserEntityKey>(), mobileNumbers, ChatResources.Cause.MANUAL);
          }
        }
      }
    };
    mContactTabFolder.setListener( contactCompositeListener );
    // Keystrokes in the search field are also passed to the contact table's key listener.
    mSearchBar.addKeyListener( mContactsTable.getKeyListener() );
  }

  /**
   * Handles debug commands typed into the search field, prefixed with '!'.
   */
  private boolean handleBuiltinCommands()
  {
    boolean b = false;

    String text = mSearchBar.getText();
    if( text != null && text.startsWith( "!" ) )
    {
      LOG.info( "User issued command: '" + text + "'");
      if( "!memory".equals( text ))
      {
        Utils.logMemoryUsage();
      }
      else if( "!nativecrash".equals( text ) )
      {
        new Pointer( 0L ).write( 0L, new byte[]{6,6,6} , 0 , 1);
      }
      else if( "!uicrash".equals( text ) )
      {
        Object o = null;
        o.toString();
      }
      else if( "!crash".equals( text ) )
      {
        new Thread(){
          {
            setName( "application-crasher-thread" );
          }
          @Override
          public void run()
          {
            Object o = null;
            o.toString();
          }
        }.start();
      }
      else if( "!threads".equals( text ) )
      {
        UIWatchdog.dumpThreads();
      }
      mSearchBar.setText( "" );
      b = true;
    }

    return b;
  }

  /**
   * Looks up ChatResources on first use and caches it for later calls.
   */
  private ChatResources getChatResources(){
    if(mChatResources == null) {
      mChatResources = mApplication.getComponent(ChatResources.class);
    }

    return mChatResources;
  }

  /**
   * Reads the unread count on the calling thread, then sets the icon on the UI thread: pressed
   * variant for MOUSE_INSIDE, selected for MOUSE_DOWN, unselected for MOUSE_OUTSIDE. Any other
   * value leaves the icon unchanged.
   */
  private void setChatImage(final int mouseEvent)
  {
    final int nbrUnreadMessages = getChatResources().getTotalNumberOfUnreadMessages();
    UI.asyncExec( new UIRunnable(mChatLabel) {
      @Override
      public void run() {
        switch(mouseEvent)
        {
          case MOUSE_INSIDE:
            mChatLabel.setImage(ResourceHolder.ChatHistoryTabIcons.getPressed(nbrUnreadMessages));
            break;
          case MOUSE_DOWN:
            mChatLabel.setImage(ResourceHolder.ChatHistoryTabIcons.getSelected(nbrUnreadMessages));
            break;
          case MOUSE_OUTSIDE:
            mChatLabel.setImage(ResourceHolder.ChatHistoryTabIcons.getUnselected(nbrUnreadMessages));
            break;
        }
      }
    });
  }

  public void buildWindow( final Shell shell )
  {
    // Created before MainViewShell so it is the shell's first child; it stays hidden until an
    // update is ready.
    final UpdateControl updateControl = new UpdateControl(shell, SWT.NONE);
    updateControl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    UIHelper.setGridDataVisibility(updateControl, false);

    mApplication.getEventBus().subscribe(ApplicationUpdater.MSICallback.class, mUpdateCallback = new ApplicationUpdater.MSICallback()
    {
      @Override
      public void onUpdateProgress(ReleaseDTO releaseDTO, long bytes) {
        // no action
      }

      @Override
      public void onUpdateFailed(ReleaseDTO releaseDTO) {
        LOG.warn("UPDATE FAILED: " + releaseDTO);
      }

      @Override
      public void onUpdateStarted(ReleaseDTO releaseDTO) {
        LOG.info("UPDATE STARTED: " + releaseDTO);
      }

      @Override
      public void onUpdateReady(ReleaseDTO releaseDTO)
      {
        LOG.info("Application update available. Presenting update UI.");
        // Shows the update bar on the UI thread. Upgrading shuts the application down with
        // UPDATE_MSI, while dismissing only hides the bar again.
        UI.asyncExec(new UIRunnable(updateControl) {
          @Override
          public void run() {
            updateControl.initialize( new UpdateControl.UpdateAction()
            {
              @Override
              public void upgrade()
              {
                LOG.info( "User update action: Application update will be installed immediately" );
                mApplication.shutdown( WinLogin.Error.UPDATE_MSI );
              }

              @Override
              public void dismiss()
              {
                LOG.info( "User update action: Application update will be installed next time the user restarts" );
                UIHelper.setGridDataVisibility( updateControl, false );
              }
            } );
            UIHelper.setGridDataVisibility(updateControl, true);
          }
        });
      }
    });


    mMainViewShell = new MainViewShell(shell, mApplication.getComponent(LisaPreferenceStorage.class), mApplication.getRuntimeConfig().multiTenantMode.get());
    // The title shows a signing-on text until other code replaces it.
    shell.setText( I18nString.Operator__Signing_on.toString() + "...");

  
    Composite northEast = mMainViewShell.getNorhtEast();

    // Must run after MainViewShell exists, because it reads the north sash and its first pane.
    buildUpperLeftGroup();

    mCallPane = new CallPane( mApplication, northEast ,SWT.NONE, mApplication.getComponent( LisaExtensionTracker.class ) );

    buildLowerGroup(mMainViewShell);
    
 
    new MainViewKeyListener(shell,  KeyMap.getKeyMap(), mApplication);
    if(Lisa.DEBUG)
    {
      new DebugKeyhandler(shell, KeyMap.getKeyMap(), mApplication);
    }
    
    mApplication.registerComponent(new OperatorApplicationMenu(mApplication, shell, mActionBinding));
  }

  /**
   * Enter handling, after built-in commands. With both an outgoing and an incoming call it bridges
   * them. If a call is scheduled and an incoming call exists, it sets mTransferOnCompletion so the
   * pending task redirects instead of dialling. With nothing scheduled it dials. If a call is
   * scheduled but nothing is incoming, Enter does nothing.
   */
  void enterPressed(final boolean mobile, final boolean overrideDiversion, final boolean toVoicemail)
  {
    if( handleBuiltinCommands() )
    {
      return;
    }
    UI.asyncExec(new UIRunnable()
    {
      @Override
      public void run()
      {
        LisaExtensionTracker extensionTracker = mApplication.getComponent( LisaExtensionTracker.class );
        if(extensionTracker.hasOutgoingCall() && extensionTracker.hasIncomingCall())
        {
          attendedTransfer(extensionTracker);
        }
        else if(mCallScheduled && extensionTracker.hasIncomingCall())
        {
          synchronized( MainView.this )
          {
            mTransferOnCompletion = mCallScheduled;
          }
        }
        else if(!mCallScheduled)
        {
          String number = getNumberToDial( mobile );

          List<ViewableContact> contacts = mContactsTable.getSelectedRows();
          // Dials only when at most one row is selected and a number was found; with no selection
          // the number is wrapped in a ViewableContactUnknown.
          if( contacts.size() <= 1 && number != null )
          {
            ViewableContact contact = contacts.isEmpty() ? new ViewableContactUnknown( number ) : contacts.get( 0 );

            call( contact, number, overrideDiversion, toVoicemail );
          }
          else
          {
            LOG.warn( "No number or unique contact to call (number: " + number + ", contacts: " + contacts.size() + ")" );
          }
        }
      }
    } );
  }

  /**
   * Runs on the executor. When the outgoing call is still NEW, it waits up to 1500 ms for its
   * first state change; otherwise the latch is released at once. It bridges even after a timeout
   * or interrupt, and a failed bridge alerts the user through the bus.
   */
  public void attendedTransfer(final LisaExtensionTracker extensionTracker )
  {
    mApplication.getComponent( ExecutorWrapper.class ).execute( new Runnable()
    {
      @Override
      public void run()
      {
        Bridger.BridgeCallback cb = new Bridger.BridgeCallback()
        {
          public void onCompleted(boolean successful) {
            if(!successful)
            {
              LOG.warn( "Failed to bridge channels. Alerting user" );
              ((AlertListener) mApplication.getEventBus().getProxy( AlertListener.class )).bridgeFailed();
            }
          }
        };       
        final CountDownLatch awaitCallProgressLatch = new CountDownLatch(1);

        if(extensionTracker.getOutgoingCall().getCall().inState( CallState.NEW ))
        {
          extensionTracker.getOutgoingCall().getCall().addListener( new CallListenerAdapter()
          {
            public void onNewCallState(Call call, CallState newState, CallState oldState) {
              awaitCallProgressLatch.countDown();
            }
          } );
        }
        else
        {
          awaitCallProgressLatch.countDown();
        }

        try
        {
          awaitCallProgressLatch.await( 1500, TimeUnit.MILLISECONDS );
        }
        catch( InterruptedException e1 )
        {
          LOG.warn( "Interrupted when waiting for call to connect", e1 );
        }

        extensionTracker.bridge( cb );
        clearSearchFieldOnTransfer();
      }
    } );
  }

  /**
   * An outgoing call with no incoming call is first converted by makeOutgoingIncoming. A new call
   * is scheduled only if no outgoing call remains; otherwise the request is dropped.
   */
  public void call(final ViewableContact contact, final String number, final boolean overrideDiversion, final boolean toVoicemail )
  {
    LisaExtensionTracker extensionTracker = mApplication.getComponent( LisaExtensionTracker.class );

    if(extensionTracker.hasOutgoingCall() && !extensionTracker.hasIncomingCall()) {
      extensionTracker.makeOutgoingIncoming();
    }

    if(!extensionTracker.hasOutgoingCall()) {
      mCallScheduled = true;
      scheduleCall(contact, number, overrideDiversion, toVoicemail);
    }
  }

  /**
   * Delays the dial by one second. If Enter arrives during that window while a call is incoming,
   * the task redirects the incoming call to the number instead of placing a new call. The transfer
   * flag is reset before redirecting, and mCallScheduled is cleared after either branch. Both
   * flags are written from the UI thread and the executor.
   */
  private void scheduleCall(final ViewableContact contact, final String number, final boolean overrideDiversion, final boolean toVoicemail)
  {
    final LisaExtensionTracker extensionTracker = mApplication.getComponent( LisaExtensionTracker.class );
    mApplication.getComponent( ExecutorWrapper.class ).schedule( new Runnable() {
      @Override
      public void run() {
        if(mTransferOnCompletion) {
          mTransferOnCompletion = false;
          extensionTracker.redirectIncoming(number, overrideDiversion, toVoicemail);

          clearSearchFieldOnTransfer();
        }
        else {
          extensionTracker.placeCall(contact, number, overrideDiversion, toVoicemail);
        }
        synchronized( MainView.this )
        {
          mTransferOnCompletion = false;
          mCallScheduled = false;
        }
      }
    }, 1, TimeUnit.SECONDS);
  }

  /**
   * Controlled by a user preference: after a transfer, empties the search field, which also resets
   * the table filter through the modify listener, and clears the tab folder.
   */
  void clearSearchFieldOnTransfer()
  {
    if( mApplication.getComponent(LisaPreferenceStorage.class).clearSearchFieldOnTransfer.get() )
    {
      UI.asyncExec( new UIRunnable(mSearchBar)
      {
        @Override
        public void run()
        {
          restartSearch();
          mContactTabFolder.showNoContact();
        }
      } );
    }
  }

  /**
   * Takes the first selected contact. With mobile set it uses only the MOBILE field; otherwise
   * ANUMBER, falling back to MOBILE when ANUMBER is null. The result goes through
   * Utils.trimToNull, so callers test it for null.
   */
  public String getNumberToDial(boolean mobile)
  {
    String nbr = null;
    ViewableContact contact = mContactsTable.getFirstSelected();
    if( contact != null )
    {
      if( mobile )
      {
        nbr = contact.getValueForColumn( Contact.CommonFields.MOBILE, null );
      }
      else
      {
        nbr = contact.getValueForColumn( Contact.CommonFields.ANUMBER, null );
        if( nbr == null )
        {
          nbr = contact.getValueForColumn( Contact.CommonFields.MOBILE, null );
        }
      }
    }

    nbr = Utils.trimToNull( nbr );

    return nbr;
  }

  void restartSearch()
  {
    // Setting the text fires the modify listener, which reapplies the now-empty search criteria to
    // the table.
    mSearchBar.setText( "" );
    mSearchBar.setFocus();
  }

  void startSearch()
  {
    mSearchBar.setFocus();
  }

  /**
   * Null is ignored here; the highlight handler also skips unknown contacts.
   */
  public void selectContact(ViewableContact contact)
  {
    if(contact != null)
    {
      mOnHighlightContact.onHighlightContact( contact );
    }
  }

  public void highlightIncomingCaller()
  {
    CallData call = mApplication.getComponent( LisaExtensionTracker.class).getIncomingCall();
    if( call != null && call.getCallerContact() != null )
    {
      mOnHighlightContact.onHighlightContact( call.getCallerContact() );
    }
  }
  
  void highlightIncomingWanted()
  {
    CallData call = mApplication.getComponent( LisaExtensionTracker.class).getIncomingCall();
    if( call != null && call.getRdnisContact() != null )
    {
      mOnHighlightContact.onHighlightContact( call.getRdnisContact() );
    }
  }
  
  /**
   * The next caller's RDNIS contact may be null, which the highlight handler ignores.
   */
  void highlightNextQueueCall()
  {
    mOnHighlightContact.onHighlightContact( mNextCallerComposite.getNextInLineRdnis() );
  }
  
  
  /**
   * Selects a known contact in the table, skipping null and ViewableContactUnknown. In
   * multi-tenant mode it first selects the contact's company and then the customer ids accessible
   * from it; a customer id of -1 skips this.
   */
  private final ApplicationEvents.OnHighlightContact mOnHighlightContact = new ApplicationEvents.OnHighlightContact()
  {
    @Override
    public void onHighlightContact( final ViewableContact contact )
    {
      if(contact != null && !(contact instanceof ViewableContactUnknown))
      {
        if(mApplication.getRuntimeConfig().multiTenantMode.get())
        {
          int cid = ViewableContactDirectory.getCustomerId(contact);
          if(cid != -1)
          {
            mCompanyListComposite.setSelection(cid);
            mCompanyListComposite.setSelection(mApplication.getComponent(ViewableContactDirectory.class).getAccessibleCustomerIds(cid) );
          }
        }

        UI.asyncExec( new UIRunnable(mSearchBar)
        {
          @Override
          public void run()
          {
            // The modify listener is detached while clearing, so emptying the text neither
            // refilters nor selects row 0. resetSearch queues the table's refresh, so the select
            // is queued only after it and finds the contact among all rows; the listener stays
            // detached until the contact has been selected and shown.
            mSearchBar.removeModifyListener( mSearchModifyListener );
            mContactsTable.getModel().resetSearch();
            mSearchBar.setText( "" );
            UI.asyncExec( new UIRunnable( mContactsTable )
            {
              @Override
              public void run()
              {
                mContactsTable.select( contact );
                mContactsTable.show( contact );
                mContactsTable.notifySelectionListeners();
                mSearchBar.addModifyListener( mSearchModifyListener );
              }
            } );
          }
        } );
      }
    }
  };

  /**
   * Shows the dial hint only when the table has no rows and the search text is all digits.
   * "0701234" shows it and "anna" hides it; an empty text also matches \d*.
   */
  public final void updateDialHintShown()
  {
    if(mContactsTable.getModel().size() == 0)
    {
      Pattern p = Pattern.compile("\\d*");
      Matcher m = p.matcher(mSearchBar.getText());

      if(m.matches())
      {
        mDialEnterLabel.setVisible(true);
      }
      else
      {
        mDialEnterLabel.setVisible(false);
      }
    }
    else
    {
      mDialEnterLabel.setVisible(false);
    }
  }
  
  /**
   * After sync stops, focuses the search field, reloads opening hours if that menu exists, and
   * opens the shell.
   */
  private ApplicationListener.SyncStopListener mSyncStopListener = new ApplicationListener.SyncStopListener()
  {
    @Override
    public void onSyncStop()
    {
      UI.asyncExec( new UIRunnable( mSearchBar )
      {
        @Override
        public void run()
        {
          mSearchBar.setFocus();
          if(mOpeningHoursMenu != null)
          {
            mOpeningHoursMenu.reloadOpeningHours();
          }
          getShell().open();
        }
      } );
      }
  };

  public QueueView getQueueView()
  {
    return mQueueView;
  }


  public NextCallerComposite getNextCallerComposite()
  {
    return mNextCallerComposite;
  }
  
  
  /**
   * Unsubscribes the bus listeners and disposes the shell on the UI thread;
   * hasApplicationResources turns false once that disposal has run.
   */
  @Override
  public void releaseApplicationResources()
  {
    mApplication.getEventBus().unsubscribe( ApplicationListener.SyncStopListener.class, mSyncStopListener );
    mApplication.getEventBus().unsubscribe( ApplicationEvents.OnHighlightContact.class, mOnHighlightContact );
    mApplication.getEventBus().unsubscribe( AlertListener.class, mAlertListener );
    if( mUpdateCallback != null )
    {
      mApplication.getEventBus().unsubscribe( ApplicationUpdater.MSICallback.class, mUpdateCallback );
    }
    if( mMainViewShell != null )
    {
      UI.asyncExec( new UIRunnable( mMainViewShell.getShell() )
      {
        @Override
        public void run()
        {
          mMainViewShell.getShell().dispose();
        }
      });
    }
  }

  @Override
  public boolean hasApplicationResources()
  {
    return mMainViewShell != null && !mMainViewShell.getShell().isDisposed();
  }

  public ContactTabFolder getContactTabFolder() {
    return mContactTabFolder; 

  }

  public ContactsTable getContactsTable()
  {
    return mContactsTable;
  }

  public CallPane getCallPane()
  {
    return mCallPane;
  }

  /**
   * Filters the table on every edit. When rows remain, it selects row 0 and shows the dial hint
   * only if that contact has an A-number or mobile number. It always notifies selection listeners
   * so the tab folder follows. The work runs through syncExec on the search field's display.
   */
  final ModifyListener mSearchModifyListener = new ModifyListener()
  {
    @Override
    public void modifyText( ModifyEvent e )
    {
      mSearchBar.getDisplay().syncExec( new Runnable()
      {
        @Override
        public void run()
        {
          mContactsTable.getModel().setSearchCriteria(mSearchBar.getText());
          if(mContactsTable.getModel().size() > 0)
          {
            mContactsTable.setSelection( 0 );
            ViewableContact contact =  mContactsTable.getModel().get( 0 );
            String anum = Utils.trimToNull( contact.getValueForColumn( Contact.CommonFields.ANUMBER, null ) );
            String mobile = Utils.trimToNull( contact.getValueForColumn( Contact.CommonFields.MOBILE, null ) );
            mDialEnterLabel.setVisible(anum != null || mobile != null); 
          }
          else
          {
            mDialEnterLabel.setVisible(false);
          }

          mContactsTable.notifySelectionListeners();
        }
      });
    }
  };
private Text mDialEnterLabel;
private OpeningHoursMenu mOpeningHoursMenu;
private Text mSearchBar;
private Label mChatLabel;
private ContactsTable mContactsTable;

  /**
   * Placeholder text for the search field, naming its F3 shortcut.
   */
  private static final String       SEARCH_STRING          = I18nString.Search + " [F3]";

  private LisaContactTabFolder mContactTabFolder;
  
  /**
   * mCallScheduled is true from call scheduling until the delayed task finishes.
   * mTransferOnCompletion is set by Enter during that window and consumed by the task.
   */
  private volatile boolean          mCallScheduled;
  private volatile boolean          mTransferOnCompletion;
  
  private NextCallerComposite mNextCallerComposite;
  private QueueView mQueueView;
  
  private MainViewShell  mMainViewShell;

  private UpdateNotice mNotice = null;

  private CompanyListComposite mCompanyListComposite;

  private Lisa mApplication;
  private CallPane mCallPane;
  private final ActionBinding mActionBinding;

  private ChatResources mChatResources;
  private AlertListener mAlertListener;
  private ApplicationUpdater.MSICallback mUpdateCallback;
  /**
   * Icon states passed to setChatImage by the chat button's mouse listeners and chat callbacks.
   */
  public static final int MOUSE_INSIDE = 0;
  public static final int MOUSE_DOWN = 1;
  public static final int MOUSE_OUTSIDE = 2;



}
