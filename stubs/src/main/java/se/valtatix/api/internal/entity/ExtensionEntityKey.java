/*
 * Stand-in for the maker's API library (not the maker's code): the key of an extension.
 * String form "ext-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class ExtensionEntityKey extends EntityKey {

    public static final String KIND = "ext";

    public ExtensionEntityKey(Integer id) {
        super(id);
    }

    public static ExtensionEntityKey fromString(String text) {
        return new ExtensionEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
