package com.bradetec.mf.common.runtime;

/**
 * The state of a part of a component, with the component states' texts.
 */
public interface ISubComponentState extends IState, Comparable
{
    /** The text of each state, as for components. */
    public static final String[] STATE_TEXT = IComponentState.STATE_TEXT;

    public String getSubComponentName();

    public String getSubComponentType();

    /**
     * The state indexes the shared component STATE_TEXT, so values 0 to 4 have a text.
     */
    public void setState(short state);
}
