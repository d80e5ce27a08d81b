package com.zenvenix.imp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

/**
 * These classes are built-in to the Engine.
 */

@SuppressWarnings({"unchecked", "rawtypes"})
public class JavaBuiltinInfo implements TypeCodeConstants {

    private JavaBuiltinInfo(Class dClass, int tCode) {
        type = dClass;
        typeCode = tCode;
    }

    public int
    getTypeCode() {
        return typeCode;
    }

    // Returns 0 when the class is not in the table, so 0 means "not a built-in".
    static int
    findTypeCode(Class type) {
        // we are assuming here that there are a small, fixed number of objects
        for (int i = 0; i < javaBuiltinInfo.length; i++) {
            JavaBuiltinInfo jbi = javaBuiltinInfo[i];
            // Identity comparison is enough because each Class object is unique per class loader.
            if (jbi.type == type) {
                return javaBuiltinInfo[i].typeCode;
            }
        }
        return 0;
    }

    /**
     * Note the find routines don't currently do any synchronization.
     */
    static JavaBuiltinInfo
    findByClass(Class builtinClass) {
        // we are assuming here that there are a small, fixed number of objects
        for (int i = 0; i < javaBuiltinInfo.length; i++) {
            if (javaBuiltinInfo[i].type == builtinClass) {
                return javaBuiltinInfo[i];
            }
        }
        return null;
    }

    /**
     * Note the find routines don't currently do any synchronization.
     */
    static JavaBuiltinInfo
    findByTypeCode(int typeCode) {
        // we are assuming here that there are a small, fixed number of objects
        for (int i = 0; i < javaBuiltinInfo.length; i++) {
            if (javaBuiltinInfo[i].typeCode == typeCode) {
                return javaBuiltinInfo[i];
            }
        }
        return null;
    }

    private Class type;
    private int typeCode;

    // Lookups scan this table linearly and both finders return the first match, so type codes and
    // classes must each stay unique here.
    private static final JavaBuiltinInfo[] javaBuiltinInfo =
            new JavaBuiltinInfo[] {
                    // The java.util types
                    new JavaBuiltinInfo(Locale.class, FTC_Builtin_Locale),

                    // The java.math types
                    new JavaBuiltinInfo(BigInteger.class, FTC_Builtin_BigInteger),
                    new JavaBuiltinInfo(BigDecimal.class, FTC_Builtin_BigDecimal),
            };
}
