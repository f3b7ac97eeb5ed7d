/*
 * Live contact for a monitored extension, reading its columns through an ExtensionWrapper around
 * the tracker's Extension. The constructor registers a BlfStatusListener on the tracker that
 * records the state for getState and swaps this contact's image whenever the extension's state
 * changes. It also feeds the listener the current state at once, so the image does not stay on
 * the gray unknown one. Profile status and operator note are read on demand, and
 * setVisualRepresentation binds a second listener to the labels it is given.
 */
package se.valtatix.lisa.viewablecontact;

import java.util.Date;

import org.eclipse.swt.widgets.Label;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.gui.BlfStatusListener;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.facade.ExtensionTracker;

public class ViewableContactExtension extends ViewableContactLive {

    public enum ExtensionState {
        UNKNOWN,
        BUSY,
        RINGING,
        AVAILABLE,
        UNAVAILABLE
    }

    public ViewableContactExtension(Application application, ExtensionTracker extension) {
        super(ResourceHolder.SizedImages.UNKNOWN_GRAY);

        // Both arguments are required, and a null one fails before any listener is registered on
        // the tracker.
        if (application == null || extension == null) {
            throw new IllegalArgumentException();
        }

        setWrapper(new ExtensionWrapper(extension.getExtension()));

        mApplication = application;
        mExtension = extension;

        final BlfStatusListener blfStatusListener = new BlfStatusListener(extension, null) {
            @Override
            public void onNewExtensionState(se.valtatix.topclient.facade.ExtensionState newState) {
                // The tracker's UNVAILABLE is UNAVAILABLE here; the other names are the same.
                mState = newState == se.valtatix.topclient.facade.ExtensionState.UNVAILABLE
                        ? ExtensionState.UNAVAILABLE : ExtensionState.valueOf(newState.name());
                super.onNewExtensionState(newState);
            }

            @Override
            protected void updateImage(ResourceHolder.SizedImages image) {
                ViewableContactExtension.this.setImage(image);
            }
        };

        mExtension.addListener(blfStatusListener);
        // Applying the current state immediately covers the time before the tracker reports its
        // first change.
        blfStatusListener.onNewExtensionState(extension.getCurrentState());
    }

    @Override
    public final ExtensionTracker getExtensionTracker() {
        return mExtension;
    }

    @Override
    public final String getCurrentProfileStatus() {
        // Without an active profile the result is "-". With one, it is the translated profile
        // name, followed by the translated "until" word and the formatted end date in parentheses
        // when an end date is set.
        Profile activeProfile = mExtension.getExtension().getActiveProfile();
        String profileName = "-";
        String untilString = "";
        if (activeProfile != null) {
            profileName = I18n.trProfileDescription(activeProfile.getDescription());
            Date profileEndDate = mExtension.getExtension().getActiveProfileUntil();

            if (profileEndDate != null) {
                untilString = " (" + I18nString.until + " "
                        + Utils.getFormattedProfileEndDate(profileEndDate)
                        + ")";
            }
        }
        return profileName + untilString;
    }

    @Override
    public final String getCurrentOperatorMessage() {
        String operatorNote = mExtension.getExtension().getOperatornote();
        // A null note becomes an empty string, so it can be set directly as tooltip text.
        if (operatorNote != null) {
            return operatorNote;
        }
        return "";
    }

    @Override
    public final String getMessageNumber() {
        // Read straight from the Extension, bypassing the column lookup.
        return mExtension.getExtension().getMobile();
    }

    @Override
    public final void setVisualRepresentation(ResourceHolder.ImageSizes imageSize, final Label image, Label mainLabel, final Label smallLabel) {
        // Fills the labels once from the current values. The listener below then redraws the image
        // at the requested size and refreshes the profile text and tooltip on each later state
        // change.
        image.setImage(getImage(imageSize));
        mainLabel.setText(getValueForColumn(Contact.CommonFields.DISPLAYNAME, ""));
        smallLabel.setText(getCurrentProfileStatus());
        smallLabel.setToolTipText(getCurrentOperatorMessage());

        new BlfStatusListener(mExtension, image) {
            @Override
            protected void updateImage(ResourceHolder.SizedImages blfImage) {
                image.setImage(blfImage.getImage(imageSize));
                smallLabel.setText(ViewableContactExtension.this.getCurrentProfileStatus());
                smallLabel.setToolTipText(ViewableContactExtension.this.getCurrentOperatorMessage());
            }
        };
    }

    @Override
    public ExtensionHandler.ExtensionObservable getExtensionObservable() {
        ExtensionHandler extensionHandler = mApplication.getComponent(ExtensionHandler.class);
        // Null when the handler is not monitoring this extension's number, so callers must check
        // the result.
        return extensionHandler.isMonitoring(mExtension.getExtension().getAnumber()) ? extensionHandler.getObservable(mExtension.getExtension().getAnumber()) : null;
    }

    public ExtensionState getState() {
        return mState;
    }

    private volatile ExtensionState mState = ExtensionState.UNKNOWN;
    private final ExtensionTracker mExtension;
    private final Application mApplication;
}
