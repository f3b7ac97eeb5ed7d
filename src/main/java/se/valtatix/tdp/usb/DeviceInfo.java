/*
 * Read-only description of a detected headset: manufacturer, product name, numeric vendor and
 * product ids, optional HID usage text and a support status. The two enums carry display strings
 * through toString.
 */
package se.valtatix.tdp.usb;

public interface DeviceInfo {

    enum Manufacturer {
        JABRA("Jabra"),
        PLANTRONICS("Plantronics");
        /**
         * Display text returned by toString; HeadsetManager passes PLANTRONICS.toString() to
         * USBController, so the controller receives "Plantronics", not the constant name.
         */
        private String name;

        Manufacturer(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    enum DeviceStatus {
        SUPPORTED("Supported"),
        UNSUPPORTED("Unsupported"),
        ALREADY_OPENED("Already opened");

        /**
         * Human-readable status that HeadsetManager.logDeviceInfo prints at the start of each log
         * line.
         */
        private String text;

        DeviceStatus(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    String getManufacturer();

    String getProductName();

    int getVendorId();

    int getProductId();

    String getHidUsageInfo();

    DeviceStatus getStatus();

}
