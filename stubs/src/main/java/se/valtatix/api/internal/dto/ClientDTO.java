/*
 * Stand-in for the maker's API library (not the maker's code): a client program registered for an
 * extension (operator console or desktop client) with its token, description and version.
 */
package se.valtatix.api.internal.dto;

public class ClientDTO {

    public enum ClientType {
        OPERATOR, DESKTOP
    }

    private ClientType mClientType;
    private String mToken;
    private String mDescription;
    private String mVersion;

    public ClientType getClientType() {
        return mClientType;
    }

    public void setClientType(ClientType clientType) {
        mClientType = clientType;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
