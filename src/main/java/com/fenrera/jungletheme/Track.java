/*
 * Keeps a queue of tracking records in memory, stores it as JSON in local storage, and sends it to
 * a server through the shared Controller. get() must follow setContext(). It builds one shared
 * instance and loads the stored queue. trackCounter appends records to the end of the queue, and
 * syncPendingTracking decides whether to start a background TrackingSyncer. That syncer sends at
 * most the first two entries. respHandler then removes acknowledged entries from the head, saves,
 * and forces the next sync. The static queue, id counter, user and instance are shared by all of
 * these.
 */
package com.fenrera.jungletheme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages tracking data locally.
 * Pushes requests for syncing records.
 *
 */
public class Track {
	/**
	 * Each queued entry is shaped {trackId: id string, data: record}. DATA also names the record
	 * array in the stored file. REFID and BUILD are taken out of a record before it is sent.
	 */
	public static final String DATA = "data";
	public static final String TRACKID = "trackId";
	public static final String REFID = "RefId";
	public static final String BUILD = "Build";
	public static final String TRACK_ID_STR = "t";
	
	@SuppressWarnings("unused")
	Thread syncer;

	/**
	 * Time of the last sync reply, kept in the stored file. syncPendingTracking checks it against
	 * the current time.
	 */
	private long lastSync;
	private static User user;
	/**
	 * While set, syncPendingTracking skips its timing checks. It is cleared each time a syncer is
	 * started.
	 */
	private static boolean attemptImmediateSync = false;
	/**
	 * Oldest entry first. The copy-on-write list lets the background syncer read while other calls
	 * add or remove entries.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;
	private int versionCode = 0;
	/**
	 * Last id handed out. Ids run 1..9999 and then wrap to 0.
	 */
	private static int trackingIndex = 0;
	/**
	 * trackId of the last handled sync reply, so a repeated reply for the same id does nothing.
	 */
	private static int lastAcknowledgedIndex = -1;
	/**
	 * When a syncer was last started. Unless forced, this allows one start per 300-unit window.
	 */
	private long lastSyncStart = 0;
	/**
	 * Random value from 1 to 100000, kept in the stored file and sent with every sync.
	 */
	private int origin = 0;
	public static Track track = null;
	public static Context context = null;
	public static Controller trackController = null;

	/**
	 * If User.get() throws here, user stays null. The failure is only logged, and
	 * syncPendingTracking then logs and skips.
	 */
	private Track() {
		lastSync = 0;
		try {
			user = User.get();
			if (trackController == null) {
				trackController = new Controller(
						"ws://tracking.example:9993/ws");
			}
		} catch (Exception e) {
			Log.i("JungleTheme", "No tracking data yet");
		}

	}

	/**
	 * The stored queue is loaded only when the instance is first created, not on later calls.
	 */
	public static Track get() throws Exception {
		if (context != null) {
			if (track == null) {
				track = new Track();
				track.load();
			}
		} else {
			throw new Exception(
					"Tracking context needs to be set before getting tracking object.");
		}
		return track;
	}

	public static void setContext(Context c) {
		context = c;
	}

	public static boolean attemptSync() {
		return attemptImmediateSync;
	}
	
	private static void setAttemptSync(boolean syncFlag) {
		attemptImmediateSync = syncFlag;
	}

	public long getLastSync() {
		return lastSync;
	}

	public CopyOnWriteArrayList<JSONObject> getTrackingData() {
		return trackingData;
	}

	public int getNumEntries() {
		return trackingData.size();
	}

