package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player (the host that loads the plug-in). It holds the current activity
 * and prints each message sent to Unity, keeping it for reading.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent, in order, as {object, method, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
    }
}
