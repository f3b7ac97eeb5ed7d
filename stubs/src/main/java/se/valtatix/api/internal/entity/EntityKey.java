/*
 * Stand-in for the maker's API library (not the maker's code): the common supertype of the typed
 * entity keys. A key is a kind and a numeric id; its string form is "<kind>-<id>" (for example
 * "ext-201"), which is also the form the stand-in backend's fixture and push notices use, and which
 * each subclass's static fromString reads back. Keys are equal when kind and id are.
 */
package se.valtatix.api.internal.entity;

public abstract class EntityKey {

    private final Integer mId;

    protected EntityKey(Integer id) {
        if (id == null) {
            throw new IllegalArgumentException("An entity key needs an id");
        }
        mId = id;
    }

    /** The kind prefix of the string form. */
    protected abstract String getKind();

    public Integer getId() {
        return mId;
    }

    /** Reads the id from "<kind>-<id>" (or a bare number) for the given kind. */
    protected static Integer parseId(String kind, String text) {
        if (text == null) {
            throw new IllegalArgumentException("No key");
        }
        String s = text.trim();
        if (s.startsWith(kind + "-")) {
            s = s.substring(kind.length() + 1);
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a " + kind + " key: " + text, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((EntityKey) o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + mId.hashCode();
    }

    @Override
    public String toString() {
        return getKind() + "-" + mId;
    }
}
