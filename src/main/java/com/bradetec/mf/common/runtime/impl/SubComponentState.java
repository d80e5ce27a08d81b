/*
 * Holds the state of one named, typed sub-component of a runtime component. The component is
 * identified by a ComponentIdentity built from the component's canonical name and configuration
 * identity. The state is a short: setState keeps it between 0 and 4, and getStateString turns it
 * into text through STATE_TEXT, which toString and compareTo both use. Equality and hashing use
 * the runtime identity, the sub-component name and the state. Serialization writes a count of
 * named values instead of the default field layout, so reading tolerates absent or mistyped
 * entries.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IIdentity;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.runtime.ISubComponentState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public final class SubComponentState implements ISubComponentState, Serializable {

    private static final long   serialVersionUID = 1L;

    /**
     * Format version written as the first named value; readObject switches on it to choose how the
     * remaining values are decoded.
     */
    private static final short  m_serialVersion = 0;

    private IComponentIdentity  m_componentID;
    private String              m_subComponentName;
    private String              m_subComponentType;
    private short               m_state;

    public SubComponentState(CanonicalName componentName, IElementIdentity componentConfigID, String subComponentName, String subComponentType, short state) {
        
        // Wraps the name and configuration identity into the object later returned by
        // getRuntimeIdentity; the state is stored here without the 0 to 4 range check that
        // setState applies.
        m_componentID = new ComponentIdentity(componentName, componentConfigID);
        m_subComponentName = subComponentName;
        m_subComponentType = subComponentType;
        m_state = state;
    }

    public IIdentity getRuntimeIdentity() {
        return m_componentID;
    }

    public String getSubComponentName() {
        return m_subComponentName;
    }

    public String getSubComponentType() {
        return m_subComponentType;
    }

    public short getState() {
        return m_state;
    }

    public void setState(short state) {
        // Only 0 through 4 pass; for example 5 or -1 throws and the previous state is kept.
        if (state < 0 || state > 4) {
            throw new IllegalArgumentException("Invalid component state: " + state);
        }

        m_state = state;
    }

    public String getStateString() {
        // The state is used directly as an array index, so a value outside the bounds of
        // STATE_TEXT throws ArrayIndexOutOfBoundsException.
        return STATE_TEXT[getState()];
    }

    public String toString() {
        return getStateString();
    }

    /*
     * Determines if some object is equal to this SubComponentState.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ISubComponentState)) {
            return false;
        }

        if (!getRuntimeIdentity().equals(((IState)object).getRuntimeIdentity())) {
            return false;
        }

        // The sub-component type is not compared, so two states that differ only in type are
        // equal.
        if (!getSubComponentName().equals(((ISubComponentState)object).getSubComponentName())) {
            return false;
        }

        return getState() == ((ISubComponentState)object).getState();
    }

    /*
     * Return a hashcode for this SubComponentState.
     */
    public int hashCode() {
        // Hashes exactly the three values that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hash(getRuntimeIdentity(), getSubComponentName(), getState());
    }

    /*
     * Compares this SubComponentState with the specified
     * SubComponentState for order.
     */
    public int compareTo(Object object) throws ClassCastException {
        // Orders by state text alone, so two different sub-components in the same state compare as
        // 0; an argument that is not an ISubComponentState throws ClassCastException.
        return toString().compareTo(((ISubComponentState)object).toString());
    }

    // SERIALIZATION METHODS

    // format of serialized object: [versionID componentID [componentID-value] subComponentName [subComponentName-value] subComponentType [subComponentType-value] state [state-value]]
    
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Number of key/value pairs that follow; readObject reads exactly this many, so it must
        // match the writes below.
        stream.writeInt(5);

        stream.writeUTF("serialVersion");
        stream.writeObject(new Short(m_serialVersion));
        stream.writeUTF("componentID");
        stream.writeObject(m_componentID);
        stream.writeUTF("subComponentName");
        stream.writeObject(m_subComponentName);
        stream.writeUTF("subComponentType");
        stream.writeObject(m_subComponentType);
        stream.writeUTF("state");
        stream.writeObject(new Short(m_state));
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int numValues = stream.readInt();
        HashMap map = new HashMap(numValues);
        for (int i = 0; i < numValues; i++) {
            // Collects the pairs by key, so decoding does not depend on their order, and a
            // repeated key keeps its last value.
            map.put(stream.readUTF(), stream.readObject());
        }
        switch ((Short)map.get("serialVersion")) {
            // There is only a default branch, so every version number is decoded with the current
            // layout.
            default: // latest and above
                // Each field is read in its own try, so a missing or mistyped value leaves only
                // that field at its default.
                try { m_componentID = (IComponentIdentity)map.get("componentID"); } catch (Exception e) {}
                try { m_subComponentName = (String)map.get("subComponentName"); } catch (Exception e) {}
                try { m_subComponentType = (String)map.get("subComponentType"); } catch (Exception e) {}
                // If the state entry is absent, unboxing null throws NullPointerException inside
                // the try, and m_state stays 0.
                try { m_state = ((Short)map.get("state")).shortValue(); } catch (Exception e) {}
        }        
    }
}
