// Stand-in for the object store's placeholder base (com.zenvenix.UnregisteredType), written from
// its subclass com.zenvenix.imp.UnregisteredType and from imp.Database, which names the type of a
// root whose class has no registered ClassInfo.
package com.zenvenix;

public abstract class UnregisteredType extends Persistent {

    protected UnregisteredType() {
    }

    /**
     * The stored type name of the object, with "[]" per array dimension.
     */
    public abstract String getTypeName();
}
