/*
 * Adapts a Refer to the Wrapper interface, giving its number and using its description as both
 * first name and display name.
 */
package se.valtatix.lisa.viewablecontact;

import se.valtatix.topclient.Refer;

public class ReferWrapper extends Wrapper {

    private final Refer mRefer;

    public ReferWrapper(Refer refer) {
        mRefer = refer;
    }

    @Override
    public String getAnumber() {
        return mRefer.getAnumber();
    }

    @Override
    public String getFirstName() {
        return mRefer.getDescription();
    }

    @Override
    public String getDisplayName() {
        return mRefer.getDescription();
    }
}
