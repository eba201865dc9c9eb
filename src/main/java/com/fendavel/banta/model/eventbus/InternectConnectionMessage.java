/*
 * Carries one connection flag that starts false and is read back through isConnected.
 */
package com.fendavel.banta.model.eventbus;

public class InternectConnectionMessage {

    boolean isConnected;

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }
}
