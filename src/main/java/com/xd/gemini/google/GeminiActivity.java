/*
 * Hosts a Unity player activity that starts a Google Play license check on creation. It shows a
 * toast with the result, and on denial or error it opens the app's store page and finishes. It
 * also offers public methods to locate a DCIM screenshot folder, register saved images with the
 * media store, and ask for external storage write access. Write requests run in two steps: a
 * dialog is shown on the main thread, and its button triggers the system request. The answer
 * arrives in onRequestPermissionsResult and goes to the listener set through
 * initAndroidPermissionCheck, so that call must come first.
 */
package com.xd.gemini.google;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GeminiActivity extends UnityPlayerActivity
{
    /**
     * Set to this instance in onCreate; the license callbacks and the dialog builders read it, so
     * they rely on onCreate having run.
     */
    GeminiActivity    mActivity                    = null;
    /**
     * Public key handed to LicenseChecker to verify signed responses from the licensing service.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Receives the outcome of checkAccess; each handler returns early once the activity is
     * finishing, so a late response shows no toast and launches nothing.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            if (mActivity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            Toast.makeText(mActivity.getApplicationContext(), "licensing access", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void dontAllow(int reason) {
            if (mActivity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            Toast.makeText(mActivity.getApplicationContext(), "licensing failed", Toast.LENGTH_SHORT).show();
            // Redirect to market
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + mActivity.getPackageName()));
            // Launches the store page through the enclosing activity and then finishes it, so the
            // game does not carry on after a denial.
            startActivity(marketIntent);
            mActivity.finish();
        }

        @Override
        public void applicationError(int errorCode) {
            if (mActivity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // An error is handled the same way as a denial: a toast, the store page, then finish.
            Toast.makeText(mActivity.getApplicationContext(), "licensing error", Toast.LENGTH_SHORT).show();
            // Redirect to Market
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + mActivity.getPackageName()));
            startActivity(marketIntent);
            mActivity.finish();
        }
    }

    private LicenseCheckerCallback mLicenseCheckerCallback;
    public LicenseChecker mChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mActivity = this;
        super.onCreate(savedInstanceState);

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

        // Asynchronous: the result comes back later through one of the callback methods above.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }


    /**
     * Only builds the path string and creates no folder; for example, if DCIM is /sdcard/DCIM,
     * this returns /sdcard/DCIM/ScreenShots.
     */
    public String getImageFolder()
    {
        String folderName = "ScreenShots";

        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return file.toString() + "/" + folderName;
    }

    public void insertImage(final String filePath, final String fileName)
    {
        // Posted to the UI thread so callers on other threads can use it; a missing file only
        // prints a stack trace, and the scan broadcast is still sent.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MediaStore.Images.Media.insertImage(getContentResolver(), filePath, fileName, null);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ filePath)));
            }
        });
    }

    /**
     * Ties the dialogs' permission requests to the matching case in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE = 234;
    /**
     * State values returned by getPermissionsStateWrite.
     */
    private final int PERMISSIONS_STATE_OK               = 1;
    private final int PERMISSIONS_STATE_CANCEL           = 2;
    private final int PERMISSIONS_STATE_DONTASK          = 3;

    /**
     * Static, so it is shared by all instances; onRequestPermissionsResult calls it with no null
     * check, so it must be set before any write request result arrives.
     */
    private static GeminiUnityListener geminiUnityListener;

    public void initAndroidPermissionCheck(GeminiUnityListener l)
    {
        geminiUnityListener = l;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_WRITE:
                // Only the first entry is checked because the requests here ask for a single
                // permission; an empty array, as with an interrupted request, counts as a failure.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    geminiUnityListener.onRequestReadWriteSucceed();
                } else {
                    // After a denial, a false rationale means the user chose not to be asked
                    // again, so the listener is told to send them to settings instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        geminiUnityListener.onRequestReadWriteFailed_DontAsk();
                    } else {
                        geminiUnityListener.onRequestReadWriteFailed();
                    }
                }
                break;
            default:
                break;
        }

        // Forward the result to the tracker SDK if it is present
        try
        {
            // Looked up by name so the tracker is optional; any failure to find or invoke its
            // static method is ignored, and the result still reaches the superclass.
            Class<?> trackerClass = Class.forName("com.xindong.tyrantdb.TyrantdbGameTracker");
            Method methodPermission = trackerClass.getMethod("onRequestPermissionsResult", new Class[]{int.class, String[].class, int[].class});
            methodPermission.invoke(null, new Object[]{requestCode, permissions, grantResults});
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {}

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns 1 when granted, 2 when denied but askable again, and 3 otherwise; the rationale is
     * also false before the first request, so an app that has never asked gets 3.
     */
    public int getPermissionsStateWrite()
    {
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                return PERMISSIONS_STATE_CANCEL;
            }
            else
            {
                return PERMISSIONS_STATE_DONTASK;
            }
        }
        return PERMISSIONS_STATE_OK;
    }

    /**
     * If access is already granted, no dialog appears and no listener method is called, so callers
     * learn the state from getPermissionsStateWrite.
     */
    public void requestPermissionsWrite(String title, String msg)
    {
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED)
        {
            showMessageOK(title, msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The system's answer returns to onRequestPermissionsResult under
                        // REQUEST_CODE_ASK_PERMISSIONS_WRITE.
                        ActivityCompat.requestPermissions(mUnityPlayer.currentActivity, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                REQUEST_CODE_ASK_PERMISSIONS_WRITE);
                    }
                });
        }
    }

    /**
     * Unlike requestPermissionsWrite, shows the dialog without checking the current permission,
     * and uses btn1 as the button label.
     */
    public void requestPermissionsWriteAgain(String title, String msg, String btn1)
    {
        showMessage(title, msg, btn1,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(mUnityPlayer.currentActivity, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            REQUEST_CODE_ASK_PERMISSIONS_WRITE);
                }
            });
    }

    /**
     * For the don't-ask case the system prompt no longer appears, so the button opens the general
     * settings screen instead.
     */
    public void requestPermissionsWriteAgainDontAsk(String title, String msg, String btn1)
    {
        showMessage(title, msg, btn1,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent settingsIntent = new Intent("android.settings.SETTINGS");
                    startActivity(settingsIntent);
                }
            });
    }

    private void showMessageOK(final String title, final String msg, final DialogInterface.OnClickListener okListener)
    {
        // Dialogs must be built and shown on the UI thread, and these methods may be called from
        // another thread.
        new Handler(Looper.getMainLooper()).post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("OK", okListener)
                            .create()
                            .show();
                }
            });
    }

    /**
     * Same as showMessageOK, but the button label comes from the caller.
     */
    private void showMessage(final String title, final String msg, final String btn1, final DialogInterface.OnClickListener okListener)
    {
        new Handler(Looper.getMainLooper()).post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(btn1, okListener)
                            .create()
                            .show();
                }
            });
    }
}
