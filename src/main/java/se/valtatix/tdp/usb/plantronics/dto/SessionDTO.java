/*
 * Holds the hub's JSON reply to attaching a device, bound like DeviceEventsDTO. The Result string
 * is the session id later requests name; it is empty when the hub gave none.
 */
package se.valtatix.tdp.usb.plantronics.dto;

public class SessionDTO
{
    private String description = "";
    private String result = "";
    private boolean isError;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setResult(String result)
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

    /** Never null. */
    public String getSessionId()
    {
        return result != null ? result : "";
    }
}
