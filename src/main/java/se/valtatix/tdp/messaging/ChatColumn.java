/*
 * A column with a search field above a scrollable list of conversations. The search field drives
 * the list: text changes filter it, the arrow keys move its selection and Return switches to the
 * current conversation through ChatResources. Focus can stay in the search field while the user
 * moves through the list and opens chats.
 */
package se.valtatix.tdp.messaging;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.UI;

public class ChatColumn extends Composite
{
    private static final int CHAT_LIST_WIDTH = 300;

    public ChatColumn( Composite parent, Application application )
    {
        super( parent, SWT.NONE );
        mApplication = application;
        // Looked up once here; the Return handler below uses it to switch chats.
        mChatResources = mApplication.getComponent( ChatResources.class );

        createComposite();
    }

    private void createComposite()
    {

        setLayout( new GridLayout() );

        mSearchBar = new Text( this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH );
        GridData searchBarData = new GridData( SWT.FILL, SWT.FILL, true, false );
        mSearchBar.setLayoutData( searchBarData );
        mSearchBar.setMessage( I18nString.Search_conversation.toString() );

        // Vertical scrolling only; expanding both ways makes the list fill the viewport when it is
        // smaller than the visible area.
        mScrolledComposite = new ScrolledComposite( this, SWT.V_SCROLL );
        mScrolledComposite.setExpandHorizontal( true );
        mScrolledComposite.setExpandVertical( true );
        mScrolledComposite.setAlwaysShowScrollBars( false );
        mScrolledComposite.setShowFocusedControl( true );
        mScrolledComposite.setLayout( new GridLayout() );
        GridData scrolledCompositeData = new GridData( SWT.FILL, SWT.FILL, true, true );
        mScrolledComposite.setLayoutData( scrolledCompositeData );

        // The scrolled composite is passed twice, once as the parent and once as a separate
        // argument to the list.
        mChatHistoryListComposite = new ChatHistoryListComposite( mScrolledComposite, SWT.NONE, mApplication, mScrolledComposite, true );
        GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        mChatHistoryListComposite.setLayoutData( gridData );
        // Makes the list the content that the scrolled composite scrolls.
        mScrolledComposite.setContent( mChatHistoryListComposite );

        // The filter runs asynchronously so the text already holds the verified change
        mSearchBar.addListener( SWT.Verify, new Listener()
        {
            @Override
            public void handleEvent( final Event event )
            {
                UI.asyncExec( new UI.UIRunnable( mSearchBar )
                {

                    @Override
                    public void run()
                    {
                        // The whole text is lowercased, trimmed, then split on commas, e.g. "
                        // Anna,Bob " gives ["anna", "bob"]; the trim covers only the ends, so
                        // "anna, bob" gives "anna" and " bob".
                        mChatHistoryListComposite.filter( mSearchBar.getText().toLowerCase().trim().split( "," ) );
                        // Filtering changes how many rows are shown, so the scroll range is worked
                        // out again.
                        mChatHistoryListComposite.recalculateScrollbars();
                    }
                } );

            }
        } );

        mSearchBar.addListener( SWT.KeyDown, new Listener()
        {
            @Override
            public void handleEvent( Event event )
            {
                // Up and down arrows are redirected to the list; doit false keeps the caret in the
                // field from moving, and setting the type to NONE stops the remaining listeners
                // for this event.
                switch( event.keyCode )
                {
                    case SWT.ARROW_DOWN:
                        mChatHistoryListComposite.selectNext();
                        event.type = SWT.NONE;
                        event.doit = false;
                        break;
                    case SWT.ARROW_UP:
                        mChatHistoryListComposite.selectPrevious();
                        event.type = SWT.NONE;
                        event.doit = false;
                        break;
                    default:
                        break;
                }
            }
        } );

        mSearchBar.addListener( SWT.Traverse, new Listener()
        {
            public void handleEvent( Event event )
            {
                // Return opens the conversation the list currently marks as current; cancelling
                // the event keeps Return from traversing focus or reaching other listeners.
                if (event.detail == SWT.TRAVERSE_RETURN) {
                	mChatResources.switchToChat( mChatResources.getChatSession(mChatResources.getCurrentConversation()), ChatResources.Cause.MANUAL );
                    event.type = SWT.NONE;
                    event.doit = false;
                }
            }
        } );
    }

    private ScrolledComposite mScrolledComposite;
    private ChatHistoryListComposite mChatHistoryListComposite;
    private Text mSearchBar;

    private final Application mApplication;
    private final ChatResources mChatResources;
}
