package com.xd.gemini.google;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's base activity: creates the Unity player view and shows it.
 */
public class UnityPlayerActivity extends Activity
{
    /**
     * Protected so subclasses can reach the player view after onCreate.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Android throws if an activity's onCreate skips the super call.
        super.onCreate(savedInstanceState);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
