// Stand-in for com.bradetec.ma.gui.util.StateHelper of the management console: colors and texts of
// runtime states.
package com.bradetec.ma.gui.util;

import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IState;

import java.awt.Color;

/**
 * Component and container states are 0 unknown, 1 offline, 2 starting, 3 online, 4 stopping. The
 * combined state of a collection adds 5 (mixed: members differ, none online) and 6 (partially
 * online: some members online, not all).
 */
public class StateHelper
{
    public static final short STATE_MIXED = 5;
    public static final short STATE_PARTIALLY_ONLINE = 6;

    private static final Color[] COMPONENT_COLORS =
    {
        Color.gray, Color.red, Color.yellow, Color.green, Color.orange, Color.orange, Color.yellow
    };

    private static final Color[] CHILD_CONTAINER_COLORS =
    {
        Color.gray, Color.lightGray, Color.red, Color.green
    };

    public static Color componentStateToColor(IChildContainerState state)
    {
        return colorOf(CHILD_CONTAINER_COLORS, state == null ? 0 : state.getState());
    }

    public static Color componentStateToColor(IComponentState state)
    {
        return componentStateToColor((IState)state);
    }

    public static Color componentStateToColor(IState state)
    {
        if (state instanceof IChildContainerState)
        {
            return componentStateToColor((IChildContainerState)state);
        }
        return colorOf(COMPONENT_COLORS, state == null ? 0 : state.getState());
    }

    private static Color colorOf(Color[] colors, short state)
    {
        return (state >= 0 && state < colors.length) ? colors[state] : colors[0];
    }

    public static String getComponentStateText(short state)
    {
        if (state >= 0 && state < IComponentState.STATE_TEXT.length)
        {
            return IComponentState.STATE_TEXT[state];
        }
        if (state == STATE_MIXED)
        {
            return "Mixed";
        }
        if (state == STATE_PARTIALLY_ONLINE)
        {
            return "Partially Online";
        }
        return IComponentState.STATE_TEXT[0];
    }

    /**
     * All members in one state give that state; otherwise partially online when some are online,
     * else mixed. No members give unknown (0).
     */
    public static short getCombinedState(IState[] states)
    {
        if (states == null || states.length == 0)
        {
            return 0;
        }
        short first = states[0].getState();
        boolean same = true;
        boolean someOnline = false;
        for (int i = 0; i < states.length; i++)
        {
            short s = states[i].getState();
            same &= (s == first);
            someOnline |= (s == 3);
        }
        if (same)
        {
            return first;
        }
        return someOnline ? STATE_PARTIALLY_ONLINE : STATE_MIXED;
    }
}
