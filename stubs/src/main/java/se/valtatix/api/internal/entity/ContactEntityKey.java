/*
 * Stand-in for the maker's API library (not the maker's code): the key of an API contact.
 * String form "contact-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class ContactEntityKey extends EntityKey {

    public static final String KIND = "contact";

    public ContactEntityKey(Integer id) {
        super(id);
    }

    public static ContactEntityKey fromString(String text) {
        return new ContactEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
