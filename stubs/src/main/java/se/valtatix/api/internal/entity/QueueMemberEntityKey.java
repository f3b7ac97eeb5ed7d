/*
 * Stand-in for the maker's API library (not the maker's code): the key of a queue member.
 * String form "queuemember-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class QueueMemberEntityKey extends EntityKey {

    public static final String KIND = "queuemember";

    public QueueMemberEntityKey(Integer id) {
        super(id);
    }

    public static QueueMemberEntityKey fromString(String text) {
        return new QueueMemberEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
