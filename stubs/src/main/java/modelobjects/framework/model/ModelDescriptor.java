// Stand-in for modelobjects.framework.model.ModelDescriptor of the bundled modelobjects library:
// the aspects a kind of model object has.
package modelobjects.framework.model;

/**
 * Describes a kind of model object by the adapters of its aspects.
 */
public class ModelDescriptor {

    private ModelAspectAdapter[] modelAspectAdapters;

    public ModelDescriptor(ModelAspectAdapter[] modelAspectAdapters) {
        this.modelAspectAdapters = modelAspectAdapters;
    }

    public ModelAspectAdapter[] getModelAspectAdapters() {
        return modelAspectAdapters;
    }

    /**
     * @throws NoSuchAspectException when no adapter of this descriptor has the id
     */
    public ModelAspectAdapter getModelAspectAdapter(ModelAspectId modelAspectId)
      throws NoSuchAspectException {
        for (int i = 0; i < modelAspectAdapters.length; i++) {
            if (modelAspectAdapters[i].getModelAspectId() == modelAspectId) {
                return modelAspectAdapters[i];
            }
        }
        throw new NoSuchAspectException(modelAspectId);
    }
}
