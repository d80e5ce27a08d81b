// Stand-in for modelobjects.framework.model.ModelObjectAdapter of the bundled modelobjects library:
// gives the edit framework access to a model object's aspects, validation and propagation.
package modelobjects.framework.model;

import java.beans.PropertyVetoException;

import modelobjects.util.WrapperRuntimeException;

/**
 * Adapts a model object to the edit framework: its aspects are reached through the adapters of
 * its descriptor; validation and propagation do nothing unless a subclass overrides them.
 */
public abstract class ModelObjectAdapter {

    public abstract Object getModelObject();

    public abstract ModelDescriptor getModelDescriptor();

    /**
     * Validators read aspects without handling checked exceptions, so an unknown aspect is
     * reported unchecked (a WrapperRuntimeException around the NoSuchAspectException).
     */
    public Object getAspectValue(ModelAspectId modelAspectId) {
        try {
            return getModelDescriptor().getModelAspectAdapter(modelAspectId)
              .getAspectValue(getModelObject());
        } catch (NoSuchAspectException e) {
            throw new WrapperRuntimeException(e);
        }
    }

    public void setAspectValue(ModelAspectId modelAspectId, Object value)
      throws NoSuchAspectException, PropertyVetoException {
        getModelDescriptor().getModelAspectAdapter(modelAspectId)
          .setAspectValue(getModelObject(), value);
    }

    public boolean isReadonlyAspect(ModelAspectId modelAspectId) throws NoSuchAspectException {
        return getModelDescriptor().getModelAspectAdapter(modelAspectId).isReadonlyAspect();
    }

    /** Checks an existing model object after its aspects were edited. */
    public void validateModel() throws ModelValidationException {
    }

    /** Checks a new model object before it is created. */
    public void validateNewModel() throws ModelValidationException {
    }

    /** Checks that the model object may be deleted. */
    public void validateModelDeletion() throws ModelValidationException {
    }

    /** Passes an applied edit on to where the model object is kept. */
    public void propagateModelEdit() throws ModelPropagationException {
    }

    /** Passes the creation of a new model object on to where it is kept. */
    public void propagateModelCreation() throws ModelPropagationException {
    }

    /** Passes the deletion of the model object on to where it is kept. */
    public void propagateModelDeletion() throws ModelPropagationException {
    }
}
