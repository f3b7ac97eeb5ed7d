/*
 * Collects media statistics samples per call and turns them into a JSON call quality report on
 * request. register appends samples keyed by call, and purgeToJson removes a call's samples. It
 * then builds a payload with application info, JVM and OS properties, call details, and one entry
 * per sample holding the rx and tx packet and loss counts of each stream. The map is shared by
 * these methods and the release hook, and every change to it happens while holding the map's own
 * monitor.
 */
package se.valtatix.ida;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.phone.Softphone;
import se.valtatix.phone.StreamStatistics;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Utils;

public final class CallQualityCollector implements Application.ApplicationComponent
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CallQualityCollector.class);

    /**
     * Samples per call, in registration order. A list is only added to while the map's monitor is
     * held, and once removed by purgeToJson no other method can reach it.
     */
    private final ConcurrentHashMap<Softphone.SoftphoneCall, ArrayList<Softphone.MediaStatistics>> mStatistics
        = new ConcurrentHashMap<Softphone.SoftphoneCall, ArrayList<Softphone.MediaStatistics>>();

    public void register(Softphone.SoftphoneCall call, Softphone.MediaStatistics mediaStatistics)
    {
        if (call == null)
            throw new IllegalArgumentException("Call must not be null");
        if (mediaStatistics == null)
            throw new IllegalArgumentException("Media statistics must not be null");
        // The lock makes containsKey, put and add one step, so two threads registering the first
        // sample of the same call never create two lists and lose a sample.
        synchronized (mStatistics) {
            if (!mStatistics.containsKey(call)) {
                mStatistics.put(call, new ArrayList<Softphone.MediaStatistics>());
            }
            mStatistics.get(call).add(mediaStatistics);
        }
    }

    public JSONObject purgeToJson(Softphone.SoftphoneCall call)
    {
        if (call == null)
            throw new IllegalArgumentException("Call must not be null");
        ArrayList<Softphone.MediaStatistics> data = null;
        synchronized (mStatistics) {
            // The entry is removed rather than read, so each call's samples are reported at most
            // once and a second purge of the same call returns null.
            data = mStatistics.remove(call);
        }
        // A call that was never registered, or has no samples, yields null rather than an empty
        // report.
        if (data == null || data.isEmpty())
            return null;

        try {
            JSONObject payload = new JSONObject();
            JSONObject system = new JSONObject();
            JSONObject callInfo = new JSONObject();
            JSONArray callStats = new JSONArray();
            JSONObject javaenv = new JSONObject();
            JSONObject application = new JSONObject();

            payload.put("system", system);
            payload.put("call", callInfo);
            system.put("java", javaenv);
            system.put("application", application);


            application.put("name", "Desktop");
            application.put("version", Utils.getVersion());
            callInfo.put("duration", call.getDuration());
            callInfo.put("samples", callStats);
            callInfo.put("remote_number", call.getRemoteNumber());
            // The hangup cause is written as its enum constant name in lower case.
            callInfo.put("hangup_cause", call.getHangupCause().name().toLowerCase());

            for (String propkey : new String[]{
                    "java.version", "java.vm.version", "java.vm.vendor", "os.name", "os.arch",
                    "os.version"}) {
                javaenv.put(propkey, System.getProperty(propkey));
            }

            for (Softphone.MediaStatistics ms : data) {
                JSONObject sample = new JSONObject();
                JSONArray streams = new JSONArray();

                sample.put("time", ms.getSampleTime());
                sample.put("media", ms.getMediaActive());
                sample.put("streams", streams);

                // One stream object per index, each pairing receive and transmit figures; a sample
                // with two streams gives a two-element streams array.
                for (int i = 0; i < ms.getNumStreams(); i++) {
                    JSONObject stream = new JSONObject();
                    stream.put("rx", dumpStreamStatistics(ms.getRxStreamStatistics(i)));
                    stream.put("tx", dumpStreamStatistics(ms.getTxStreamStatistics(i)));
                    streams.put(stream);
                }

                callStats.put(sample);
            }

            return payload;
        } catch (JSONException e) {
            // The samples were already removed from the map, so after a JSON error they are
            // dropped and the method returns null.
            LOGGER.error("Error formatting call quality report", e);
        }
        return null;
    }

    private static JSONObject dumpStreamStatistics(StreamStatistics stat) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("packets", stat.getPackets());
        result.put("loss", stat.getLoss());
        return result;
    }

    @Override
    public void releaseApplicationResources()
    {
        synchronized (mStatistics) {
            mStatistics.clear();
        }
    }

    @Override
    public boolean hasApplicationResources()
    {
        // True while any call still has samples that have not been purged.
        return !mStatistics.isEmpty();
    }
}
