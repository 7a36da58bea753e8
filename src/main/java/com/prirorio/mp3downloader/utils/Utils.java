/*
 * Saves a list of tracks as JSON in app-private storage and rebuilds tracks from that file.
 * writeListToFile copies each Track into a TrackPojo, serializes the list with Gson and overwrites
 * the file. readDownloadedTracksFromFile reads the text back, parses it into TrackPojo objects and
 * copies their fields onto tracks obtained from Track.newTrack. Read and write errors are logged
 * rather than thrown.
 */
package com.prirorio.mp3downloader.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.jamendo.TrackPojo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static void writeListToFile(Context context, List<Track> tracks, String fileName) {
        Gson gson = new GsonBuilder().create();
        List<TrackPojo> pojos = new ArrayList<>();
        // Only the fields listed here survive a round trip. The cached bitmap is not stored, and
        // the completeness flag is recomputed on read.
        for (Track track : tracks) {
            TrackPojo pojo = new TrackPojo();
            pojo.id = track.id;
            pojo.name = track.name;
            pojo.image = track.imageUrl;
            pojo.shareurl = track.shareurl;
            pojo.duration = track.duration;
            pojo.artist_name = track.artist_name;
            pojo.audiodownload = track.audiodownload;
            pojo.license_ccurl = track.license_ccurl;

            pojos.add(pojo);
        }
        writeToFile(context, fileName, gson.toJson(pojos));
    }

    public static void readDownloadedTracksFromFile(Context context, String fileName) {
        String trackListJson = readFromFile(context, fileName);
        Gson gson = new GsonBuilder().create();
        // A missing file parses from [] to an empty list. An empty file gives Gson empty input and
        // a null result, which is handled below.
        List<TrackPojo> pojos = gson.fromJson(trackListJson, new TypeToken<List<TrackPojo>>() {
        }.getType());
        if (pojos == null) {
            return;
        }
        for (TrackPojo pojo : pojos) {
            // The method returns nothing, so the parsed tracks are kept only if Track.newTrack
            // keeps them.
            Track track = Track.newTrack(pojo.id);

            track.name = pojo.name;
            track.imageUrl = pojo.image;
            track.shareurl = pojo.shareurl;
            track.duration = pojo.duration;
            track.artist_name = pojo.artist_name;
            track.audiodownload = pojo.audiodownload;
            track.license_ccurl = pojo.license_ccurl;
            // A track counts as complete only when both links are non-empty. For example, a saved
            // shareurl with a null license_ccurl gives false.
            track.isComplete = pojo.shareurl != null && !pojo.shareurl.isEmpty() && pojo.license_ccurl != null && !pojo.license_ccurl.isEmpty();
        }
    }

    private static void writeToFile(Context context, String fileName, String data) {
        // MODE_PRIVATE replaces any existing file, so each write stores the whole list.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private static String readFromFile(Context context, String fileName) {
        String ret = "[]";
        try (InputStream inputStream = context.openFileInput(fileName)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks. Gson's default output is on one line and escapes
                // newlines inside strings, so joining the lines loses nothing.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }
}
