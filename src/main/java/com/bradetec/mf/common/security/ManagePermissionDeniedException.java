package com.bradetec.mf.common.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Carries the target (canonical name) of the refused management operation and the permission bit
 * that was required, so callers can report what was refused.
 */
public final class ManagePermissionDeniedException extends ManagementPermissionDeniedException {

    private static final long serialVersionUID = 0L;

    private static final short m_serialVersion = 0;

    private String   m_target;
    private int      m_requiredPermission;

    public ManagePermissionDeniedException(String message, String target, int requiredPermission) {
        super(message);

        m_target = target;
        m_requiredPermission = requiredPermission;
    }

    /**
     * @return the canonical name of the target, or null when the denial concerns no target.
     */
    public String getTarget() { return m_target; }

    public int getRequiredPermission() { return m_requiredPermission; }

    // SERIALIZATION METHODS

    // format of serialized object: [numValues] followed by [key value]*

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // readObject reads exactly this many key/value pairs, so the count must match the pairs
        // written below.
        stream.writeInt(3);

        stream.writeUTF("serialVersion");
        // Written first as the version entry. readObject switches on it, and every value currently
        // takes the default branch.
        stream.writeObject(new Short(m_serialVersion));
        stream.writeUTF("target");
        stream.writeObject(m_target);
        stream.writeUTF("requiredPermission");
        stream.writeObject(new Integer(m_requiredPermission));
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int numValues = stream.readInt();
        HashMap map = new HashMap(numValues);
        for (int i = 0; i < numValues; i++) {
            map.put(stream.readUTF(), stream.readObject());
        }

        // Unboxing the version entry means a stream without it fails here with
        // NullPointerException.
        switch ((Short)map.get("serialVersion")) {
            default: // latest and above
                // A missing target leaves null. A missing or mistyped permission leaves 0, because
                // the exception from the cast or unboxing is swallowed.
                try { m_target = (String)map.get("target"); } catch (Exception e) {}
                try { m_requiredPermission = ((Integer)map.get("requiredPermission")).intValue(); } catch (Exception e) {}
        }
    }
}
