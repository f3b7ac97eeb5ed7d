/*
 * Stand-in for the maker's API library (not the maker's code): the logged-in session: the user's
 * extension and whether the server asks the client for debug logging.
 */
package se.valtatix.api.internal.dto;

public class SessionDTO {

    private ExtensionDTO mExtension;
    private Boolean mDebugLevelLogging;

    public ExtensionDTO getExtension() {
        return mExtension;
    }

    public void setExtension(ExtensionDTO extension) {
        mExtension = extension;
    }

    public Boolean getDebugLevelLogging() {
        return mDebugLevelLogging;
    }

    public void setDebugLevelLogging(Boolean debugLevelLogging) {
        mDebugLevelLogging = debugLevelLogging;
    }
}
