/*
 * Drives GeminiActivity through Robolectric to check what the game's scripts rely on. The checks
 * cover the store redirect after a refused licence check, the screenshot folder, and gallery
 * insertion with a media scan broadcast. They also cover the numeric write-permission state, the
 * explanation dialogs that lead to a permission request or to settings, and how permission results
 * reach a listener. Each test starts from the activity built by launch(), whose listener only
 * records a word per callback into calls. Dialogs and posted work go through the main looper, so
 * tests idle it before reading results.
 */
package com.xd.gemini.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test launches GeminiActivity as Android does; the licence check runs and refuses first.
 */
@RunWith(RobolectricTestRunner.class)
public class GeminiActivityTest
{
    /**
     * Every permission check and request in these tests concerns this one permission, and each
     * expected request carries it alone.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private GeminiActivity activity;
    /**
     * Holds listener callbacks in arrival order; assertCalls empties it after each check, so every
     * assertion sees only the calls made since the previous one.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void launch()
    {
        // Takes the intent from the package's launcher entry so the activity starts the way
        // Android would start it; the manifest must declare a launcher activity, or this intent is
        // null.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.xd.gemini.google");
        // setup() runs create, start and resume, so onCreate and its licence check have run by the
        // time get() returns.
        activity = Robolectric.buildActivity(GeminiActivity.class, launch).setup().get();
        // The licence checker posts its refusal to the main looper instead of answering inline, so
        // idling here delivers dontAllow before any test reads the toast or the started activity.
        idle();
        // Each of the three methods adds one fixed word to calls, which lets tests tell exactly
        // which callback fired.
        activity.initAndroidPermissionCheck(new GeminiUnityListener()
        {
            public void onRequestReadWriteSucceed() { calls.add("succeed"); }
            public void onRequestReadWriteFailed() { calls.add("failed"); }
            public void onRequestReadWriteFailed_DontAsk() { calls.add("dontAsk"); }
        });
    }

    /**
     * Relies on the refusal already delivered in launch(): a toast, a view intent for the app's
     * store page and a finishing activity are all expected with no further action.
     */
    @Test
    public void licenceRefusalOpensStoreAndFinishes()
    {
        assertEquals("licensing failed", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.xd.gemini.google", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageFolderIsScreenShotsInPublicDcim()
    {
        // Expects plain string concatenation onto the public DCIM directory, so a trailing
        // separator or a different subfolder name would fail.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/ScreenShots",
                activity.getImageFolder());
    }

    @Test
    public void insertImageAddsToGalleryAndAsksForScan() throws Exception
    {
        // Writes a real 4 by 4 PNG under the image folder so the gallery insert has a readable
        // image; mkdirs covers a folder that does not exist yet.
        File shot = new File(activity.getImageFolder(), "shot.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot))
        {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.insertImage(shot.getPath(), "shot");
        // Lets anything insertImage posted to the main looper run before the content resolver and
        // broadcasts are inspected.
        idle();

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertScanRequested(shot.getPath());
    }

    @Test
    public void insertImageOfMissingFileStillAsksForScan()
    {
        // This path is never written, so no gallery insert is expected, yet exactly one scan
        // broadcast must still name it: a failed insert may not stop the scan request.
        String missing = activity.getImageFolder() + "/missing.png";

        activity.insertImage(missing, "missing");
        idle();

        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertScanRequested(missing);
    }

    @Test
    public void permissionStateFollowsGrantAndRationale()
    {
        // Not granted and no rationale gives 3, and the rationale flag gives 2. Granting gives 1
        // even while the flag is still set, so the grant check has to win over the rationale
        // check.
        assertEquals(3, activity.getPermissionsStateWrite());
        setRationale(true);
        assertEquals(2, activity.getPermissionsStateWrite());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        assertEquals(1, activity.getPermissionsStateWrite());
    }

    @Test
    public void requestPermissionsWriteAsksThroughDialogUnlessGranted()
    {
        // Not granted yet, so the dialog must show the given title and message with an OK button,
        // and pressing it must issue the request with code 234.
        activity.requestPermissionsWrite("Storage", "Save screenshots");
        pressDialogButton("Storage", "Save screenshots", "OK");
        assertWriteRequested();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Clears the recorded dialog so the null check below can pass only if the second call,
        // made with the permission granted, opened none.
        ShadowAlertDialog.reset();
        activity.requestPermissionsWrite("Storage", "Save screenshots");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requestPermissionsWriteAgainAsksEvenWhenGranted()
    {
        // Granting first shows that this variant ignores the current grant, always shows its
        // dialog and uses the caller's button label.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.requestPermissionsWriteAgain("Storage", "Please allow", "Allow");
        pressDialogButton("Storage", "Please allow", "Allow");
        assertWriteRequested();
    }

    @Test
    public void requestPermissionsWriteAgainDontAskOpensSettings()
    {
        // Drops the store intent queued by the licence refusal, so the next started activity is
        // the one this dialog's button opens.
        shadowOf(activity).clearNextStartedActivities();
        activity.requestPermissionsWriteAgainDontAsk("Storage", "Allow it in settings", "Settings");
        pressDialogButton("Storage", "Allow it in settings", "Settings");
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionResultCallsExactlyOneListenerMethod()
    {
        // Results are fed in directly with code 234; because calls accumulates, assertCalls after
        // each step proves exactly one listener method ran.
        String[] write = { WRITE };
        activity.onRequestPermissionsResult(234, write, new int[] { PackageManager.PERMISSION_GRANTED });
        assertCalls("succeed");

        // A denial with the rationale flag set maps to the plain failure, and so does an empty
        // result array, which Android can deliver for a cancelled request.
        setRationale(true);
        activity.onRequestPermissionsResult(234, write, new int[] { PackageManager.PERMISSION_DENIED });
        assertCalls("failed");
        activity.onRequestPermissionsResult(234, write, new int[0]);
        assertCalls("failed");

        setRationale(false);
        // A denial without the rationale flag maps to the don't-ask-again callback.
        activity.onRequestPermissionsResult(234, write, new int[] { PackageManager.PERMISSION_DENIED });
        assertCalls("dontAsk");

        // Any other request code must produce no callback at all.
        activity.onRequestPermissionsResult(1, write, new int[] { PackageManager.PERMISSION_GRANTED });
        assertCalls();
    }

    private void idle()
    {
        // Runs every task queued on the main looper, such as the licence refusal or a dialog being
        // shown, before assertions read their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setRationale(boolean show)
    {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, show);
    }

    /**
     * Idles first so a dialog shown through the looper exists, checks its texts and positive
     * label, clicks it, then idles again so work posted by the click has run.
     */
    private void pressDialogButton(String title, String msg, String label)
    {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(msg, shadowOf(dialog).getMessage());
        assertEquals(label, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertWriteRequested()
    {
        // Only the most recent request is returned, so this checks the one triggered by the latest
        // dialog press.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(234, request.requestCode);
        assertEquals(Arrays.asList(WRITE), Arrays.asList(request.requestedPermissions));
    }

    private void assertScanRequested(String path)
    {
        // Exactly one broadcast is expected across the whole application, so any extra broadcast
        // fails; its data is a file URI built from the raw path.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals("file://" + path, broadcasts.get(0).getDataString());
    }

    private void assertCalls(String... expected)
    {
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }
}
