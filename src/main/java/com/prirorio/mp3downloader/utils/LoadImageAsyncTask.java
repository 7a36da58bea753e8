/*
 * Downloads a track's cover image off the main thread and caches the bitmap on the track. It shows
 * the image in the ImageView only if that view still belongs to the same list position.
 */
package com.prirorio.mp3downloader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.prirorio.mp3downloader.jamendo.Track;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LoadImageAsyncTask extends AsyncTask<Void, String, Bitmap> {

    private ImageView imageView;
    private int pos;
    private Track track;

    public LoadImageAsyncTask(ImageView imageView, int pos, Track track) {
        this.imageView = imageView;
        this.track = track;
        this.pos = pos;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        try {
            // Any IOException is logged and yields null, which onPostExecute treats as no image.
            bitmap = BitmapFactory.decodeStream((InputStream) new URL(track.imageUrl).getContent());
        } catch (IOException e) {
            Log.e("Image Download", e.toString());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            // The view's tag must hold an Integer position set by the caller, or the cast below
            // fails.
            this.track.imageBitmap = result;
            // Only set the image if the view has not been recycled for another position
            if (pos == (Integer) imageView.getTag())
                imageView.setImageBitmap(result);
        }


    }
}
