/*
 * Builds a flat column of sibling widgets from a map of destination to voice messages. For each
 * destination, recreate adds a GroupControl header followed by one VoicemailControl per message,
 * or an EmptyVoicemailControl when that destination has none. Because headers and rows are
 * siblings, openGroup and filter work only on child order and on each row's ListData. Each row
 * first shows the caller's number and is later relabelled, and made searchable by contact details,
 * when an asynchronous directory lookup returns. Focus on a row reports its message to the
 * ActionBinding, while playback and deletion go to the VoicemailCallback given to recreate.
 */
package se.valtatix.ida.control;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ListData;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.gui.FocusComposite;
import se.valtatix.tdp.gui.GroupControl;
import se.valtatix.tdp.gui.NavigatableListComposite;
import se.valtatix.tdp.gui.UIHelper;

public final class VoicemailListComposite extends NavigatableListComposite implements GroupControl.GroupActions {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(VoicemailListComposite.class);
    /**
     * Read once during class initialization rather than on each recreate.
     */
    private static final String LIST_IS_EMPTY = I18nString.You_have_no_voice_messages.toString();

    private final ContactDirectory2 mContactDirectory2;
    private final ActionBinding mActionBinding;

    public VoicemailListComposite(final Composite parent, final int style, final Application application, final ActionBinding actionBinding) {
        super(parent, style);

        setLayout(UIHelper.createGridLayout(1, true));

        mContactDirectory2 = application.getComponent(ContactDirectory2.class);
        mActionBinding = actionBinding;
        // With INHERIT_DEFAULT, child widgets that keep their default background show this white
        // background.
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
    }

    @Override
    public void select(final FocusComposite control) {
        // A null control clears the selection in the ActionBinding. A group header only takes
        // focus and never reaches the binding, while a row both takes focus and reports its voice
        // message.
        if (control != null) {
            if (control instanceof VoicemailControl) {
                Voicemail.VoiceMessage voiceMessage = ((VoicemailListData) control.getData()).getData();
                control.setFocus();
                mActionBinding.select(voiceMessage);
            } else if (control instanceof GroupControl) {
                control.setFocus();
            }
        } else {
            mActionBinding.select(null);
        }
    }

    @Override
    public void filter(final String... orTerms) {
        // Redraw stays off while rows are shown and hidden, so the list repaints once after the
        // final layout.
        setRedraw(false);

        Control[] children = this.getChildren();
        // Filtering counts as active only when the first term is non-empty. For example,
        // filter("") or filter() puts every header back into normal mode, while each row still
        // goes through its own ListData.filter.
        boolean isFiltering = orTerms != null && orTerms.length > 0 && orTerms[0].length() > 0;
        for (int c = 0; c < children.length; c++) {
            if (children[c] instanceof GroupControl) {
                GroupControl gc = (GroupControl) children[c];
                gc.setFilteringMode(isFiltering);
            }
        }
        for (int c = 0; c < children.length; c++) {
            if (children[c] instanceof FocusComposite) {
                ListData<?> data = (ListData<?>) ((FocusComposite) children[c]).getData();

                // Hidden rows are also excluded from the GridLayout so they leave no gap. This
                // requires every FocusComposite child to carry GridData, which recreate sets on
                // each one it creates.
                boolean matching = data.filter(orTerms);

                ((GridData) children[c].getLayoutData()).exclude = !matching;
                children[c].setVisible(matching);
            }
        }
        layout();
        setRedraw(true);
    }

