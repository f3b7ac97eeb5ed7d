/*
 * Holds the hub's JSON reply to a device info query, bound like DeviceEventsDTO (unknown keys
 * ignored, names matched case-insensitively). The reply's Result object describes the active
 * headset; through the DeviceInfo view it is logged like a USB device. Without a Result, or when the
 * hub reports an error, the device counts as unsupported.
 */
package se.valtatix.tdp.usb.plantronics.dto;

import se.valtatix.tdp.usb.DeviceInfo;

public class DeviceInfoDTO implements DeviceInfo
{
    private String description = "";
    private Device result;
    private boolean isError;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Device getResult()
    {
        return result;
    }

    public void setResult(Device result)
    {
        this.result = result;
    }

    public boolean getIsError()
    {
        return isError;
    }

    public void setIsError(boolean error)
    {
        isError = error;
    }

    @Override
    public String getManufacturer()
    {
        return result != null ? result.getManufacturerName() : "";
    }

    @Override
    public String getProductName()
    {
        return result != null ? result.getProductName() : "";
    }

    @Override
    public int getVendorId()
    {
        return result != null ? result.getVendorId() : 0;
    }

    @Override
    public int getProductId()
    {
        return result != null ? result.getProductId() : 0;
    }

    /** The hub does not report HID usages. */
    @Override
    public String getHidUsageInfo()
    {
        return null;
    }

    @Override
    public DeviceStatus getStatus()
    {
        return result != null && !isError ? DeviceStatus.SUPPORTED : DeviceStatus.UNSUPPORTED;
    }

    /** The Result object: the fields of the active device that are read. */
    public static class Device
    {
        private String manufacturerName = "";
        private String productName = "";
        private int vendorId;
        private int productId;

        public String getManufacturerName()
        {
            return manufacturerName;
        }

        public void setManufacturerName(String manufacturerName)
        {
            this.manufacturerName = manufacturerName;
        }

        public String getProductName()
        {
            return productName;
        }

        public void setProductName(String productName)
        {
            this.productName = productName;
        }

        public int getVendorId()
        {
            return vendorId;
        }

        public void setVendorId(int vendorId)
        {
            this.vendorId = vendorId;
        }

        public int getProductId()
        {
            return productId;
        }

        public void setProductId(int productId)
        {
            this.productId = productId;
        }
    }
}
