package com.zenvenix.imp;

import com.zenvenix.IPersistent;
import com.zenvenix.SchemaException;

import java.lang.reflect.Modifier;

public class ClassField extends Field {

	private String className;

    boolean isInterface;

    boolean isEmbeddedField = false;

	/**
	 * Create a field whose type is the named class or interface.
	 */
	public ClassField(String fieldName, String className, boolean isInterface) {
		super(fieldName, (byte) 15);
		this.className = className;
        this.isInterface = isInterface;
	}

	public String getClassName() {
		return className;
	}

	void encodeType(StringBuffer buffer, boolean computeEncodingOnly) {
        // Embedded-field checks run only when encoding, not in makeEmbedded.
        if (isEmbeddedField) {
            // verify that this is the schema
            // needs to implement IPersistent
            // needs to be concrete class
            Class eClass = null;
            // As with embedded arrays, 'E' precedes the type encoding.
            buffer.append('E');
            try {
                // If the class cannot be loaded by this class's loader, the IPersistent and
                // abstract checks are skipped and encoding proceeds.
                eClass =
                    Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                // the class cannot be loaded here; its checks are skipped
            }

            if (eClass != null && !IPersistent.class.isAssignableFrom(eClass)) {
                throw new SchemaException("The class \"" +
                                          className +
                                          "\" associated with the embedded field \"" +
                                          getName() +
                                          "\" must implement the com.zenvenix.IPersistent interface.");
            }
            if (eClass != null && Modifier.isAbstract(eClass.getModifiers())) {
                throw new SchemaException("The class \"" +
                                          className +
                                          "\" associated with the embedded field \"" +
                                          getName() +
                                          "\" must not be abstract.");
            }
        }
        // makeEmbedded refuses interface types, so a field embedded through it reaches the class
        // branch.
        if (isInterface) {
            SchemaManager.encodeInterfaceType(className,buffer);
        }else {
            SchemaManager.encodeClassType(className,buffer, computeEncodingOnly);
        }

	}

	/**
	 * Get the name of the type for this field. n.b. - it might be better to
	 * return a Class or a schema ... or a schema object that points to the
	 * class.
	 * 
	 * @return the type-name for the field.
	 */
	public String getTypeName() {
		return className;
	}

    /**
     * Interface types are refused because an embedded value must be a concrete class, which
     * encodeType checks again. The field is changed in place and returned.
     */
    public com.zenvenix.Field makeEmbedded() {
        if (isInterface) {
            throw new IllegalArgumentException("\"" + name +
                                               "\" cannot be embedded, since it is an interface type");
        }
        isEmbeddedField = true;
        return this;
    }

    public boolean isEmbedded() { return isEmbeddedField; }

}
