package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt). It holds the engine's
 * current activity and prints each message that the plug-ins send to the game's objects, one line
 * each, so that a run shows what Unity would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + "(" + message + ")");
    }
}
