package com.bradetec.mf.common.runtime;

/**
 * The state of a component, with the last error it reported.
 */
public interface IComponentState extends IState, Comparable
{
    /**
     * The text of each component state: 0 unknown (uninitialized), 1 offline (initialized),
     * 2 starting, 3 online, 4 stopping.
     */
    public static final String[] STATE_TEXT =
    {
        "Unknown",
        "Offline",
        "Starting",
        "Online",
        "Stopping"
    };

    /**
     * The state is an index into STATE_TEXT, 0 to 4, which getStateString uses for its text.
     */
    public void setState(short state);

    public int getLastErrorLevel();

    public void setLastErrorLevel(int errorLevel);

    public String getLastErrorDescription();

    public void setLastErrorDescription(String errorDescription);
}