    public void recreate(final Map<String, List<Voicemail.VoiceMessage>> data, final boolean allowPlayback, final VoicemailCallback voicemailCallback) {
        // All existing children are disposed first, so a contact lookup still pending for an old
        // row finds that row disposed and does nothing.
        setRedraw(false);
        for (Control child : getChildren()) {
            child.dispose();
        }

        // An empty map gives a single centred label that takes spare space in both directions. A
        // destination mapped to an empty list instead gets its header plus an
        // EmptyVoicemailControl.
        if (data.size() > 0) {
            for (Map.Entry<String, List<Voicemail.VoiceMessage>> entry : data.entrySet()) {
                final String destination = entry.getKey();
                final List<Voicemail.VoiceMessage> listOfVoiceMessages = entry.getValue();

                GroupControl.GroupListData groupListdata = new GroupControl.GroupListData(destination);
                GroupControl gc = new GroupControl(this, SWT.NONE, groupListdata, null);
                gc.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                if (listOfVoiceMessages.size() == 0) {
                    GroupControl.GroupListData noItemsData = new GroupControl.GroupListData(I18nString.No_voice_messages.toString());
                    EmptyVoicemailControl emptyVoicemailControl = new EmptyVoicemailControl(this, SWT.NONE, noItemsData);
                    emptyVoicemailControl.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false, 1, 1));
                } else {

                    for (final Voicemail.VoiceMessage voiceMessage : listOfVoiceMessages) {
                        VoicemailListData listData = new VoicemailListData(voiceMessage);
                        final VoicemailControl voicemailControl = new VoicemailControl(this, SWT.NONE, listData, allowPlayback, voicemailCallback);
                        voicemailControl.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                        // The row is built with the raw number, and the lookup result arrives
                        // later through this callback. A null contact leaves the row unchanged; a
                        // found contact is applied through UI.asyncExec so the widget is updated
                        // from the UI queue.
                        mContactDirectory2.lookupBestMatchAsync(voiceMessage.getNumber(), new ContactDirectory2.LookupSingleContactCallable() {
                            @Override
                            public void onResult(final ContactDTO contact) {
                                if (contact != null) {
                                    UI.asyncExec(new UI.UIRunnable() {
                                        @Override
                                        public void run() {
                                            voicemailControl.updateWithContact(contact);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        } else {
            Label label = new Label(this, SWT.CENTER);
            label.setText(VoicemailListComposite.LIST_IS_EMPTY);
            label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 1, 1));
        }
        layout();
        setRedraw(true);
    }

    /**
     * Makes a row matchable by its number and by the shown yyyy-MM-dd HH:mm text of its received
     * date, and sorts rows by that same string.
     */
    private static class VoicemailListData extends ListData<Voicemail.VoiceMessage> {

        public VoicemailListData(final Voicemail.VoiceMessage voiceMessage) {
            super(voiceMessage);

            String received = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(voiceMessage.getReceivedDate());
            setFilterIndex(voiceMessage.getNumber(), received);
            setSortIndex(received);
        }
    }

    /**
     * Placeholder row for a destination without messages. As a FocusComposite, it takes part in
     * filtering and group collapsing like a real row.
     */
    private class EmptyVoicemailControl extends FocusComposite {
        public EmptyVoicemailControl(final VoicemailListComposite parent, final int style, final GroupControl.GroupListData data) {
            super(parent, style, data);
            GridLayout gridLayout = new GridLayout();
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 2;
            gridLayout.marginTop = 2;
            gridLayout.verticalSpacing = 0;
            setLayout(gridLayout);
            Label emptyLabel = new Label(this, SWT.CENTER);
            emptyLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 1));
            emptyLabel.setText(data.getData());
            emptyLabel.setFont(ResourceHolder.Fonts.STANDARD_ITALIC.getFont());
            layout();

        }

        /**
         * Left empty so that focusing the placeholder never changes the selection.
         */
        @Override
        protected void gotFocus() {
        }
    }

    /**
     * Row for one voice message. Its ListData holds the message, and a click on any part of the
     * row except the remove button focuses the row and so selects it in the parent.
     */
    private class VoicemailControl extends FocusComposite {

        private final Label mStateIcon;
        private final Label mDescription;
        private final Label mRemoveButton;
        private final Label mPlayButton;

        public VoicemailControl(final VoicemailListComposite parent, final int style, final VoicemailListData data, final boolean showPlayButton, final VoicemailCallback voicemailCallback) {
            super(parent, style, data);
            Label timeLabel;
            Label dateLabel;

            final Voicemail.VoiceMessage voiceMessage = data.getData();

            // Five columns, where the state icon, time, play and remove cells each span two rows.
            // This leaves only the description column free on the second row, and the date label
            // fills that cell.
            GridLayout gridLayout = new GridLayout(5, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 2;
            gridLayout.marginTop = 2;
            gridLayout.marginRight = 4;
            gridLayout.marginLeft = 4;
            gridLayout.verticalSpacing = 0;
            gridLayout.horizontalSpacing = 2;

            setLayout(gridLayout);

            // Row 1 & 2 - Actionable voicemail info
            mStateIcon = new Label(this, SWT.NONE);
            mStateIcon.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 2));
            // A read message shows the old icon; any other state shows the new one.
            mStateIcon.setImage(
                    voiceMessage.getState().equals(VoiceMessageDTO.VoiceMessageState.read) ? ResourceHolder.Images.VOICEMAIL_OLD.getImage()
                            : ResourceHolder.Images.VOICEMAIL_NEW.getImage()
                    );
            mStateIcon.setBounds(16, 0, 48, 48);

            mDescription = new Label(this, SWT.NONE);
            mDescription.setText(voiceMessage.getNumber());
            mDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

            timeLabel = new Label(this, SWT.NONE);
            // The duration is printed as the minutes and seconds of a UTC instant that many
            // milliseconds after the epoch. For example, 125 s gives 125000 ms and prints 02:05.
            // The pattern has no hour field, so 3700 s prints 01:40.
            timeLabel.setText(DateTimeFormat.forPattern("mm:ss").withZone(DateTimeZone.UTC).print(voiceMessage.getDurationInSeconds() * 1000L));
            timeLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 2));

            mPlayButton = new Label(this, SWT.NONE);
            mPlayButton.setImage(ResourceHolder.Images.VOICEMAIL_PLAY.getImage());
            mPlayButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 2));
            // A hidden play button still keeps its grid cell, so the columns line up whether or
            // not playback is allowed.
            mPlayButton.setVisible(showPlayButton);

            mRemoveButton = new Label(this, SWT.NONE);
            mRemoveButton.setImage(ResourceHolder.Images.VOICEMAIL_REMOVE.getImage());
            mRemoveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 2));

            // Row 3 - Extraneous voicemail info
            dateLabel = new Label(this, SWT.NONE);
            // SimpleDateFormat here uses the JVM's default time zone and locale.
            dateLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(voiceMessage.getReceivedDate()));
            dateLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
            dateLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL.getFont() : ResourceHolder.Fonts.STANDARD_TINY.getFont());
            dateLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());

            Listener listener = new Listener() {

                @Override
                public void handleEvent(Event event) {
                    // Any mouse-down on the row first focuses it, which selects it through
                    // gotFocus; only a click on the play button goes further.
                    setFocus();

                    if (event.widget == mPlayButton) {

                        // The button's current image serves as the playback state. If it shows the
                        // stop image, this row is playing, so a click stops playback and restores
                        // the play image.
                        if (mPlayButton.getImage() == ResourceHolder.Images.VOICEMAIL_STOP.getImage() ) {
                            voicemailCallback.stopPlayback();
                            mPlayButton.setImage(ResourceHolder.Images.VOICEMAIL_PLAY.getImage());
                            return;
                        }

                        mPlayButton.setImage(ResourceHolder.Images.VOICEMAIL_STOP.getImage());
                        // Only the icon switches to the old look; the message's state is not
                        // changed here.
                        if (voiceMessage.getState().equals(VoiceMessageDTO.VoiceMessageState.unread)) {
                            mStateIcon.setImage(ResourceHolder.Images.VOICEMAIL_OLD.getImage());
                        }

                        // Given to the callback to run when playback ends. It may run after the
                        // row is gone, so disposal is checked before posting and again inside the
                        // posted runnable. The image change is posted through the display so that
                        // it runs on the UI thread.
                        Runnable partyOnNoMoreDude = new Runnable() {
                            public void run() {
                                if (isDisposed()) {
                                    return;
                                }

                                getDisplay().asyncExec(new Runnable() {
                                    public void run() {
                                        if (!isDisposed()) {
                                            mPlayButton.setImage(ResourceHolder.Images.VOICEMAIL_PLAY.getImage());
                                        }
                                    }
                                });
                            }
                        };

                        voicemailCallback.startPlayback(voiceMessage, partyOnNoMoreDude);
                    }

                }
            };

            mRemoveButton.addListener(SWT.MouseDown,
                    new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Reads the row's data at click time and leaves removing the row to the
                    // callback. The remove button is not in the shared listener, so clicking it
                    // does not focus the row.
                    voicemailCallback.deleteVoicemail(((VoicemailListData) getData()).getData());
                }
            });

            // The row and its child labels share one listener, because a click on a child Label is
            // not delivered to the row itself.
            addListenerToControls(SWT.MouseDown, listener, this, mStateIcon, mDescription, timeLabel, mPlayButton,
                    dateLabel);

            layout();
        }

        /** Use when remote lookup resolves */
        public void updateWithContact(ContactDTO contact) {
            // The lookup can finish after recreate has disposed this row, so a late result is
            // ignored.
            if (isDisposed()) {
                return;
            }

            String description = ContactDirectory2.getDisplayName(contact, true);
            String kw = contact.getKeywords();

            // Missing fixed or mobile numbers become empty strings, so both the international and
            // national forms are always passed to appendFilterIndex. For example, a contact with
            // only a mobile number adds two empty fixed-number entries.
            String numberFixedInternational = "";
            String numberFixed = "";
            String numberMobileInternational = "";
            String numberMobile = "";

            if (contact.getFixed() != null) {
                numberFixedInternational = contact.getFixed().getNumber();
                numberFixed = contact.getFixed().getNationalFormat();
            }
            if (contact.getMobile() != null) {
                numberMobileInternational = contact.getMobile().getNumber();
                numberMobile = contact.getMobile().getNationalFormat();
            }

            ((VoicemailListData) getData()).appendFilterIndex(
                    contact.getFirstName(),
                    contact.getLastName(),
                    contact.getEmail(),
                    numberFixedInternational,
                    numberFixed,
                    numberMobileInternational,
                    numberMobile,
                    contact.getDepartment(),
                    kw);

            // The label switches from the raw number to the display name; the number stays
            // searchable through the filter index set in VoicemailListData.
            mDescription.setText(description);
        }

        /**
         * Focus reports this row to the parent, so both keyboard navigation and clicks end in the
         * ActionBinding.
         */
        @Override
        protected void gotFocus() {
            ((VoicemailListComposite) getParent()).select(this);
        }

        @Override
        protected void onReturn() {
            VoicemailListData cld = (VoicemailListData) getData();
            LOGGER.info("User pressed Enter to call voicemail number");
            // Enter passes the whole voice message to callFixed on the ActionBinding.
            mActionBinding.callFixed( cld.getData());
        }
    }

    @Override
    public void openGroup(Composite groupControl, boolean open) {
        // Walks the children in order: filters turns on at the given header and off at the next
        // header, so only the rows between them are shown or hidden. For example, with children
        // [G1, a, b, G2, c], openGroup(G1, false) hides a and b and leaves c alone.
        boolean filters = false;
        for (Control child : this.getChildren()) {
            if (child == groupControl) {
                filters = true;
            } else if (child instanceof GroupControl) {
                filters = false;
            }
            boolean filterable = (child instanceof FocusComposite && !(child instanceof GroupControl));
            if(filters && filterable) {
                ((GridData) child.getLayoutData()).exclude = !open;
                child.setVisible(open);
            }
        }
        layout();
        // A Resize notification with no event object is sent to the shell, so its resize listeners
        // recompute sizes after rows were shown or hidden.
        getShell().notifyListeners(SWT.Resize, null);
    }

    /**
     * Supplied to recreate and passed to every row. startPlayback receives a Runnable that resets
     * that row's play button.
     */
    public interface VoicemailCallback {
        void stopPlayback();
        void startPlayback(Voicemail.VoiceMessage voiceMessage, Runnable playbackStopped);
        void updateVoicemails();
        void deleteVoicemail(Voicemail.VoiceMessage data);
    }
}
