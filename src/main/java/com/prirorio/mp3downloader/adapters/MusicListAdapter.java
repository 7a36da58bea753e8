/*
 * Fills a list with tracks and inserts a Facebook native banner ad row at every fifth position. It
 * wires each track row's buttons to download, playback and license actions. The constructor
 * creates a pool of native banner ads and starts loading them, and ad rows take ads from that pool
 * by wrapping their ad index around its size. Row p is an ad when (p+1) % 5 == 0, otherwise it
 * shows track p - p/5. A recycled view is reused only when its holder matches the row kind,
 * because ad rows and track rows use different layouts.
 */
package com.prirorio.mp3downloader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.activities.MusicPlayerActivity;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.LoadImageAsyncTask;

import java.util.List;

public class MusicListAdapter extends BaseAdapter {


    private List<Track> trackList;
    private Activity activity;
    /**
     * Pool sized once in the constructor. Ad rows beyond its size reuse earlier ads.
     */
    private NativeBannerAd[] mNativeBannerAds;
    private int nativeAdCount;

    private class ViewHolder {
        ImageView image;
        ImageView info;
        TextView trackName;
        TextView artistName;
        TextView duration;
        ImageView play;
        ImageView download;
        ImageView share;
        LinearLayout textContainer;
        LinearLayout faceNativeContainer;
    }

    public MusicListAdapter(Activity cont, List<Track> TrackList) {
        trackList = TrackList;
        activity = cont;

        // Always at least one ad, so the modulo in showNativeAd never divides by zero; e.g. 23 rows
        // give 23/5+1 = 5 ads, 50 give 11, capped at 10.
        nativeAdCount = Math.min((getCount() / 5 + 1), 10); // for 50 Musics only 10 native loaded

        mNativeBannerAds = new NativeBannerAd[nativeAdCount];

        for (int index = 0; index < nativeAdCount; index++) {
            mNativeBannerAds[index] = new NativeBannerAd(activity, "YOUR_FACEBOOK_NATIVE_BANNER_PLACEMENT_ID");
            mNativeBannerAds[index].loadAd();
        }
    }

    /**
     * Swaps in the new list without resizing the ad pool, which keeps the size chosen from the
     * first list.
     */
    public void updateList(List<Track> TrackList) {
        trackList = TrackList;
        notifyDataSetChanged();
    }


    /**
     * For example, 19 tracks give 19 + 19/4 = 23 rows, with ad rows at positions 4, 9, 14 and 19.
     */
    @Override
    public int getCount() {
        // One ad row after every four tracks.
        return trackList.size() + trackList.size() / 4;
    }

