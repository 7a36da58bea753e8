/*
 * Fetches Jamendo track lists and single tracks over HTTP and hands them to callers through
 * TaskCompleteResult callbacks. Each public request first checks an in-memory cache (the static
 * apiCache for lists, Track's registry for single tracks) and answers at once on a hit. On a miss
 * it picks, by a remote-config percentage, either the reflector server or the Jamendo API
 * directly, and starts an AsyncTask. A reflector request carries the direct Jamendo URL as its
 * fallback, so an empty or failed reflector answer triggers one more task against Jamendo before
 * null is reported. Gson parses responses into TrackApiResponse, and pojoToTrack turns each result
 * into a shared Track object.
 */
package com.prirorio.mp3downloader.jamendo;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class JamendoApi {
    /**
     * Created eagerly; the private constructor leaves instance() as the only way to reach it.
     */
    private static JamendoApi instance = new JamendoApi();
    private static String TAG = "Jamendo API";
    /**
     * Format arguments in order: client id, boost ordering taken from a POPULARITY name, and
     * search text, which getPopularTracks leaves empty.
     */
    private static String SEARCH_API_URL = "https://api.jamendo.com/v3.0/tracks/?client_id=%s&format=json&limit=all&boost=%s&search=%s";
    private static String GET_TRACK_API_URL = "https://api.jamendo.com/v3.0/tracks/?client_id=%s&format=json&id=%s";
    /**
     * Used by generateDownloadUrl with the client id and a track id to build the URL of a track's
     * audio file.
     */
    private static String AUDIO_DOWNLOAD_URL = "http://api.jamendo.com/v3.0/tracks/file/?client_id=%s&id=%s";

    /**
     * The reflector list endpoint takes either a popularity name or a search term as its only path
     * argument, so popular lists, searches and genres all share one route.
     */
    private static String REFLECTOR_LIST_API_URL = "http://jreflector.example:5678/list/%s";
    private static String REFLECTOR_TRACK_API_URL = "http://jreflector.example:5678/track/%s";

    /**
     * Set by initialize; every Jamendo URL built here and by generateDownloadUrl embeds it.
     */
    private String clientId;
    /**
     * Shared by both task classes to parse response bodies into TrackApiResponse.
     */
    private Gson gson = new GsonBuilder().create();

    /**
     * Receives a result or null; it is called on the caller's thread on a cache hit, and from
     * onPostExecute after a network fetch.
     */
    public interface TaskCompleteResult<T> {
        void onComplete(T output);
    }

    /**
     * Lists are kept here and never removed by this class, keyed by popularity name, raw search
     * term or lowercased genre; all these keys share one map. Only successful non-empty results
     * are stored, by DownloadTrackList.onPostExecute, so a failed request is simply tried again on
     * the next call.
     */
    private static Map<String, List<Track>> apiCache = new HashMap<>();

    /*****************************************************************************************************************
     * singleton
     * **************************************************************************************************************/
    private JamendoApi() {
    }

    public static JamendoApi instance() {
        return instance;
    }

    /*****************************************************************************************************************
     * init
     * **************************************************************************************************************/
    public void initialize(String clientId) {
        // Must run before any request; until then clientId is null and String.format writes it
        // into URLs as the text null.
        this.clientId = clientId;
    }

    /*****************************************************************************************************************
     * get tracks
     * **************************************************************************************************************/


    public enum POPULARITY {
        popularity_week,
        popularity_month,
        popularity_total,
    }

    /**
     * Loads the track list ordered by the given popularity window, from the cache when present.
     */
    public void getPopularTracks(final Activity activity, final POPULARITY popularity, final TaskCompleteResult<List<Track>> taskCompleteResult) {

        // Logged on every call, hit or miss; the Reflector Call or API Call event below is logged
        // only on a cache miss.
        Answers.getInstance().logCustom(new CustomEvent("Jamendo Inner Call").putCustomAttribute("Type", popularity.name()));

        // The popularity name, e.g. popularity_week, serves both as the cache key and as the
        // reflector path.
        if (apiCache.containsKey(popularity.name())) {
            taskCompleteResult.onComplete(apiCache.get(popularity.name()));
        }else {
            // The search text is empty, so the Jamendo query is ordered only by the boost, e.g.
            // boost=popularity_month&search= with nothing after it.
            String mainUrl = String.format(SEARCH_API_URL, clientId, popularity.name(),"");
            String reflectorUrl = String.format(REFLECTOR_LIST_API_URL, popularity.name());
            Log.i(TAG,"jamendo url:"+mainUrl);
            Log.i(TAG,"reflector url:"+reflectorUrl);
            Random random = new Random();
            // the remote config decides which share of calls goes straight to jamendo instead of the reflector
            if (random.nextInt(100) >= RemoteConfig.getInstance().getLong("JAMENDO_API_CALL_PERCENT")){
                Answers.getInstance().logCustom(new CustomEvent("Reflector Call").putCustomAttribute("Type", "Popularity"));
                // The direct Jamendo URL is passed along as nextUrl, so it is tried once if the
                // reflector returns nothing.
                new DownloadTrackList(activity, popularity.name(), mainUrl,taskCompleteResult).execute(reflectorUrl);
            }else {
                Answers.getInstance().logCustom(new CustomEvent("API Call").putCustomAttribute("Type", "Popularity"));
                // No fallback here: a failure reports null to the callback.
                new DownloadTrackList(activity, popularity.name(), null, taskCompleteResult).execute(mainUrl);
            }
        }
    }

    /**
     * Searches by free text with month popularity as the boost; the raw term, not its encoded
     * form, is the cache key.
     */
    public void searchTrack(final Activity activity, final String searchTerm, final TaskCompleteResult<List<Track>> taskCompleteResult) {
        Answers.getInstance().logCustom(new CustomEvent("Jamendo Inner Call").putCustomAttribute("Type", "search"));
        if (apiCache.containsKey(searchTerm)) {
            taskCompleteResult.onComplete(apiCache.get(searchTerm));
        }else {
            // Uri.encode escapes spaces and reserved characters so the term stays inside the
            // search parameter, e.g. rock & roll becomes rock%20%26%20roll.
            String mainUrl = String.format(SEARCH_API_URL, clientId, POPULARITY.popularity_month.toString(),Uri.encode(searchTerm));
            String reflectorUrl = String.format(REFLECTOR_LIST_API_URL, Uri.encode(searchTerm));
            Log.i(TAG,"jamendo url:"+mainUrl);
            Log.i(TAG,"reflector url:"+reflectorUrl);
            Random random = new Random();
            if (random.nextInt(100) >= RemoteConfig.getInstance().getLong("JAMENDO_API_CALL_PERCENT")){
                Answers.getInstance().logCustom(new CustomEvent("Reflector Call").putCustomAttribute("Type", "Search"));
                new DownloadTrackList(activity, searchTerm, mainUrl, taskCompleteResult).execute(reflectorUrl);
            }else {
                Answers.getInstance().logCustom(new CustomEvent("API Call").putCustomAttribute("Type", "Search"));
                new DownloadTrackList(activity, searchTerm, null, taskCompleteResult).execute(mainUrl);
            }
        }
    }

    /**
     * Works like searchTrack, but the term is lowercased first, so Rock and rock share one cache
     * entry and one request.
     */
    public void searchForGenre(final Activity activity, String searchTerm, final TaskCompleteResult<List<Track>> taskCompleteResult) {
        searchTerm = searchTerm.toLowerCase();
        Answers.getInstance().logCustom(new CustomEvent("Jamendo Inner Call").putCustomAttribute("Type", searchTerm));
        if (apiCache.containsKey(searchTerm)) {
            taskCompleteResult.onComplete(apiCache.get(searchTerm));
        }else {
            // Unlike searchTrack, the genre goes into both URLs without Uri.encode.
            String mainUrl = String.format(SEARCH_API_URL, clientId, POPULARITY.popularity_month.toString(),searchTerm);
            String reflectorUrl = String.format(REFLECTOR_LIST_API_URL, searchTerm);
            Log.i(TAG,"jamendo url:"+mainUrl);
            Log.i(TAG,"reflector url:"+reflectorUrl);
            Random random = new Random();
            if (random.nextInt(100) >= RemoteConfig.getInstance().getLong("JAMENDO_API_CALL_PERCENT")){
                Answers.getInstance().logCustom(new CustomEvent("Reflector Call").putCustomAttribute("Type", "Genre"));
                new DownloadTrackList(activity, searchTerm, mainUrl, taskCompleteResult).execute(reflectorUrl);
            }else {
                Answers.getInstance().logCustom(new CustomEvent("API Call").putCustomAttribute("Type", "Genre"));
                new DownloadTrackList(activity, searchTerm, null, taskCompleteResult).execute(mainUrl);
            }
        }
    }

    /**
     * Fetches one track by id; the callback receives the Track, or null when no source returns a
     * result.
     */
    public void getTrack(final Activity activity, String trackId, final TaskCompleteResult<Track> taskCompleteResult) {

        Answers.getInstance().logCustom(new CustomEvent("Jamendo Inner Call").putCustomAttribute("Type", "track"));
        // Reuses a track already filled by any earlier list or track response, since pojoToTrack
        // marks registered tracks complete; tracks known only by id fall through to a fetch.
        Track track = Track.getCompleteTrack(trackId);
        if (track != null){
            taskCompleteResult.onComplete(track);
        }else {
            // This query filters by id, and DownloadTrack keeps only the first result.
            String mainUrl = String.format(GET_TRACK_API_URL, clientId, trackId);
            String reflectorUrl = String.format(REFLECTOR_TRACK_API_URL, trackId);
            Log.i(TAG,"jamendo url:"+mainUrl);
            Log.i(TAG,"reflector url:"+reflectorUrl);
            Random random = new Random();
            if (random.nextInt(100) >= RemoteConfig.getInstance().getLong("JAMENDO_API_CALL_PERCENT")){
                Answers.getInstance().logCustom(new CustomEvent("Reflector Call").putCustomAttribute("Type", "Track"));
                new DownloadTrack(activity, mainUrl, taskCompleteResult).execute(reflectorUrl);
            }else {
                Answers.getInstance().logCustom(new CustomEvent("API Call").putCustomAttribute("Type", "Track"));
                new DownloadTrack(activity, null, taskCompleteResult).execute(mainUrl);
            }
        }
    }

    /*********************************
     * utilities
     */
    public String generateDownloadUrl(String trackId){
        // Fills the client id and track id into the file endpoint's query, e.g.
        // client_id=abc&id=42.
        return String.format(AUDIO_DOWNLOAD_URL,clientId,trackId);
    }

    private Track pojoToTrack(TrackPojo pojo){
        // newTrack returns the already registered Track for this id if there is one. The
        // assignments below then overwrite it in place, and every holder of that object sees the
        // new values.
        Track track = Track.newTrack(pojo.id);
        track.name = pojo.name;
        track.imageUrl = pojo.image;
        track.shareurl = pojo.shareurl;
        track.duration = pojo.duration;
        track.artist_name = pojo.artist_name;
        track.audiodownload = pojo.audiodownload;
        track.license_ccurl = pojo.license_ccurl;
        // Lets Track.getCompleteTrack return this track, so getTrack can skip the network for it.
        track.isComplete = true;
        return track;
    }

    /*****************************************************************************************************************
     * download threads
     * **************************************************************************************************************/
    private class DownloadTrack extends AsyncTask<String,String,TrackApiResponse> {
        private Activity activity;
        private TaskCompleteResult<Track> taskCompleteResult;
        /**
         * Fallback URL tried once when this task's result is empty; null means this is the last
         * attempt.
         */
        private String nextUrl;
        public DownloadTrack(Activity activity, String nextUrl, TaskCompleteResult<Track> taskCompleteResult) {
            this.activity = activity;
            this.nextUrl = nextUrl;
            this.taskCompleteResult = taskCompleteResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TrackApiResponse response) {
            super.onPostExecute(response);
            // Null covers a non-200 status, a caught exception or an empty body in doInBackground;
            // an empty results list is handled the same way.
            if (response == null || response.results == null || response.results.size() == 0){
                if (nextUrl == null || nextUrl.isEmpty()){
                    taskCompleteResult.onComplete(null);
                }else {
                    Answers.getInstance().logCustom(new CustomEvent("API Call").putCustomAttribute("Type", "Error from reflector - Track"));
                    // The retry task gets null as its own fallback, which limits the chain to two
                    // requests.
                    new DownloadTrack(activity, null, taskCompleteResult).execute(nextUrl);
                }
            }else {
                // Only the first result is used; with the id filter that is the requested track.
                Track track = pojoToTrack(response.results.get(0));
                taskCompleteResult.onComplete(track);
            }
        }

        @Override
        protected TrackApiResponse doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            try {
                // strings[0] is the single URL passed to execute.
                URL url = new URL(strings[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Limits connecting to 5000 ms; a connect timeout raises the
                // SocketTimeoutException handled below.
                urlConnection.setConnectTimeout(5000);
                // Any status other than 200 skips parsing and falls through to return null, which
                // then triggers the fallback.
                if (urlConnection.getResponseCode() == 200){
                    //success
                    InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader streamReader = new BufferedReader(
                            new InputStreamReader(responseStream));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    // Lines are joined without separators; JSON needs none between tokens, so
                    // parsing is unaffected.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    responseStream.close();
                    // Gson maps the JSON fields onto TrackApiResponse and its TrackPojo list by
                    // name.
                    return gson.fromJson(responseStrBuilder.toString(),TrackApiResponse.class);
                }
            } catch (SocketTimeoutException e) {
                // doInBackground runs off the main thread, so the toast is posted to the
                // activity's UI thread; the method then still returns null.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (MalformedURLException e){
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                urlConnection.disconnect();
            }
            // Reached after any caught exception or a non-200 status.
            return null;
        }
    }



    /**
     * Fetches and falls back in the same way as DownloadTrack, but converts every result and
     * caches the list under cacheKey.
     */
    private class DownloadTrackList extends AsyncTask<String,String,TrackApiResponse> {
        private Activity activity;
        private TaskCompleteResult<List<Track>> taskCompleteResult;
        /**
         * Key the list is stored under on success; it is passed unchanged to the fallback task, so
         * a Jamendo result is cached under the same key.
         */
        private String cacheKey;
        private String nextUrl;
        public DownloadTrackList(Activity activity, String cacheKey, String nextUrl, TaskCompleteResult<List<Track>> taskCompleteResult) {
            this.activity = activity;
            this.taskCompleteResult = taskCompleteResult;
            this.cacheKey = cacheKey;
            this.nextUrl = nextUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TrackApiResponse response) {
            super.onPostExecute(response);
            if (response == null || response.results == null || response.results.size() == 0){
                //if response is null or size is zero try secondary url
                if (nextUrl == null || nextUrl.isEmpty()){
                    //no fallback left
                    taskCompleteResult.onComplete(null);
                }else {
                    Answers.getInstance().logCustom(new CustomEvent("API Call").putCustomAttribute("Type", "Error from reflector - List"));
                    // Same cacheKey with a null fallback, so there is at most one retry.
                    new DownloadTrackList(activity, cacheKey, null, taskCompleteResult).execute(nextUrl);
                }

            }else {
                // A new list for each response, but its Track elements are the shared registry
                // objects.
                List<Track> trackList = new ArrayList<>();
                for (TrackPojo item : response.results){

                    trackList.add(pojoToTrack(item));
                }
                // Caching happens before the callback, so a call made from inside onComplete with
                // the same key already hits the cache.
                apiCache.put(cacheKey,trackList);
                taskCompleteResult.onComplete(trackList);
            }
        }

        @Override
        protected TrackApiResponse doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strings[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                // The status is read once into statusCode; the log line below queries the
                // connection again only for display.
                int statusCode = urlConnection.getResponseCode();
                Log.d(TAG, "Http reponse code: "+urlConnection.getResponseCode()+" ##### message: "+urlConnection.getResponseMessage());
                if (statusCode == 200){
                    //success
                    InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader streamReader = new BufferedReader(
                            new InputStreamReader(responseStream));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    responseStream.close();
                    return gson.fromJson(responseStrBuilder.toString(),TrackApiResponse.class);
                }
            } catch (SocketTimeoutException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                });
                // Also logs the timeout with its stack trace, which DownloadTrack does not.
                Log.w(TAG, e);
            } catch (MalformedURLException e){
                e.printStackTrace();
            }catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
                e.printStackTrace();
            }
            finally {
                urlConnection.disconnect();
            }
            return null;
        }
    }
}
