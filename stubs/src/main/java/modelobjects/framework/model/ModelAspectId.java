// Stand-in for modelobjects.framework.model.ModelAspectId of the bundled modelobjects library: the
// name of one aspect (attribute) of a model object.
package modelobjects.framework.model;

import java.util.HashMap;

/**
 * Names an aspect of a model object. There is one instance per name, so ids compare by identity.
 */
public final class ModelAspectId {

    private static final HashMap ids = new HashMap();

    private final String name;

    private ModelAspectId(String name) {
        this.name = name;
    }

    /**
     * Returns the one id of that name, making it on first use.
     */
    public static ModelAspectId forName(String name) {
        synchronized (ids) {
            ModelAspectId id = (ModelAspectId) ids.get(name);
            if (id == null) {
                id = new ModelAspectId(name);
                ids.put(name, id);
            }
            return id;
        }
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
