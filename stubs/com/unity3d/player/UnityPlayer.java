// Stand-in for Unity's player: UnitySendMessage prints the message that the game would receive.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println(object + " " + method + " " + message);
    }
}
