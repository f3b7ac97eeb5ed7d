/*
 * Stand-in for the maker's API library (not the maker's code): the key of a customer.
 * String form "customer-<id>", read back by fromString.
 */
package se.valtatix.api.internal.entity;

public class CustomerEntityKey extends EntityKey {

    public static final String KIND = "customer";

    public CustomerEntityKey(Integer id) {
        super(id);
    }

    public static CustomerEntityKey fromString(String text) {
        return new CustomerEntityKey(parseId(KIND, text));
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
