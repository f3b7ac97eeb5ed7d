/*
 * Holds the hub's JSON reply to an events query, as bound by the service's ObjectMapper, which
 * ignores unknown keys and matches names case-insensitively. The controller compares each
 * event_name against the DeviceEvent constants.
 */
package se.valtatix.tdp.usb.plantronics.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceEventsDTO
{
	private String description = "";
	private DeviceEvent[] result;
	private boolean isError;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public DeviceEvent[] getResult()
	{
		return result;
	}

	public void setResult(DeviceEvent[] result)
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

	public List<DeviceEvent> getEvents()
	{
		// Never null: a missing result array gives an empty list, otherwise a fixed-size list
		// backed by that array.
		return result != null ? Arrays.asList(result) : Collections.emptyList();
	}

	public static class DeviceEvent
	{
		public static final String MUTE_ON = "MuteOn";
		public static final String MUTE_OFF = "MuteOff";
		public static final String TALK = "Talk";

		private String event_name = "";

		public String getEvent_name()
		{
			return event_name;
		}

		public void setEvent_name(String event_name)
		{
			this.event_name = event_name;
		}
	}
}
