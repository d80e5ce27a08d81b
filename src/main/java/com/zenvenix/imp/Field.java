/*
 * Describes a named schema field and writes it into a schema encoding: an 'I' or 'M' marker for
 * whether it is indexable, then the name, a ';' separator and the type written by SchemaManager
 * from the type code.
 */
package com.zenvenix.imp;

public class Field extends com.zenvenix.Field {

    public Field(String name, byte type) {
        super(name, type);
    }

    public void
    encode(StringBuffer S, boolean SchemaChanged) {
        // Example: an indexable field named age is written as "Iage;" followed by the primitive
        // type encoding.
        S.append(isIndexable() ? 'I' : 'M').append(name).append(';');
        encodeType(S, SchemaChanged);
    }

    void
    encodeType(StringBuffer S, boolean SchemaChanged) {
        SchemaManager.encodePrimitiveType(type, S);
    }

    protected boolean
    isGTSPrimitiveType(byte type) {
        // Accepts codes 1 through 14 inclusive; zero and negative bytes are rejected.
        return type > 0 && type <= 14;
    }

    public String
    getTypeName() {
        return getBasicTypeName(type);
    }

    protected String
    getBasicTypeName(byte dtype) {
        // Codes 1 to 9 follow the same order as the rows of JavaPrimInfo's table, byte through
        // String; any other code yields the empty string rather than null.
        String tname = "";
        switch ( dtype ) {
            case 1:
                tname = "byte";
                break;
            case 2:
                tname = "char";
                break;
            case 3:
                tname = "short";
                break;
            case 4:
                tname = "int";
                break;
            case 5:
                tname = "long";
                break;
            case 6:
                tname = "float";
                break;
            case 7:
                tname = "double";
                break;
            case 8:
                tname = "boolean";
                break;
            case 9:
                tname = "String";
                break;
            default:
                break;
        }
        return tname;
    }
}
