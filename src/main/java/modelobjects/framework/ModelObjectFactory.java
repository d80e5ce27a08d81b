package modelobjects.framework;

/**
 * Interface for objects capable of creating other objects
 */
public interface ModelObjectFactory {
    
    /**
     * Declares the same failures as Class.newInstance, so an implementation can delegate to it for
     * the type reported by getModelObjectType.
     */
    public Object createNewInstance()
    throws InstantiationException,IllegalAccessException,ExceptionInInitializerError;
    /**
     * The class of objects produced by the instance factory
     * @return the class of objects which
     *   this factory will create
     */
    public Class getModelObjectType();

    /**
     * Tells whether this factory creates objects interactively
     * with user input, as in output from a wizard.
     * @return <code>true</code> iff creating a new instance may
     * require user interaction
     */
    public boolean isCreationInteractive();
}
