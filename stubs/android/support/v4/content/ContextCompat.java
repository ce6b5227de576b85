/*
 * Stand-in for the support library's ContextCompat, whose served copy predates this member.
 * It hands on to the Android framework's own method.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        // Unlike the library, this needs API 23 or later.
        return context.checkSelfPermission(permission);
    }
}
