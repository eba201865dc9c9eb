/*
 * Wraps one boolean that the constructor sets and the setter can replace. With no no-argument
 * constructor, every instance starts from an explicit value.
 */
package com.fendavel.banta.model.eventbus;

public class LoadGroup {
    public LoadGroup(boolean load) {
        this.loadGroupFromServer = load;
    }

    boolean loadGroupFromServer;

    public boolean isLoadGroupFromServer() {
        return loadGroupFromServer;
    }

    public void setLoadGroupFromServer(boolean loadGroupFromServer) {
        this.loadGroupFromServer = loadGroupFromServer;
    }
}
