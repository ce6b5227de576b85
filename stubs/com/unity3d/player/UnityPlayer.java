/*
 * Stand-in for the Unity engine's player view. The engine is not rebuilt here: this view draws
 * nothing and only keeps the activity that created it, which the game's scripts reach as
 * currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }
}
