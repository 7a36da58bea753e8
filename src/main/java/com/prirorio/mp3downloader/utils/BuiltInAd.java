/*
 * Shows a two-button alert dialog that opens a link when the user accepts. Setters return the same
 * object so calls chain, and either show or smartShow then builds the dialog from the current
 * fields. smartShow hashes the combined text and skips the dialog when that hash equals the one
 * stored in default shared preferences. The positive button writes that hash only after the link
 * opens.
 */
package com.prirorio.mp3downloader.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class BuiltInAd {
    private String title, body, link;
    private String positiveButton, negativeButton;
    private Activity activity;
    /**
     * Hash written on acceptance. smartShow replaces it, while show alone keeps this initial
     * value, so accepting after a bare show stores it.
     */
    private int hashCode = "".hashCode();

    public BuiltInAd(Activity activity) {
        this.activity = activity;
    }

    public BuiltInAd setTitle(String title) {
        this.title = title;
        return this;
    }

    public BuiltInAd setBody(String body) {
        this.body = body;
        return this;
    }

    public BuiltInAd setLink(String link) {
        this.link = link;
        return this;
    }

    public BuiltInAd setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public BuiltInAd setNegativeButton(String negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }

    public void show() {
        showAlertDialog();
    }

    // Shows the ad only if this exact ad content has not been accepted before
    public void smartShow() {
        StringBuilder sb = new StringBuilder();
        // Unset fields are appended as the text null, so they still count toward the hash.
        // Changing any field gives a new hash, and the ad shows again.
        sb.append(title).append(body).append(link).append(positiveButton).append(negativeButton);
        hashCode = sb.toString().hashCode();
        Log.i("hashCode:", sb.toString() + "\nhash:" + hashCode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getInt("LastAcceptedBuiltInAd", "".hashCode()) == hashCode) return;
        showAlertDialog();
    }

    private void showAlertDialog() {
        // A closing activity cannot host the dialog, so nothing is shown.
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link is opened before the hash is saved, so if no app can handle the
                        // link, or the link is unset, the ad is not recorded as accepted.
                        try {
                            openUrl(activity, link);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }
                        // apply writes to disk in the background, but the in-memory preferences
                        // change at once, so the next smartShow in this process already sees the
                        // new hash.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("LastAcceptedBuiltInAd", hashCode).apply();

                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    private void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
