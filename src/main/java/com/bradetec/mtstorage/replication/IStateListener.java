/*
 * Receives StateManager states, free-text comments and a pre-shutdown notice.
 */
package com.bradetec.mtstorage.replication;

public interface IStateListener
{
    public void preShutdown();
    public void newState(StateManager.State state, boolean toPeerOnly);
    public void stateComment(String comment);
}
