/*
 * Stand-in for the maker's API library (not the maker's code): the key of a chat message.
 * String form "chatmsg-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class ChatMessageEntityKey extends EntityKey {

    public static final String KIND = "chatmsg";

    public ChatMessageEntityKey(Integer id) {
        super(id);
    }

    public static ChatMessageEntityKey fromString(String text) {
        return new ChatMessageEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
