// Stand-in for the object store's open result holder (com.zenvenix.imp.DatabaseIdAndMode), written
// from Server.openDatabase and the mtsonic Database, which fills it in.
package com.zenvenix.imp;

public class DatabaseIdAndMode {

    private int m_databaseId;
    private int m_openMode;

    public void set(int databaseId, int openMode) {
        m_databaseId = databaseId;
        m_openMode = openMode;
    }

    public int getDatabaseId() {
        return m_databaseId;
    }

    public int getOpenMode() {
        return m_openMode;
    }
}
