/*
 * Signals that a configuration operation was refused, carrying the logical path involved and the
 * permission value that was required. It extends ManagementPermissionDeniedException. Its own two
 * fields are written as a count followed by named values and read back into a map, so a missing or
 * mistyped value leaves that field at its default.
 */
package com.bradetec.mf.common.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public final class ConfigurePermissionDeniedException extends ManagementPermissionDeniedException {

    private static final long serialVersionUID = 0L;

    private static final short m_serialVersion = 0;

    private String   m_logicalPath;
    private int      m_requiredPermission;

    public ConfigurePermissionDeniedException(String message, String logicalPath, int requiredPermission) {
        super(message);

        m_logicalPath = logicalPath;
        m_requiredPermission = requiredPermission;
    }

    public String getLogicalPath() { return m_logicalPath; }

    public int getRequiredPermission() { return m_requiredPermission; }

    // SERIALIZATION METHODS

    // format of serialized object: [numValues] followed by [key value]*

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Three pairs follow (version, path and required permission); readObject reads exactly
        // this many.
        stream.writeInt(3);

        stream.writeUTF("serialVersion");
        stream.writeObject(new Short(m_serialVersion));
        stream.writeUTF("logicalPath");
        stream.writeObject(m_logicalPath);
        stream.writeUTF("requiredPermission");
        stream.writeObject(new Integer(m_requiredPermission));
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int numValues = stream.readInt();
        HashMap map = new HashMap(numValues);
        for (int i = 0; i < numValues; i++) {
            map.put(stream.readUTF(), stream.readObject());
        }

        switch ((Short)map.get("serialVersion")) {
            default: // latest and above
                try { m_logicalPath = (String)map.get("logicalPath"); } catch (Exception e) {}
                // A missing requiredPermission makes the unboxing throw inside the try, leaving
                // the field at 0.
                try { m_requiredPermission = ((Integer)map.get("requiredPermission")).intValue(); } catch (Exception e) {}
        }
    }    
}
