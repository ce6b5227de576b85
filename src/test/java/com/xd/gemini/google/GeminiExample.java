/*
 * Runs the whole sequence once as a printed walkthrough, with no assertions. It launches
 * GeminiActivity through its launcher intent and prints what the licence refusal leaves behind.
 * Then it acts as the game's scripts would, finding the activity through
 * UnityPlayer.currentActivity. From there it registers a printing listener, reads the
 * write-permission state, requests the permission through the dialog and feeds back a granted
 * result. Last it writes a screenshot into the image folder and inserts it into the gallery. A
 * behaviour change shows only in the printed lines or as an exception.
 */
package com.xd.gemini.google;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android launches the launcher activity, then the game's scripts call it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeminiExample
{
    @Test
    public void start() throws Exception
    {
        // Android's part: launch the launcher activity of the package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.xd.gemini.google");
        GeminiActivity started = Robolectric.buildActivity(GeminiActivity.class, launch).setup().get();
        // Delivers the licence refusal posted to the main looper; without it no store intent is
        // queued, getNextStartedActivity returns null and the print below throws.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("launched " + started.getPackageName() + "/" + started.getLocalClassName());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(started).getNextStartedActivity();
        System.out.println("started: " + store.getAction() + " " + store.getDataString());
        System.out.println("finishing: " + started.isFinishing());

        // The game's scripts' part.
        GeminiActivity activity = (GeminiActivity) UnityPlayer.currentActivity;
        // currentActivity is set by the UnityPlayer constructor, so it holds the activity whose
        // onCreate built the player view, which is the one launched above; it is already finishing
        // after the refusal, yet these calls still work on it.
        activity.initAndroidPermissionCheck(new GeminiUnityListener()
        {
            public void onRequestReadWriteSucceed() { System.out.println("listener: onRequestReadWriteSucceed"); }
            public void onRequestReadWriteFailed() { System.out.println("listener: onRequestReadWriteFailed"); }
            public void onRequestReadWriteFailed_DontAsk() { System.out.println("listener: onRequestReadWriteFailed_DontAsk"); }
        });
        System.out.println("getPermissionsStateWrite: " + activity.getPermissionsStateWrite());

        // The permission is not granted yet, so a dialog is expected; idling shows it, and
        // clicking its button issues the request.
        activity.requestPermissionsWrite("Storage", "The game saves screenshots to your gallery.");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("requested: " + String.join(",", request.requestedPermissions) + " code " + request.requestCode);
        // Robolectric answers no permission request on its own, so the grant and the result
        // callback are both supplied by hand, reusing the recorded request's code and permissions;
        // the state printed next should then be 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        System.out.println("getPermissionsStateWrite: " + activity.getPermissionsStateWrite());

        String folder = activity.getImageFolder();
        System.out.println("getImageFolder: " + folder);
        // Makes sure the folder exists before an 8 by 8 PNG is written there for the gallery
        // insert to read.
        new File(folder).mkdirs();
        File shot = new File(folder, "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot))
        {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.insertImage(shot.getPath(), "shot");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("gallery inserts: " + shadowOf(activity.getContentResolver()).getInsertStatements().size());
        // Prints every broadcast the application sent, which should include the media scan request
        // for the screenshot.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getData());
        }
    }
}
