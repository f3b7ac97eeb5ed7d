/*
 * Stand-in for the maker's API library (not the maker's code): the key of a chat session.
 * String form "chatsession-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class ChatSessionEntityKey extends EntityKey {

    public static final String KIND = "chatsession";

    public ChatSessionEntityKey(Integer id) {
        super(id);
    }

    public static ChatSessionEntityKey fromString(String text) {
        return new ChatSessionEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
