/*
 * Describes an array-typed schema field and writes its type encoding into a shared StringBuffer. A
 * field starts non-embedded. makeEmbedded switches it to a fixed-length, single-dimension form,
 * which changes what encodeType writes. verifyEmbeddedArray then checks a live array against that
 * embedded description.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.SchemaException;

public class ArrayField extends Field {

	// Compile-time type
	private byte /* ODIType.* */elementType;

	// Qualified class name of the element type, for class or interface
	// elements; null for primitive elements
	private String elementClassType;

	private int dimensions;

    /**
     * Fixed length of the embedded form. Only makeEmbedded sets it, so it stays 0 for a
     * non-embedded field.
     */
    private int embeddedElementCount;

    boolean isEmbeddedField = false;

	public ArrayField(String fieldName, byte /* ODIType.* */elementType,
			String elementClassType, int dimensions) {
		// Both constructors pass type code 17 to Field, whatever the element type is.
		super(fieldName, (byte) 17);
		this.elementType = elementType;
		this.elementClassType = elementClassType;
		this.dimensions = dimensions;
	}

	public ArrayField(String fieldName, byte /* ODIType.* */elementType,
			int dimensions) {
		super(fieldName, (byte) 17);
		this.elementType = elementType;
		this.elementClassType = null;
		this.dimensions = dimensions;
	}

	/**
	 * Writes the array prefix, then the element encoding. An embedded field with count 4 gets
	 * "E[4]". A non-embedded field with 2 dimensions gets "[][]". The dimension count is not
	 * written in the embedded form, because makeEmbedded only allows one dimension.
	 */
	void encodeType(StringBuffer buffer, boolean computeEncodingOnly) {
        if (isEmbeddedField) {
            buffer.append('E');
            buffer.append("[" + embeddedElementCount + "]");
        } else {
            // Reference element types are rejected here unless the field has been embedded first.
            if (isReferenceType(elementType)) {
                throw new SchemaException("field \"" +
                                          name +
                                          "\" must be embedded; " +
                                          "top level lazy reference arrays are not currently supported.");
            }
            for (int i = 0; i < dimensions; i++) {
                buffer.append("[]");
            }
        }

		// Element code 15 is encoded as a class type and 16 as an interface type, using
		// elementClassType. Any other non-primitive code is treated as an internal error.
		if (isGTSPrimitiveType(elementType)) {
			SchemaManager.encodePrimitiveType(elementType, buffer);
		} else if (elementType == 15) {
			SchemaManager.encodeClassType(elementClassType, buffer, 
				computeEncodingOnly);
		} else if (elementType == 16) {
			SchemaManager.encodeInterfaceType(elementClassType, buffer);
		} else {
			throw new FatalInternalException(
					"ArrayField.encodeType() unknown type");
		}
	}

	public int getElementType() {
		return elementType;
	}

	public String getElementClassType() {
		return elementClassType;
	}

	public int getDimensions() {
		return dimensions;
	}

	public int getEmbeddedElementCount() {
		return embeddedElementCount;
	}

    /**
     * Prefers the class name when there is one; for example, "a.B" with 2 dimensions gives
     * "a.B[][]".
     */
    public String getTypeName() {
        StringBuffer b = new StringBuffer();

        if (elementClassType != null) {
            b.append(elementClassType);
        } else {
            b.append(getBasicTypeName(elementType));
        }
        for (int i = 0; i < dimensions; i++) {
            b.append("[]");
        }
        return b.toString();
    }

    /**
     * The local elementType is the component Class of the live array and hides the byte field of
     * the same name. The method returns false for a non-array, for a length other than the
     * embedded count, or for a nested array.
     */
    boolean verifyEmbeddedArray(Object array) {
        Class elementType = array.getClass().getComponentType();
        if (elementType == null) {
            return false;
        }
        if (getEmbeddedElementCount() != Utilities.getArrayElementCount(array)) {
            return false;
        }
        if (elementType.getComponentType() != null) {
            return false;
        }

          // Without a class type, only primitive or Reference components can be embedded. With
          // one, any non-primitive component is accepted.
          if (elementClassType == null) {
            // verify that this is a type we can embed!
            return elementType.isPrimitive() || elementType == Reference.class;
          } else {
            return !elementType.isPrimitive();  // There is no test to determine if an object element implements IPersistent!
          }
    }

    /**
     * Validates and mutates this field in place, then returns it so calls can be chained.
     */
    public com.zenvenix.Field makeEmbedded(int embeddedElementCount) {
        if (embeddedElementCount <= 0)
            throw new IllegalArgumentException("The embedded field \"" +
                                               this.name +
                                               "\" must have a positive array length, not:"+
                                               embeddedElementCount);
        if (getDimensions() > 1)
            throw new IllegalArgumentException(" The embedded field \"" +
                                               this.name +
                                                 "\" must be a single dimensional array.");
        isEmbeddedField = true;
        this.embeddedElementCount = embeddedElementCount;
        return this;
    }

    public final boolean isEmbedded() {
        return isEmbeddedField;
    }

}
