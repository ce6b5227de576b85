/*
 * Stand-in for the Play licensing library's LicenseChecker. There is no licence server here, so
 * every check is refused: dontAllow is posted to the main looper, as the server's answer arrives
 * later. Nothing calls allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    private static final int NOT_LICENSED = 1;

    /**
     * Ignores the key, whereas the library rejects one that is invalid.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
