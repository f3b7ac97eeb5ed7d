/*
 * Stand-in for the maker's API library (not the maker's code): the key of a conference.
 * String form "conf-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class ConferenceEntityKey extends EntityKey {

    public static final String KIND = "conf";

    public ConferenceEntityKey(Integer id) {
        super(id);
    }

    public static ConferenceEntityKey fromString(String text) {
        return new ConferenceEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
