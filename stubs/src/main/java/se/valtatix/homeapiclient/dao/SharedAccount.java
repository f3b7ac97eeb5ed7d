/*
 * Stand-in for the maker's home API library (not the maker's code): a number that belongs to a customer.
 */
package se.valtatix.homeapiclient.dao;

public class SharedAccount {

    private final String mAnumber;
    private final int mCustomerId;

    public SharedAccount(String anumber, int customerId) {
        mAnumber = anumber;
        mCustomerId = customerId;
    }

    public String getAnumber() {
        return mAnumber;
    }

    public int getCustomerId() {
        return mCustomerId;
    }
}
