// Stand-in for Unity's player (not Unity's code), written from the plug-in's one call. Each message is
// printed and kept, so the example and the tests read what the Unity GameObject would receive.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + ": " + message);
        messages.add(message);
    }
}
