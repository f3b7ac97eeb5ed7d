/*
 * Stand-in for the maker's API library (not the maker's code): the key of a chat user.
 * String form "chat-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class ChatUserEntityKey extends EntityKey {

    public static final String KIND = "chat";

    public ChatUserEntityKey(Integer id) {
        super(id);
    }

    public static ChatUserEntityKey fromString(String text) {
        return new ChatUserEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
