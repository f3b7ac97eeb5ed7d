/*
 * Stand-in for the maker's API library (not the maker's code): how much detail a request asks for.
 * The stand-in backend always answers with full detail; the parameters are kept for logging.
 */
package se.valtatix.api.internal.util;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class RequestConfig {

    public enum RequestParam {
        LIVE, CONTACT, ALL
    }

    public static final RequestConfig EVERYTHING = new RequestConfig(RequestParam.values());
    public static final RequestConfig ABBREVIATED = new RequestConfig();

    private final Set<RequestParam> mParams = EnumSet.noneOf(RequestParam.class);

    public RequestConfig(RequestParam... params) {
        mParams.addAll(Arrays.asList(params));
    }

    public boolean has(RequestParam param) {
        return mParams.contains(param) || mParams.contains(RequestParam.ALL);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
