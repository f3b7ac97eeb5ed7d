/*
 * Stand-in for the maker's home API library (not the maker's code): holder of the kinds of operator
 * program that log in to home.
 */
package se.valtatix.homeapiclient.dao;

public class Operator {

    public enum OperatorType {
        LISA, IDA
    }

    private Operator() {
    }
}
