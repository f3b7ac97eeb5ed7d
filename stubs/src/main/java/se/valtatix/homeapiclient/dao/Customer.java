/*
 * Stand-in for the maker's home API library (not the maker's code): a customer (tenant) an operator serves.
 */
package se.valtatix.homeapiclient.dao;

public class Customer {

    private final int mCustomerId;
    private final String mCustomerName;

    public Customer(int customerId, String customerName) {
        mCustomerId = customerId;
        mCustomerName = customerName;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public String getCustomerName() {
        return mCustomerName;
    }
}
