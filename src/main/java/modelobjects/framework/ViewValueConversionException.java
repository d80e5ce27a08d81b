/*
 * Exception for a failure to convert between a model value and a view value, often wrapping the
 * underlying cause. It can carry the ModelAspectId where the failure happened. The id is set by a
 * constructor or later through the setter, as ViewAspectAdapter does before rethrowing. getMessage
 * appends the id to the base message.
 */
package modelobjects.framework;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.util.WrapperException;

/**
 * Describes a failure to convert between a model value and a view value.
 *
 * <p>When this exception has a ModelAspectId, <i>getMessage</i>
 * is appended with ", [model aspect id]".
 */
public class ViewValueConversionException extends WrapperException {

    /**
     * Null unless a constructor or setModelAspectId supplies it; a later call replaces it.
     */
    private ModelAspectId m_id;

    public ViewValueConversionException(Throwable nested) {
        super(nested);
    }
    public ViewValueConversionException(String message, Throwable nested) {
        super(message, nested);
    }
    public ViewValueConversionException(String message) {
        super(message);
    }
    public ViewValueConversionException(String message, ModelAspectId id) {
        super(message);
        setModelAspectId(id);
    }
    public ViewValueConversionException(String message,
                                        Throwable nested,
                                        ModelAspectId id) {
        super(message, nested);
        setModelAspectId(id);
    }
    public ViewValueConversionException(Throwable nested, ModelAspectId id) {
        super(nested);
        setModelAspectId(id);
    }


    /**
     * Final, so the constructors that call it always run this assignment.
     */
    public final void setModelAspectId(ModelAspectId id) {
        m_id = id;
    }
    public ModelAspectId getModelAspectId() {
        return m_id;
    }

    /**
     * Example: a base message "bad number" with an aspect id whose toString is "age" gives "bad
     * number, age"; a missing base message is written as "null".
     */
    public String getMessage() {
        StringBuffer buf = new StringBuffer();
        String superMsg = super.getMessage();
        buf.append( (superMsg != null) ? superMsg : "null");
        if (getModelAspectId() != null) {
            buf.append(", ").append(getModelAspectId().toString());
        }
        return buf.toString();
    }
}
