// Stand-in for modelobjects.framework.model.ModelAspectAdapter of the bundled modelobjects library:
// reads and writes one aspect of a model object.
package modelobjects.framework.model;

import java.beans.PropertyVetoException;

/**
 * Gets and sets the value of one aspect of model objects of one kind. Subclasses know how to
 * reach the aspect.
 */
public abstract class ModelAspectAdapter {

    private ModelAspectId modelAspectId;
    private boolean readonlyAspect;

    protected ModelAspectAdapter(ModelAspectId modelAspectId, boolean readonlyAspect) {
        this.modelAspectId = modelAspectId;
        this.readonlyAspect = readonlyAspect;
    }

    public ModelAspectId getModelAspectId() {
        return modelAspectId;
    }

    public boolean isReadonlyAspect() {
        return readonlyAspect;
    }

    public abstract Object getAspectValue(Object modelObject);

    public abstract void setAspectValue(Object modelObject, Object value)
      throws PropertyVetoException;
}
