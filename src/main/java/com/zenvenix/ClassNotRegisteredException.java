/*
 * Schema exception raised for a class that is not registered; both constructors keep the bare
 * class name for getClassName, while the message adds standard text and, in the second form, an
 * explanation.
 */
package com.zenvenix;

public final class ClassNotRegisteredException extends SchemaException {

    private String className;

    public ClassNotRegisteredException(String className) {
        super("The class " + className + " was not registered with ObjectStore.");
        this.className = className;
    }

    public ClassNotRegisteredException(Class unregisteredClass, String explanation) {
        super("The class " + unregisteredClass.getName() + " was not registered with ObjectStore. "+explanation);
        this.className = unregisteredClass.getName();

    }
    public String getClassName()
    {
        return className;
    }
}
