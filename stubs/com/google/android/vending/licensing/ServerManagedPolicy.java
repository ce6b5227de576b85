/*
 * Stand-in for the Play licensing library's ServerManagedPolicy. The licence server stand-in
 * refuses every check, so there is no answer for a policy to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
