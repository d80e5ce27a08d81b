/*
 * Maps the Java primitive classes, their wrapper classes and String to type codes through one
 * static table built when the class loads. Slot 0 is null and slots 1 to 9 hold byte, char, short,
 * int, long, float, double, boolean and String, so get indexes by a small type number directly
 * while the find methods scan from 1. Each row carries a primitive code and a wrapper code, and
 * the constructor loads the wrapper class by name. The String row has no wrapper, so its wrapper
 * class is null and its wrapper code is 0.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

class JavaPrimInfo implements TypeCodeConstants {
    Class type;
    String wrapperName;
    Class wrapperClass;
    int typeCode, wrapperTypeCode;

    /**
     * Note the find routines don't currently do any synchronization.
     */
    static int
    findTypeCode(Class type) {
        // we are assuming here that there are a small, fixed number of objects;
        // slot 0 is unused, so we start at 1
        for (int i = 1; i < javaPrimInfo.length; i++) {
            JavaPrimInfo jpi = javaPrimInfo[i];
            if (jpi.type == type) {
                // A match on the primitive column returns the plain code and a match on the
                // wrapper column returns the wrapper code. Example: int.class gives FTC_os4s,
                // Integer.class gives FTC_Wrapper_os4s, and a class in neither column gives 0.
                return javaPrimInfo[i].typeCode;
            } else if (jpi.wrapperClass == type) {
                return javaPrimInfo[i].wrapperTypeCode;
            }
        }
        return 0;
    }

    static JavaPrimInfo
    findByWrapperClass(Class wrapperClass) {
        for (int i = 1; i < javaPrimInfo.length; i++) {
            if (javaPrimInfo[i].wrapperClass == wrapperClass) {
                return javaPrimInfo[i];
            }
        }
        return null;
    }

    static JavaPrimInfo
    findByWrapperTypeCode(int typeCode) {
        for (int i = 1; i < javaPrimInfo.length; i++) {
            if (javaPrimInfo[i].wrapperTypeCode == typeCode) {
                return javaPrimInfo[i];
            }
        }
        return null;
    }

    static JavaPrimInfo
    get(int javaType) {
        // There is no bounds check: 0 returns null, and anything outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        return javaPrimInfo[javaType];
    }

    private JavaPrimInfo(Class type, int typeCode, String wrapperName,
                         int wrapperTypeCode) {
        this.type = type;
        this.typeCode = typeCode;
        this.wrapperTypeCode = wrapperTypeCode;
        this.wrapperName = wrapperName;

        if (wrapperName == null) {
            this.wrapperClass = null;
        } else {
            try {
                this.wrapperClass = Class.forName(wrapperName);
            } catch (ClassNotFoundException notFound) {
                // This constructor runs from the static table initializer, so this unchecked
                // exception surfaces at class initialization, wrapped in
                // ExceptionInInitializerError.
                throw new FatalInternalException(
                        "The ClassNotFoundException was signaled during ObjectStore initialization. The message string was: " +
                                notFound.getMessage());
            }
        }
    }

    private static final JavaPrimInfo[] javaPrimInfo = {
            null,
            new JavaPrimInfo(byte.class, FTC_os1s, "java.lang.Byte", FTC_Wrapper_os1s),
            new JavaPrimInfo(char.class, FTC_osunicode, "java.lang.Character", FTC_Wrapper_osunicode),
            new JavaPrimInfo(short.class, FTC_os2s, "java.lang.Short", FTC_Wrapper_os2s),
            new JavaPrimInfo(int.class, FTC_os4s, "java.lang.Integer", FTC_Wrapper_os4s),
            new JavaPrimInfo(long.class, FTC_os8s, "java.lang.Long", FTC_Wrapper_os8s),
            new JavaPrimInfo(float.class, FTC_IEEEsp, "java.lang.Float", FTC_Wrapper_IEEEsp),
            new JavaPrimInfo(double.class, FTC_IEEEdp, "java.lang.Double", FTC_Wrapper_IEEEdp),
            new JavaPrimInfo(boolean.class, FTC_osbool, "java.lang.Boolean", FTC_Wrapper_osbool),
            new JavaPrimInfo(Utilities.javaLangStringType, Utilities.getStringTypeCode(),
                    null, 0)
    };

}
