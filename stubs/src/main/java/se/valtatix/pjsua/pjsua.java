/*
 * Stand-in for the maker's wrapper of the native SIP library (not the maker's code). The stand-in
 * softphone of se.valtatix.phone needs no native part, so it is always supported.
 */
package se.valtatix.pjsua;

public class pjsua
{
    private pjsua()
    {
    }

    /**
     * Whether the softphone can be used in this JVM. The stand-in softphone is plain Java and runs
     * everywhere, so this is always true.
     */
    public static boolean isSupported()
    {
        return true;
    }
}
