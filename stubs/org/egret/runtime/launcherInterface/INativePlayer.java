// Stand-in for the Egret runtime's player interface (see README): only what the app uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A named interface between the game's JavaScript and the native side. */
    interface INativeInterface {
        void callback(String message);
    }
}