    @Override
    public Track getItem(int position) {
        // Takes a track index, not a row position; getView converts the position before calling
        // this.
        return trackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is rebuilt when it has no holder, or when its holder is for the other
        // row kind (only ad holders have faceNativeContainer set). Without this, a track row could
        // be bound into an ad layout, or an ad into a track layout.
        if (convertView == null || convertView.getTag() == null
                || ((position + 1) % 5 == 0 && (((ViewHolder) convertView.getTag()).faceNativeContainer == null))
                || ((position + 1) % 5 != 0 && (((ViewHolder) convertView.getTag()).faceNativeContainer != null))
        ) {

            holder = new ViewHolder();

            //for 5th,10th ....  Item
            if ((position + 1) % 5 == 0) {
                //inflate the native layout ...
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_native_track_list, null);
                holder.faceNativeContainer = convertView.findViewById(R.id.native_banner_ad_container);
            } else {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_track_list, null);
                holder.image = convertView.findViewById(R.id.trackImage);
                holder.info = convertView.findViewById(R.id.info);
                holder.play = convertView.findViewById(R.id.play);
                holder.download = convertView.findViewById(R.id.download);
                holder.textContainer = convertView.findViewById(R.id.textContainer);
                holder.trackName = convertView.findViewById(R.id.trackName);
                holder.artistName = convertView.findViewById(R.id.artistName);
                holder.duration = convertView.findViewById(R.id.trackDuration);

                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The track is read from the button's tag, which is rewritten on every
                        // bind, so a listener on a recycled view acts on the row's current track.
                        Track track = (Track) v.getTag();
                        // Only a track that is not yet downloaded starts a download; the other
                        // states only show a toast.
                        if (track.downloadState == Track.DOWNLOAD_STATE.NOT_DOWNLOADED) {
                            //if not downloaded then only start download
                            track.download(activity);
                        } else if (track.downloadState == Track.DOWNLOAD_STATE.DOWNLOADING) {
                            Toast.makeText(activity, "Video downloding!!!", Toast.LENGTH_SHORT).show();
                        } else if (track.downloadState == Track.DOWNLOAD_STATE.DOWNLOADED) {
                            Toast.makeText(activity, "Video already downloaded", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                holder.play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the track index. The player receives the whole current
                        // list and that index before it is started.
                        int POS = (int) v.getTag();
                        MusicPlayerActivity.initializeTrackList(trackList, POS);
                        activity.startActivity(new Intent(activity, MusicPlayerActivity.class));
                    }
                });
                // Same action as the play button, for taps on the title area and the cover image.
                View.OnClickListener openPlayerListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int POS = (int) v.getTag();
                        MusicPlayerActivity.initializeTrackList(trackList, POS);
                        activity.startActivity(new Intent(activity, MusicPlayerActivity.class));
                    }
                };

                holder.textContainer.setOnClickListener(openPlayerListener);
                holder.image.setOnClickListener(openPlayerListener);

                holder.info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Track track = (Track) v.getTag();
                        track.showLicense(activity);
                    }
                });
            }
            // The holder is stored only when a view is inflated. Reused views return it from the
            // branch below.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //for 5th,10th Position of Musics
        if ((position + 1) % 5 == 0) {
            //show the native ad
            showNativeAd(holder.faceNativeContainer, position / 5);

        } else {
            //for Pure Music Item
            int POS = position - (position / 5);
            // Ad rows before this row shift the track index: row 5 gives 5 - 1 = track 4, and row
            // 8 gives 8 - 1 = track 7.
            Track track = getItem(POS);
            //format the track diuration
            long durationMinutes = track.duration / 60;
            // Duration is in seconds. For example, 185 is shown as 3:05, with seconds padded to
            // two digits.
            long durationSeconds = track.duration % 60;
            //set the values
            holder.trackName.setText(track.name);
            holder.duration.setText(durationMinutes + ":" + String.format("%02d", durationSeconds));
            holder.artistName.setText(track.artist_name);
            // for tracking is image loaded
            holder.image.setTag(position);

            // A cached bitmap is shown directly. Otherwise a placeholder is shown at once so a
            // recycled row never keeps another track's cover, and a background task is given the
            // view, the index and the track.
            if (track.imageBitmap != null) {
                holder.image.setImageBitmap(track.imageBitmap);
            } else {
                //load image in background thread
                holder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_image));
                LoadImageAsyncTask loadTask = new LoadImageAsyncTask(holder.image, POS, track);
                loadTask.execute();
            }
            // The download button is dimmed while a track is downloading or already downloaded.
            if (track.downloadState == Track.DOWNLOAD_STATE.NOT_DOWNLOADED) {
                holder.download.setAlpha(1.0f);
            } else {
                holder.download.setAlpha(.3f);
            }
            // All tags are refreshed on every bind because the click listeners read the track or
            // index from them, not from the position.
            holder.download.setTag(track);
            holder.textContainer.setTag(POS);
            holder.image.setTag(POS);
            holder.play.setTag(POS);
            holder.info.setTag(track);
        }
        return convertView;
    }

    private void showNativeAd(final LinearLayout adContainer, final int index) {
        // The index passed in is row / 5 (row 4 gives 0, row 9 gives 1). With a pool of 5, for
        // example, ad index 7 (row 39) wraps to ad 2.
        final NativeBannerAd ad = mNativeBannerAds[index % nativeAdCount];
        // A loaded ad is rendered now. The container is emptied first so a recycled ad row does
        // not stack a second ad view.
        if (ad.isAdLoaded() && adContainer != null) {
            adContainer.removeAllViewsInLayout();
            View adView = NativeBannerAdView.render(activity, ad, NativeBannerAdView.Type.HEIGHT_100);
            adContainer.addView(adView);
        } else {
            if (ad != null && adContainer != null) {
                // When the ad is not loaded yet, a listener renders it into this container once
                // loading completes. Errors and other events are ignored, so a failed ad leaves
                // the row as it is.
                ad.setAdListener(new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        adContainer.removeAllViewsInLayout();
                        //show the ad
                        View adView = NativeBannerAdView.render(activity, mNativeBannerAds[index % nativeAdCount], NativeBannerAdView.Type.HEIGHT_100);
                        adContainer.addView(adView);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
            }
        }
    }
}