	/**
	 * Any exception, such as a missing item, bad JSON or a missing lastSync, leads to an empty
	 * queue and a new origin. Example: a stored trackingIndex of 41 with 3 records gives entries
	 * with ids 42, 43 and 44, and the counter ends at 44.
	 */
	private void load() {
		CopyOnWriteArrayList<JSONObject> newTrackingData;
		try {
			String trackingDataJsonStr = Cocos2dxLocalStorage.getItem("jm_native_track.json");
			JSONObject json = new JSONObject(trackingDataJsonStr);
			JSONArray trackingJsonArr = json.getJSONArray(DATA);
			if (json.has("trackingIndex")) {
				// The counter is set from the file before the loop, so loaded entries and new
				// records take the ids after it.
				trackingIndex = json.getInt("trackingIndex");
			}
			newTrackingData = new CopyOnWriteArrayList<JSONObject>();
			for (int i = 0; i < trackingJsonArr.length(); i++) {
				JSONObject finalJson = (new JSONObject()).put(TRACKID, getNextTrackingIndex() + "").put(DATA, trackingJsonArr.getJSONObject(i));
				
				newTrackingData.add(finalJson);
			}
			trackingData = newTrackingData;
			lastSync = json.getLong("lastSync");
			if (json.has("origin")) {
				origin = json.getInt("origin");
			} else {
				origin = Util.getRandomIntInRange(1, 100000);
				Log.i("JungleTheme", "Creating new origin:" + origin);
			}
			
			getVersionCode();

		} catch (Exception e) {
			Log.i("JungleTheme", "No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			origin = Util.getRandomIntInRange(1, 100000);
			Log.i("JungleTheme", "Creating new origin:" + origin);
		}

	}

	/**
	 * Caches the result after the first successful lookup. Zero means the value was never read or
	 * the lookup failed, so a failed lookup is tried again on the next call.
	 */
	public int getVersionCode() {
		if (versionCode == 0) {
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (Exception e) {
				versionCode = 0;
			}
		}
		return versionCode;
	}

	/**
	 * Ids are not stored, only record payloads. load gives out new ids from the saved counter.
	 * Returns false after reporting any exception.
	 */
	public boolean save() {
		boolean retVal = true;
		try {
			JSONObject json = new JSONObject();
			Iterator<JSONObject> dataIter = trackingData.iterator();
			JSONArray finalArr = new JSONArray();
			JSONObject trackObj = null;
			while(dataIter.hasNext()) {
				trackObj = dataIter.next();
				finalArr.put(trackObj.getJSONObject(DATA));
			}
			json.put(DATA, finalArr);
			json.put("lastSync", lastSync);
			json.put("origin", origin);
			// Saving the counter keeps new ids moving forward after a reload instead of starting
			// again at 1.
			json.put("trackingIndex", trackingIndex);
			Cocos2dxLocalStorage.setItem("jm_native_track.json", json.toString());
		} catch (Exception e) {
			retVal = false;
			Crashlytics.logException(e);
		}

		return retVal;
	}

	/**
	 * Entry point for native code. classs must be non-null here because startsWith is called on it
	 * before trackCounter replaces nulls.
	 */
	public static void trackCounterCpp(String kingdom, String phylum,
			String classs, String order, String family, String genus,
			String species, String count, String oppId) {
		// Skip engine log lines forwarded from native code
		if (classs.startsWith("JS: DEBUG::") ||
				classs.startsWith("[WebSocket::init]") ||
				classs.startsWith("JS: TRACE::") ||
				classs.startsWith("JS: INFO::") ||
				classs.startsWith("JS: WARNING::") ||
				classs.startsWith("Number of") ||
				classs.startsWith("cocos2d: SpriteBatchNode:") ||
				classs.startsWith("Inner ") ||
				classs.startsWith("jsbindings: finalizing JS") ||
				classs.startsWith("cocos2d: fullPathForFilename:") ||
				classs.startsWith("\n") ||
				classs.startsWith("debug info:") ||
				classs.startsWith("basic_object_finalize") ||
				classs.startsWith("In the")) {
			return;
		}
		trackCounter(kingdom, phylum,
			classs, order, family, genus,
			species, count, oppId);
	}

	/**
	 * Records only when kingdom is non-empty. Other null fields become "", and a null count
	 * becomes "0". This needs get() and the User to be loaded first, since it reads user and
	 * track. Exceptions are reported, not thrown.
	 */
	public static void trackCounter(String kingdom, String phylum,
		String classs, String order, String family, String genus,
		String species, String count, String oppId) {
		try {
			if (kingdom != null && !"".equals(kingdom)) {
				if (phylum == null) {
					phylum = "";
				}
				if (classs == null) {
					classs = "";
				}
				if (order == null) {
					order = "";
				}
				if (family == null) {
					family = "";
				}
				if (genus == null) {
					genus = "";
				}
				if (species == null) {
					species = "";
				}
				if (count == null) {
					count = "0";
				}
				if (oppId == null) {
					oppId = "";
				}

				// The id is taken before the size check, so a dropped record leaves a gap.
				// Example: if id 7 is dropped, the next record gets 8.
				int trackId = getNextTrackingIndex();
				JSONObject countData = new JSONObject();
				countData.put("Kingdom", kingdom);
				countData.put("Phylum", phylum);
				countData.put("Class", classs);
				countData.put("Order", order);
				countData.put("Family", family);
				countData.put("Genus", genus);
				countData.put("Species", species);
				countData.put("Count", count);
				countData.put("OppId", oppId);
				countData.put("CreatedC", Util.getCurrentTimestamp());
				// The reference id and build are stored with each record so the syncer can send
				// them as request parameters.
				countData.put(REFID, user.getRefId());
				countData.put(BUILD, track.getVersionCode() + "");
				countData.put(TRACK_ID_STR, trackId);
				
				int dataLength = countData.toString().length();
				if (dataLength < 600) {
					JSONObject finalJson = (new JSONObject()).put(TRACKID, trackId + "").put(DATA, countData);
					trackingData.add(finalJson);
				} else {
					Log.i("JungleTheme", "Dropping tracking coz its too long:" + countData);
				}

			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Example: at 9999 the counter goes to 10000 % 10000 = 0.
	 */
	private static int getNextTrackingIndex() {
		trackingIndex++;
		trackingIndex = trackingIndex % 10000;
		return trackingIndex;
	}

	/**
	 * Handles server replies; only "sync" is acted on. A failed reply still counts two entries as
	 * saved. Entries are removed only when the reply's trackId equals the head entry's id.
	 * Example: head 42 with trackId "42" and savedCount "2" removes entries 42 and 43.
	 */
	public static void respHandler(String action, JSONObject data, boolean success) {
		if (action.equals("sync")) {
			try {
				track = Track.get();
				track.lastSync = Util.getCurrentTimestamp();
				int trackId = Integer.parseInt(data.getString(Track.TRACKID));
				int savedCount = 2;
				if (!success) {
					savedCount = 2;
				} else {
					savedCount = Integer.parseInt(data.getString("savedCount"));
				}
				if (lastAcknowledgedIndex != trackId) {
					lastAcknowledgedIndex = trackId;
					// org.json's getInt turns the stored id string, such as "42", into an int for
					// this comparison.
					if (trackId == trackingData.get(0).getInt(TRACKID)) {
						for (int i = 0; i < savedCount; i++) {
							trackingData.remove(0);
						}
					}
					track.save();
					// The forced call keeps sending batches until the queue is empty or a check
					// below fails.
					track.syncPendingTracking(true, false);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		} else {
			Log.i("JungleTheme", "Unknown action received from server.Action:" + action + ";Data:" + data);
		}
	}

	/**
	 * Starts a syncer only when the refId is non-empty, the queue has entries and the device is
	 * online. Beyond that, either both timers must be older than 300, or the flag, retrySync or
	 * force must be set. Example: with now 1000, lastSync 650 and lastSyncStart 800, the gaps are
	 * 350 and 200, so an unforced call does nothing.
	 */
	public void syncPendingTracking(boolean force, boolean retrySync) {
		if (user != null && track != null) {
			long now = Util.getCurrentTimestamp();
			
			boolean serverSyncTimeBreached = false;
			// A lastSync later than now also counts as elapsed, so a clock moved backwards cannot
			// block syncing.
			if (now - track.getLastSync() > 300 || 
				track.getLastSync() > now) {
				serverSyncTimeBreached = true;
			}
			

			
			boolean syncStartTimeBreached = false;
			if (now - lastSyncStart > 300) {
				syncStartTimeBreached = true;
			} 
			
			if (!user.getRefId().equals("")
					&& ((serverSyncTimeBreached && syncStartTimeBreached) || attemptSync() || retrySync || force)) {
				if (track.getNumEntries() > 0 && Util.isOnline()) {
					try {
						// The start time is recorded before the task is run, so calls that come
						// soon after see the new window.
						lastSyncStart = now;
						new TrackingSyncer().execute("");
						setAttemptSync(false);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}
			}
		} else {
			Log.i("JungleTheme", "User or track null:" + user + ";" + track);
		}
	}

	public void syncTracking() {
		syncPendingTracking(false, false);
	
	}

	/**
	 * Runs on a background thread and sends one request built from the head of the queue.
	 */
	private class TrackingSyncer extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... aurl) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("gameId", Integer.toString(7));
			params.put("client", Integer.toString(0));
			params.put("origin", Integer.toString(origin));
			String refIdToUse = "";
			String buildUsed = "";
			CopyOnWriteArrayList<JSONObject> trackingData = Track.track.getTrackingData();
			try {
				JSONArray finalTrackArray = new JSONArray();
				JSONObject finalJson;
				JSONObject currentJson;
				int trackingLength = 0;
				JSONObject trackEntryJson;
				// Collects the first one or two entries. Each payload is copied so that taking out
				// REFID and BUILD leaves the queued record unchanged. The last collected entry's
				// values win. Example: with 5 queued entries, entries 0 and 1 are sent and
				// trackingLength ends at 2.
				do {
					if (trackingLength == trackingData.size()) {
						break;
					}
					finalJson = trackingData.get(trackingLength);
					currentJson = new JSONObject(finalJson.getJSONObject(DATA).toString());
					if (currentJson.has(REFID)) {
						refIdToUse = currentJson.getString(REFID);
						currentJson.remove(REFID);
					}
					if (currentJson.has(BUILD)) {
						buildUsed = currentJson.getString(BUILD);
						currentJson.remove(BUILD);
					} else {
						Log.i("JungleTheme", "no build info");
					}
					finalTrackArray.put(currentJson);
					trackingLength++;
				} while (trackingLength < 2 && trackingLength < trackingData.size());
				// Falls back to the current user's refId and the cached version code when the
				// records carry none.
				if ("".equals(refIdToUse)) {
					refIdToUse = user.getRefId();
				}

				if ("".equals(buildUsed)) {
					buildUsed = versionCode + "";
				}
				params.put("build", buildUsed);
				params.put("refId", refIdToUse);
				params.put("tracking", finalTrackArray.toString());
				// respHandler compares the trackId in the reply with this head id before it
				// removes anything.
				trackEntryJson = trackingData.get(0);
				params.put("trackId", trackEntryJson.getString(TRACKID));
				// A request of 600 characters or longer is sent with the head entry alone. If it is
				// still too long, the head entry is discarded and a retry is forced.
				if (params.toString().length() >= 600 && trackingLength > 1) {
					params.put("tracking", new JSONArray().put(finalTrackArray.get(0)).toString());
				}
				if (params.toString().length() < 600) {
					trackController.clearPreviousMessages();
					trackController.sendRequest("track", "sync", params);
				} else {
					// retrySync true skips the timers, so the next head entry is tried right away.
					trackingData.remove(0);
					Log.i("JungleTheme",
							"Tracking data too large:" + params.toString());
					track.syncPendingTracking(false, true);
				}
			} catch (Exception e1) {
				Crashlytics.logException(e1);

			}

			return null;
		}

	}

}
