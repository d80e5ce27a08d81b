/*
 * Defines the integer type codes that tag field and value types: primitives below 100, object,
 * wrapper and lazy object codes from 100, builtin classes from 130 and user types from 200. The
 * FTC and VTC families give the same number to each kind that both define, so a code from one
 * family can be compared with the other directly. Two name arrays map some of these codes to Java
 * names.
 */
package com.zenvenix.imp;

/**
 * Naming conventions: use names[x]=xyz if you need a name, rather than making a new array.
 * Keep code definitions here, and arrays in the appropriate classes.
 */

public interface TypeCodeConstants {

/** PRIMITIVES **/
public final static int FTC_null            =  0;
/**
 * Each width has an unsigned code followed by a signed code one higher, so for widths 1, 2, 4, 8
 * and 16 the unsigned code is odd and the signed one even; for example os4u is 5 and os4s is 6.
 */
public final static int FTC_os1u            =  1; public final static int FTC_os1s       =  2;
public final static int FTC_os2u            =  3; public final static int FTC_os2s       =  4;
public final static int FTC_os4u            =  5; public final static int FTC_os4s       =  6;
public final static int FTC_os8u            =  7; public final static int FTC_os8s       =  8;
public final static int FTC_os16u           =  9; public final static int FTC_os16s      = 10;
public final static int FTC_osbool          = 11;
public final static int FTC_osunicode       = 12;
public final static int FTC_IEEEsp          = 13; public final static int FTC_IEEEdp     = 14;
public final static int FTC_void            = 16;
public final static int FTC_unknown  = 17;
/**
 * The UTF-8 code, 15, is declared last but sits between the IEEE double code 14 and void at 16.
 * Index 15 of primitiveTypeNames holds a placeholder rather than a Java type name.
 */
public final static int FTC_osutf8 = 15;

// indexed by the primitive type codes above
static public final String primitiveTypeNames[] = { null, null,  "byte",
						null, "short",   null,
 						"int", null,  "long",
						null, null,  "bool",
						"char",  "float",  "double", "???" };


/** WRAPPERS **/
public final static int FTC_Object          = 100;
public final static int FTC_Singleton_Object= 101;
public final static int FTC_Wrapper_os1u    = 102; public final static int FTC_Wrapper_os1s      = 103;
public final static int FTC_Wrapper_os2u    = 104; public final static int FTC_Wrapper_os2s      = 105;
public final static int FTC_Wrapper_os4u    = 106; public final static int FTC_Wrapper_os4s      = 107;
public final static int FTC_Wrapper_os8u    = 108; public final static int FTC_Wrapper_os8s      = 109;
public final static int FTC_Wrapper_os16u   = 110; public final static int FTC_Wrapper_os16s     = 111;
public final static int FTC_Wrapper_osbool  = 112; public final static int FTC_Wrapper_osunicode = 113;
public final static int FTC_Wrapper_IEEEsp  = 114; public final static int FTC_Wrapper_IEEEdp    = 115;
public final static int FTC_Wrapper_osutf8 = 116;
/**
 * Lazy object codes form a range rather than a single value, running from 117 up to
 * FTC_Lazy_Object_Max, which is 117 + 4 = 121.
 */
public final static int FTC_Lazy_Object = 117;
public final static int FTC_Lazy_Object_Max = FTC_Lazy_Object +4;

/** BUILTIN **/
public final static int FTC_Builtin_Locale      = 130;
/**
 * Begin and End alias the first and last builtin codes, so a code c is builtin when 130 <= c <=
 * 132. A new builtin code placed after BigDecimal lies outside that range unless End is moved to
 * it.
 */
public final static int FTC_Builtin_Begin	= FTC_Builtin_Locale;  // set caps on beginning
public final static int FTC_Builtin_BigInteger	= 131;
public final static int FTC_Builtin_BigDecimal  = 132;
public final static int FTC_Builtin_End = FTC_Builtin_BigDecimal;  // set caps on end

/**
 * Indexed by code minus FTC_Object, entries 0 to 15 line up with codes 100 to 115. For example,
 * FTC_Wrapper_os4s is 107, which gives index 7, java.lang.Integer. The unsigned wrapper slots hold
 * null.
 */
static public final String knownObjectNames[] =
    { "java.lang.Object",    	 "java.lang.Object", 		   null,
      "java.lang.Byte",           null,             "java.lang.Short",
      null,                       "java.lang.Integer", 			   null,
      "java.lang.Long",           null,                           null,
      "java.lang.Boolean", "java.lang.Character","java.lang.Float", "java.lang.Double",
      null,                               null,                       null,
      null,                       "java.util.Locale",              "java.math.BigInteger",
      "java.math.BigDecimal",

} ;


/** first user type code **/
public final static int FTC_First_User_Type	  = 200;

/**
 * Variable Type codes
 */

public final static int    VTC_null              =  0;
/**
 * The VTC primitive codes repeat the FTC values one for one from 0 to 17, except that VTC defines
 * no void code for 16.
 */
public final static int    VTC_os1u              =  1; public final static int    VTC_os1s       =  2;
public final static int    VTC_os2u              =  3; public final static int    VTC_os2s       =  4;
public final static int    VTC_os4u              =  5; public final static int    VTC_os4s       =  6;
public final static int    VTC_os8u              =  7; public final static int    VTC_os8s       =  8;
public final static int    VTC_os16u             =  9; public final static int    VTC_os16s      = 10;
public final static int    VTC_osbool            = 11;
public final static int    VTC_osunicode         = 12;
public final static int    VTC_IEEEsp            = 13; public final static int    VTC_IEEEdp     = 14;
public final static int    VTC_unknown   = 17;
public final static int    VTC_osutf8 		 = 15;


/**
 * The object, wrapper and lazy VTC codes reuse the FTC values, 100 to 121, so the two families
 * agree across this whole block.
 */
public final static int    VTC_Object            = 100;
public final static int    VTC_Singleton_Object  = 101;
public final static int    VTC_Wrapper_os1u      = 102; public final static int    VTC_Wrapper_os1s      = 103;
public final static int    VTC_Wrapper_os2u      = 104; public final static int    VTC_Wrapper_os2s      = 105;
public final static int    VTC_Wrapper_os4u      = 106; public final static int    VTC_Wrapper_os4s      = 107;
public final static int    VTC_Wrapper_os8u      = 108; public final static int    VTC_Wrapper_os8s      = 109;
public final static int    VTC_Wrapper_os16u     = 110; public final static int    VTC_Wrapper_os16s     = 111;
public final static int    VTC_Wrapper_osbool    = 112; public final static int    VTC_Wrapper_osunicode = 113;
public final static int    VTC_Wrapper_IEEEsp    = 114; public final static int    VTC_Wrapper_IEEEdp    = 115;
public final static int	   VTC_Wrapper_osutf8	 = 116;
public final static int    VTC_Lazy_Object = 117;
public final static int    VTC_Lazy_Object_Max = VTC_Lazy_Object +4;

public final static int    VTC_Builtin_Locale	 = 130;
public final static int    VTC_Builtin_BigInteger 	 = 131;
public final static int    VTC_Builtin_BigDecimal	 = 132;

/**
 * User type codes in both families start at 200, above every predefined code, leaving 133 to 199
 * unassigned by any named constant.
 */
public final static int    VTC_First_User_Type   = 200;

}
