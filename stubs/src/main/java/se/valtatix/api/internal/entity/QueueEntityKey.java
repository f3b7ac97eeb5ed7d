/*
 * Stand-in for the maker's API library (not the maker's code): the key of a queue.
 * String form "queue-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class QueueEntityKey extends EntityKey {

    public static final String KIND = "queue";

    public QueueEntityKey(Integer id) {
        super(id);
    }

    public static QueueEntityKey fromString(String text) {
        return new QueueEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
