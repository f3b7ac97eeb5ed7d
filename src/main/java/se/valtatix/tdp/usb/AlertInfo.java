/*
 * Immutable pair of a short header and a longer detailed text; HeadsetManager gathers these from
 * every backend into one list.
 */
package se.valtatix.tdp.usb;

public class AlertInfo {

    private final String header;
    private final String detailed;

    public AlertInfo(String header, String detailed) {
        this.header = header;
        this.detailed = detailed;
    }

    public String getHeader() {
        return header;
    }

    public String getDetailed() {
        return detailed;
    }
}
