package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here).
 * The host (the Unity-host example, or a test) sets currentActivity; each UnitySendMessage is
 * recorded in order and printed, as the engine would hand it to the named GameObject's method.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent so far: { gameObject, method, message }. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		synchronized (messages) {
			messages.add(new String[] { gameObject, method, message });
		}
		System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
	}
}
