/*
 * Stand-in for the Play licensing library's AESObfuscator. No licence answer is ever stored, so
 * there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator
{
    /**
     * Ignores all its arguments, unlike the library's.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
