/*
 * Holds the hub's JSON reply to a command that answers with a boolean (register, unregister,
 * release), bound like DeviceEventsDTO. On failure isError is set and the Err object carries the
 * reason, e.g. "Plugin exists" when registering an already registered plugin.
 */
package se.valtatix.tdp.usb.plantronics.dto;

public class BoolResultDTO
{
    private String description = "";
    private boolean result;
    private boolean isError;
    private ErrorInfo err;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean getResult()
    {
        return result;
    }

    public void setResult(boolean result)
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

    public ErrorInfo getErr()
    {
        return err;
    }

    public void setErr(ErrorInfo err)
    {
        this.err = err;
    }

    /** The hub's error text, or the reply's description when it sent none; never null. */
    public String gerErrorMessage()
    {
        if (err != null && err.getDescription() != null)
        {
            return err.getDescription();
        }
        return description != null ? description : "";
    }

    /** The Err object of a failed reply. */
    public static class ErrorInfo
    {
        private String description;

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }
    }
}
