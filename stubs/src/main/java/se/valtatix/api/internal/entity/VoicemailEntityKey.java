/*
 * Stand-in for the maker's API library (not the maker's code): the key of a shared voicemail box.
 * String form "vm-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class VoicemailEntityKey extends EntityKey {

    public static final String KIND = "vm";

    public VoicemailEntityKey(Integer id) {
        super(id);
    }

    public static VoicemailEntityKey fromString(String text) {
        return new VoicemailEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
