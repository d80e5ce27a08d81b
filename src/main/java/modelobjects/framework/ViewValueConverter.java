package modelobjects.framework;

/**
 * A ViewValueConverter may implement conversion of specific
 * model values to and from an associated view value.
 * It may also limit the number of allowable choices (e.g. in the
 * case of a combo) with the getViewStringValues() method.
 */
public interface ViewValueConverter {

    /**
     * @return the model value for the given view value.
     */
    Object viewValueToModel(Object viewValue)
            throws ViewValueConversionException;

    /**
     * @return an object of class getViewClass() for the given
     * model value.
     */
    Object modelValueToView(Object modelValue)
            throws ViewValueConversionException;

    /**
     * @return an String[] with values to use to populate the view,
     * or null if they are arbitrary.
     */
    String [] getViewStringValues();

    /**
     * @return true if viewValueToModel is supported, false otherwise.
     */
    boolean isViewValueToModelSupported();

    /**
     * @return the Interface class of the model value object.
     */
    Class getModelClass();

    /**
     * @return the Interface class of the view value object.
     */
    Class getViewClass();
}
