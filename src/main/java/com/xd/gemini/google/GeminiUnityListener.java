/*
 * Callbacks that report the outcome of a storage write permission request.
 */
package com.xd.gemini.google;

public interface GeminiUnityListener
{
    public void onRequestReadWriteSucceed();

    public void onRequestReadWriteFailed();

    public void onRequestReadWriteFailed_DontAsk();
}
