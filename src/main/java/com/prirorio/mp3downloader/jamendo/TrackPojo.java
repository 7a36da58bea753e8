/*
 * Plain JSON record of a track that Utils writes and reads back.
 */
package com.prirorio.mp3downloader.jamendo;

public class TrackPojo {

    public String id;
    public String name, image;
    public String shareurl, artist_name, audiodownload, license_ccurl;
    public long duration;
}
