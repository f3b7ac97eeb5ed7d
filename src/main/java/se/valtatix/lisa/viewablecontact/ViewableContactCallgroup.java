/*
 * Live contact for a call group: it shows the call group image, reads its columns through a
 * CallgroupWrapper and hands out the call group itself.
 */
package se.valtatix.lisa.viewablecontact;

import se.valtatix.tdp.ResourceHolder;
import se.valtatix.topclient.Callgroup;

public class ViewableContactCallgroup extends ViewableContactLive {

    private final Callgroup callgroup;

    public ViewableContactCallgroup(Callgroup iCallgroup) {
        super(ResourceHolder.SizedImages.CALLGROUP);
        callgroup = iCallgroup;
        setWrapper(new CallgroupWrapper(iCallgroup));
    }

    @Override
    public final Callgroup getCallgroup() {
        return callgroup;
    }
}
