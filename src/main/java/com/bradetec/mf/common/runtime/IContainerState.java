package com.bradetec.mf.common.runtime;

/**
 * The state of a container and of the components it hosts, as known at a time.
 */
public interface IContainerState extends IState
{
    /**
     * The text of each container state: 0 unknown, 1 offline, 2 starting, 3 online, 4 stopping.
     */
    public static final String[] STATE_TEXT = IComponentState.STATE_TEXT;

    /**
     * The state indexes STATE_TEXT, which is shared with components, so values 0 to 4 have a text.
     */
    public void setState(short state);

    public long getTimeStamp();

    public void setTimestamp(long timestamp);

    /**
     * @return the name of the host the container runs on.
     */
    public String getContainerHost();

    public void setContainerHost(String containerHost);

    public IComponentState[] getComponentStates();

    /**
     * Removes the state of the component with the given name.
     */
    public void removeComponentState(String componentName);
}
