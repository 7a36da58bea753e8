/*
 * Gson target for Jamendo track responses: header fields plus the TrackPojo results that
 * JamendoApi turns into Track objects.
 */
package com.prirorio.mp3downloader.jamendo;

import java.util.List;

public class TrackApiResponse {
    public Headers headers;
    public List<TrackPojo> results;

    public class Headers{
        public String status;
        public int code;
        public String results_count;
        public String error_message;
        public String warnings;
    }
}
