/*
 * A command that stores keyboard arguments and, when run, either calls a player accessor or passes
 * the input string to native code, then reports a closed soft keyboard.
 */
package com.unity3d.player;

final class UnityPlayerClosure10 extends UnityPlayer.Command {
    final UnityPlayer unityPlayer;
    final boolean activate;
    final String inputString;
    final int softInputState;

    UnityPlayerClosure10(UnityPlayer player, boolean activate, String inputString, int softInputState) {
        // Command is an inner class, so its constructor must be bound to the enclosing player
        // instance.
        player.super();
        this.unityPlayer = player;
        this.activate = activate;
        this.inputString = inputString;
        this.softInputState = softInputState;
    }

    @Override
    public final void run() {
        if (activate) {
            UnityPlayer.access$3200(unityPlayer);
        } else if (inputString != null) {
            unityPlayer.nativeSetInputString(inputString);
        }
        // A state of 1 means the soft keyboard has been closed
        if (softInputState == 1) {
            unityPlayer.nativeSoftInputClosed();
        }
    }
}
