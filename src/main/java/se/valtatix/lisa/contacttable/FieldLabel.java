/*
 * One column of the contacts table: the field name the column reads from a contact (and under
 * which its width, order, sort and hidden state are stored in preferences) and the header text
 * shown for it. Labels are immutable; ContactTableModel keeps them in a TreeSet, so they order by
 * header text and then by field name, which is also the order of the header menu's items.
 */
package se.valtatix.lisa.contacttable;

public class FieldLabel implements Comparable<FieldLabel> {

    /** The field or internal column name, e.g. "EMAIL" or "_displayname". */
    final String name;
    /** The header text; may be empty, as for the status icon column. */
    final String label;

    public FieldLabel(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Header text first, ignoring case, then the name, so two fields that share a header text
     * both stay in the set.
     */
    @Override
    public int compareTo(FieldLabel other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(label, other.label);
        if (result == 0) {
            result = name.compareTo(other.name);
        }
        return result;
    }
}
