/*
 * Wraps the headset hub's local HTTP API. Every operation becomes a GET to a URL built from a
 * service type, a resource and a query map, and the JSON reply is bound to a DTO. Most operations
 * are queued on a single-thread executor, so they run one at a time in submission order and never
 * block the caller. Availability checks, device info and event polling run on the calling thread
 * instead. mLock guards the executor reference and the session obtained from attach, which both
 * release and event polling need.
 */
package se.valtatix.tdp.usb.plantronics.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.DaemonThreadFactory;
import se.valtatix.tdp.usb.DeviceInfoLogger;
import se.valtatix.tdp.usb.Service;
import se.valtatix.tdp.usb.plantronics.dto.BoolResultDTO;
import se.valtatix.tdp.usb.plantronics.dto.DeviceEventsDTO;
import se.valtatix.tdp.usb.plantronics.dto.DeviceInfoDTO;
import se.valtatix.tdp.usb.plantronics.dto.SessionDTO;

public class PlantronicsService implements Service
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PlantronicsService.class);

	/**
	 * Ends in a slash so that the relative paths from buildUrl are appended to it rather than
	 * replacing its last segment.
	 */
	private static final String SERVICE = "http://127.0.0.1:32017/Spokes/";
	private static final String API_PLUGIN = "TVX-DesktopPlugin";
	private static final String ALL_EVENT_QUEUES = "0";

	private final Object mLock;
	private ObjectMapper mJsonBinder;

	private ExecutorService mRequestExecutor;
	private volatile SessionDTO mSession;

	public PlantronicsService()
	{
		mLock = new Object();

		mJsonBinder = new ObjectMapper();
		// Unknown JSON keys are ignored and names match regardless of case, so DTO fields only
		// need to cover what is read.
		mJsonBinder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mJsonBinder.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
	}

	@Override
	public boolean isAvailable()
	{
		boolean available = false;
		try
		{
			// Any IOException, including a refused connection, counts as unavailable.
			HttpURLConnection probe = (HttpURLConnection)new URL(SERVICE).openConnection();
			try
			{
				probe.connect();
				available = true;
			}
			finally
			{
				probe.disconnect();
			}
		}
		catch(IOException e)
		{
			LOGGER.info("Remote service not available");
		}

		return available;
	}

	@Override
	public boolean hasConnectedDevice()
	{
		boolean connectedDevice = false;
		if(isAvailable())
		{
			DeviceInfoDTO devInfo = getDeviceInfo();
			if(devInfo != null)
			{
				// A parsed reply with its isError flag set means no device. An unreachable hub or
				// an unparsable reply also gives false.
				connectedDevice = !devInfo.getIsError();
			}
		}

		return connectedDevice;
	}

	@Override
	public void startRequestExecutor()
	{
		LOGGER.info("Starting service request thread");
		synchronized(mLock)
		{
			// Repeated starts keep the existing executor.
			if(mRequestExecutor == null)
			{
				mRequestExecutor = Executors.newSingleThreadExecutor(
						new DaemonThreadFactory("plantronics-request-executor"));
			}
		}
	}

	@Override
	public void stopRequestExecutor()
	{
		LOGGER.info("Stopping service request thread");
		synchronized(mLock)
		{
			if(mRequestExecutor != null)
			{
				// shutdown lets already queued requests finish. Setting the field to null makes
				// submitRequest drop everything submitted afterwards.
				mRequestExecutor.shutdown();
				mRequestExecutor = null;
			}
		}
	}

	@Override
	public DeviceInfoDTO getDeviceInfo()
	{
		// Runs on the caller's thread, unlike the queued operations.
		URL url = buildUrl(ServiceType.DEVICE_SERVICES, Resource.INFO, null);
		return mapToObject(doHttpRequest(url), DeviceInfoDTO.class);
	}

	@Override
	public void logDeviceInfo(DeviceInfoLogger logger)
	{
		submitRequest(() ->
		{
			DeviceInfoDTO deviceInfo = getDeviceInfo();
			if(deviceInfo != null)
			{
				logger.log(deviceInfo);
			}
			else
			{
				LOGGER.error("Failed to print device info");
			}
		});
	}

	@Override
	public void register()
	{
		submitRequest(() ->
		{
			URL url = buildUrl(ServiceType.SESSION_MANAGER, Resource.REGISTER,
					getQueryPair(QueryParam.NAME, API_PLUGIN));

			LOGGER.info("Registering plugin");
			BoolResultDTO result = mapToObject(doHttpRequest(url), BoolResultDTO.class);
			if(result != null && result.getIsError())
			{
				String errorMessage = result.gerErrorMessage();
				// The hub reports an already registered plugin as an error; that case is treated
				// as success and not warned about.
				if(!errorMessage.equals("Plugin exists"))
				{
					LOGGER.warn("Got error when registering plugin: " + result.gerErrorMessage());
				}
			}
		});
	}

	@Override
	public void unregister()
	{
		submitRequest(() ->
		{
			URL url = buildUrl(ServiceType.SESSION_MANAGER, Resource.UNREGISTER,
					getQueryPair(QueryParam.NAME, API_PLUGIN));

			LOGGER.info("Un-registering plugin");
			BoolResultDTO result = mapToObject(doHttpRequest(url), BoolResultDTO.class);
			if(result != null && result.getIsError())
			{
				LOGGER.warn("Got error when un-registering plugin: " + result.gerErrorMessage());
			}
		});
	}

	@Override
	public void attachDevice(String deviceId)
	{
		submitRequest(() ->
		{
			URL url = buildUrl(ServiceType.DEVICE_SERVICES, Resource.ATTACH,
					getQueryPair(QueryParam.UID, deviceId));

			LOGGER.info("Attaching device " + deviceId);
			// The lock is held during the HTTP request, so event polling never reads a session
			// while attach is replacing it.
			synchronized(mLock)
			{
				SessionDTO session = mapToObject(doHttpRequest(url), SessionDTO.class);
				// Only a non-null reply with a non-empty session id replaces the stored session;
				// otherwise any earlier session stays in place.
				if(session != null && !session.getSessionId().isEmpty())
				{
					LOGGER.info("Attached device, session ID = " + session.getSessionId());
					mSession = session;
				}
				else
				{
					LOGGER.error("Failed to create session object");
				}
			}
		});
	}

	@Override
	public void releaseDevice()
	{
		submitRequest(() ->
		{
			synchronized(mLock)
			{
				if(mSession != null)
				{
					URL url = buildUrl(ServiceType.DEVICE_SERVICES, Resource.RELEASE,
							getQueryPair(QueryParam.SESSION, mSession.getSessionId()));

					LOGGER.info("Releasing device with session ID: " + mSession.getSessionId());
					BoolResultDTO result = mapToObject(doHttpRequest(url), BoolResultDTO.class);
					if(result != null && result.getIsError())
					{
						LOGGER.error("Failure when releasing device: " + result.gerErrorMessage());
					}
					else if(result != null)
					{
						mSession = null;
					}
				}
				else
				{
					LOGGER.error("Failed to release device (not attached)");
				}
			}
		});
	}

	@Override
	public void outgoingCall(int callId, String contact)
	{
		submitRequest(() ->
		{
			Map<QueryParam, String> query = new HashMap<>();
			query.put(QueryParam.NAME, API_PLUGIN);
			// Call id and contact are sent as small JSON objects, e.g. callID={"Id":"0"} before
			// URL encoding.
			query.put(QueryParam.CALL_ID, getUrlMap("Id", String.valueOf(callId)));
			query.put(QueryParam.CONTACT, getUrlMap("Name", contact));
			query.put(QueryParam.ROUTE, "ToHeadset");

			URL url = buildUrl(ServiceType.CALL_SERVICES, Resource.OUTGOING_CALL, query);
			LOGGER.info("Defining outgoing call to " + contact);
			doHttpRequest(url);
		});
	}

	@Override
	public void incomingCall(int callId, String contact, boolean autoAnswer)
	{
		submitRequest(() ->
		{
			Map<QueryParam, String> query = new HashMap<>();
			query.put(QueryParam.NAME, API_PLUGIN);
			query.put(QueryParam.CALL_ID, getUrlMap("Id", String.valueOf(callId)));
			query.put(QueryParam.CONTACT, getUrlMap("Name", contact));
			query.put(QueryParam.TONES, "Unknown");
			query.put(QueryParam.ROUTE, "ToHeadset");

			URL url = buildUrl(ServiceType.CALL_SERVICES, Resource.INCOMING_CALL, query);
			LOGGER.info("Defining incoming call from " + contact);
			doHttpRequest(url);

			// Answering in the same task guarantees that the answer request follows the
			// incoming-call definition.
			if(autoAnswer)
			{
				syncAnswerCall(callId);
			}
		});
	}

	@Override
	public void answerCall(int callId)
	{
		submitRequest(() -> syncAnswerCall(callId));
	}

	@Override
	public void terminateCall(int callId)
	{
		submitRequest(() ->
		{
			Map<QueryParam, String> query = new HashMap<>();
			query.put(QueryParam.NAME, API_PLUGIN);
			query.put(QueryParam.CALL_ID, getUrlMap("Id", String.valueOf(callId)));

			URL url = buildUrl(ServiceType.CALL_SERVICES, Resource.TERMINATE_CALL, query);
			LOGGER.info("Terminating call with call ID: " + callId);
			doHttpRequest(url);
		});
	}

	@Override
	public void muteCall(boolean mute)
	{
		submitRequest(() ->
		{
			Map<QueryParam, String> query = new HashMap<>();
			query.put(QueryParam.NAME, API_PLUGIN);
			query.put(QueryParam.MUTED, String.valueOf(mute));

			URL url = buildUrl(ServiceType.CALL_SERVICES, Resource.MUTE_CALL, query);
			LOGGER.info((mute ? "Muting" : "Un-muting") + " call");
			doHttpRequest(url);
		});
	}

	@Override
	public List<DeviceEventsDTO.DeviceEvent> getDeviceButtonEvents()
	{
		List<DeviceEventsDTO.DeviceEvent> events = Collections.emptyList();
		// The HTTP request is made while mLock is held, so submitRequest and the session tasks
		// wait for any poll in flight.
		synchronized(mLock)
		{
			if(mSession != null)
			{
				Map<QueryParam, String> query = new HashMap<>();
				query.put(QueryParam.SESSION, mSession.getSessionId());
				query.put(QueryParam.QUEUE, ALL_EVENT_QUEUES);

				URL url = buildUrl(ServiceType.DEVICE_SERVICES, Resource.EVENTS, query);
				String response = doHttpRequest(url);
				// Replies that contain no button-press event are not parsed, so an empty reply
				// from an unreachable hub yields an empty list.
				if(response.contains(QueueEvent.HEADSET_BUTTON_PRESSED.toString())) // skip fully mapping needless events
				{
					DeviceEventsDTO deviceEventsDTO = mapToObject(response, DeviceEventsDTO.class);
					if(deviceEventsDTO != null)
					{
						events = deviceEventsDTO.getEvents();
					}
				}
			}
			else
			{
				LOGGER.error("No session to read device events from");
			}
		}

		return events;
	}

	private void syncAnswerCall(int callId)
	{
		Map<QueryParam, String> query = new HashMap<>();
		query.put(QueryParam.NAME, API_PLUGIN);
		query.put(QueryParam.CALL_ID, getUrlMap("Id", String.valueOf(callId)));

		URL url = buildUrl(ServiceType.CALL_SERVICES, Resource.ANSWER_CALL, query);
		LOGGER.info("Answering call with call ID: " + callId);
		doHttpRequest(url);
	}

	private void submitRequest(Runnable request)
	{
		synchronized(mLock)
		{
			// With no executor, the request is silently dropped.
			if(mRequestExecutor != null)
			{
				mRequestExecutor.submit(request);
			}
		}
	}

	private String doHttpRequest(URL resource)
	{
		// Each request first opens a probe connection through isAvailable. An unreachable hub or a
		// null URL gives an empty string rather than an exception.
		if(isAvailable() && resource != null)
		{
			LOGGER.debug("REQUEST: " + resource.toExternalForm());
			StringBuilder responseBuilder = new StringBuilder();
			try
			{
				HttpURLConnection connection = (HttpURLConnection)resource.openConnection();
				connection.setRequestMethod("GET");
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
				{
					String line;
					while((line = reader.readLine()) != null)
					{
						// Line breaks are dropped; whitespace outside JSON strings carries no
						// meaning.
						responseBuilder.append(line);
					}
				}
			}
			catch(IOException e)
			{
				// On failure, whatever was read so far (often nothing) is returned.
				LOGGER.error("Failed to GET data from " + resource.toExternalForm(), e);
			}
			String response = responseBuilder.toString();
			LOGGER.debug("RESPONSE: " + response);
			return response;
		}
		return "";
	}

	private static URL buildUrl(ServiceType serviceType, Resource resource, Map<QueryParam, String> parameters)
	{
		URL url = null;
		// For example, DEVICE_SERVICES and INFO give "DeviceServices/Info", and parameters {MUTED:
		// "true"} add "?muted=true". Further pairs follow with "&" in HashMap iteration order.
		String path = serviceType + "/" + resource;
		if(parameters != null)
		{
			String queryString = null;
			for(Map.Entry<QueryParam, String> e : parameters.entrySet())
			{
				String encodedValue;
				try
				{
					// Values are form-encoded, so a space becomes "+" and the braces and quotes
					// from getUrlMap are percent-escaped.
					encodedValue = URLEncoder.encode(e.getValue(), "UTF-8");
				}
				catch(UnsupportedEncodingException ex)
				{
					LOGGER.error("Failed to encode query param: " + e.getValue(), ex);
					encodedValue = e.getValue();
				}
				if(queryString == null)
				{
					queryString = "?" + e.getKey() + "=" + encodedValue;
				}
				else
				{
					queryString += "&" + e.getKey() + "=" + encodedValue;
				}
			}
			path += queryString;
		}

		try
		{
			URL serviceUrl = new URL(SERVICE);
			url = new URL(serviceUrl, path);
		}
		catch(MalformedURLException e)
		{
			// A malformed URL yields null, which doHttpRequest turns into an empty reply.
			LOGGER.info("Failed to create URL", e);
		}

		return url;
	}

	private <T> T mapToObject(String json, Class<T> type)
	{
		// Any Jackson failure is logged and null is returned, so every caller checks for null.
		T object = null;
		try
		{
			object = mJsonBinder.readValue(json, type);
		}
		catch(JsonParseException e)
		{
			LOGGER.error("Parse exception while mapping JSON", e);
		}
		catch(JsonMappingException e)
		{
			LOGGER.error("Mapping exception while mapping JSON", e);
		}
		catch(IOException e)
		{
			LOGGER.error("IO exception while mapping JSON", e);
		}

		return object;
	}

	private static Map<QueryParam, String> getQueryPair(QueryParam key, String val)
	{
		Map<QueryParam, String> pair = new HashMap<>();
		pair.put(key, val);
		return pair;
	}

	private static String getUrlMap(String key, String val)
	{
		// escape so that values cannot break out of the JSON string
		String escaped = val == null ? null : val.replace("\\", "\\\\").replace("\"", "\\\"");
		// For example, key "Name" with value a"b gives {"Name":"a\"b"}, and a null value becomes
		// the text null inside the quotes.
		return "{\"" + key + "\":\"" + escaped + "\"}";
	}

	/**
	 * Each enum's toString gives the exact name used on the wire, either as a path segment or as a
	 * query key.
	 */
	private enum ServiceType
	{
		CALL_SERVICES("CallServices"),
		DEVICE_SERVICES("DeviceServices"),
		SESSION_MANAGER("SessionManager");

		private final String name;

		ServiceType(String name)
		{
			this.name =  name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private enum Resource
	{
		ANSWER_CALL("AnswerCall"),
		ATTACH("Attach"),
		EVENTS("Events"),
		INCOMING_CALL("IncomingCall"),
		INFO("Info"),
		MUTE_CALL("MuteCall"),
		OUTGOING_CALL("OutgoingCall"),
		REGISTER("Register"),
		RELEASE("Release"),
		TERMINATE_CALL("TerminateCall"),
		UNREGISTER("Unregister");

		private final String name;

		Resource(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private enum QueryParam
	{
		CALL_ID("callID"),
		CONTACT("contact"),
		MUTED("muted"),
		NAME("name"),
		QUEUE("queue"),
		ROUTE("route"),
		SESSION("sess"),
		TONES("tones"),
		UID("uid");

		private final String name;

		QueryParam(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Matched as a raw substring of the events reply before deciding whether to parse it.
	 */
	private enum QueueEvent
	{
		HEADSET_BUTTON_PRESSED("HeadsetButtonPressed");

		private final String name;

		QueueEvent(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
