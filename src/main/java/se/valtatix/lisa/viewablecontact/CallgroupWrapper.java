/*
 * Adapts a Callgroup to the Wrapper interface, so a live contact can read the call group's number
 * and use its description as both first name and display name.
 */
package se.valtatix.lisa.viewablecontact;

import se.valtatix.topclient.Callgroup;

public class CallgroupWrapper extends Wrapper {

    private final Callgroup mCallgroup;

    public CallgroupWrapper(Callgroup callgroup) {
        mCallgroup = callgroup;
    }

    @Override
    public String getAnumber() {
        return mCallgroup.getAnumber();
    }

    @Override
    public String getFirstName() {
        return mCallgroup.getDescription();
    }

    @Override
    public String getDisplayName() {
        return mCallgroup.getDescription();
    }
}
