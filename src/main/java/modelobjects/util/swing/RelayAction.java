package modelobjects.util.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action that relays to a target action and follows the target's
 * enabled state.
 */
public class RelayAction extends AbstractAction
                         implements PropertyChangeListener
{
    /**
     * Create a default RelayAction.  At some point you will probably
     * want to add some keys to it.
     */
    public RelayAction()
    {
        // Without a target, this action stays disabled until one is set.
        this(null);
    }

    /**
     * Create a default RelayAction with the given target action.  At some
     * point you will probably want to add some keys to it.
     */
    public RelayAction(Action targetAction)
    {
        setTargetAction(targetAction);
    }

    /**
     * Overridden to first check the target action for a value if one
     * isn't set locally.  This includes keys such as Action.SHORT_DESCRIPTION.
     */
    @Override
    public Object getValue(String key)
    {
        // Locally set values win; unset keys fall back to the target, so a relay can reuse the
        // target's name and icon.
        Object result = super.getValue(key);

        if (result == null && targetAction != null) {
            result = targetAction.getValue(key);
        }

        return result;
    }

    /**
     * Returns the currently configured TargetAction.  This may be null.
     */
    public Action getTargetAction()
    {
        return targetAction;
    }

    /**
     * Set the target action and update the enabled state of this action
     * from it.  Note that you can disable this action independently even
     * if it is enabled relative to its target.  However, in that case
     * <code>isEnabled</code> will only return true if the targetAction
     * also returns true.
     *
     * @see #isEnabled
     */
    public final void setTargetAction(Action newTargetAction)
    {
        // Unhooks from the old target so its later changes no longer affect this action.
        if (targetAction != null) {
            targetAction.removePropertyChangeListener(this);
        }
        targetAction = newTargetAction;
        if (targetAction != null) {
            targetAction.addPropertyChangeListener(this);
        }
        // Enabled state is recomputed immediately so it matches the new target, or false when the
        // target is null.
        setEnabledInternal();
    }

    /**
     * Changes to the enabled flag of the targetAction update the enabled
     * state of this object.
     *
     * @see #setEnabled
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only "enabled" changes from the current target are acted on; events from a previous
        // target are ignored.
        if (targetAction != null &&
            event.getSource() == targetAction &&
            "enabled".equals(event.getPropertyName()))
        {
            setEnabledInternal();
        }
    }

    /**
     * Tells the targetAction to execute its actionPerformed method.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Checks again at call time so a disabled or missing target is never invoked.
        if (targetAction != null && targetAction.isEnabled()) {
            targetAction.actionPerformed(event);
        }
    }

    /**
     * This method only returns true if this action and the target action
     * are both enabled.
     *
     * @see #setEnabled
     */
    public boolean isEnabled()
    {
        // Also checks the target live, in case it changed without firing an event.
        return super.isEnabled() && allowEnable && targetAction != null && targetAction.isEnabled();
    }

    /**
     * This method currently has no effect on the targetAction object.
     * Instead it sets the enabled flag of this object.  Calling setEnabled(true)
     * will cause isEnabled to still return false if the targetAction is
     * disabled.
     */
    public void setEnabled(boolean allowEnable)
    {
        // Only the local permission flag is stored; the inherited flag is derived from it and the
        // target.
        this.allowEnable = allowEnable;
        setEnabledInternal();
    }

    /**
     * Sets the inherited enabled flag from the local flag and the
     * enabled state of the targetAction.
     */
    private void setEnabledInternal()
    {
        // Calls the superclass so the derived state fires the usual "enabled" property change to
        // listeners.
        super.setEnabled(allowEnable && targetAction != null &&
                         targetAction.isEnabled());
    }

    //
    // Private members
    //

    private boolean allowEnable = true;
    private Action targetAction;
}
