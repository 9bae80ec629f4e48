// Stand-in for the Egret native player's interface: only what this app calls. See README.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A native interface that the game's JavaScript calls by name. */
    interface INativeInterface {
        void callback(String message);
    }
}
