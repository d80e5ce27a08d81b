// Stand-in for the object store's class-file constants (com.zenvenix.filter.classfile.VMConstants).
// The opcodes and type codes come from the served class-file library's VMConstants; this adds the
// access flag names the callers (tools.ClassBuilder) use, with their class-file values.
package com.zenvenix.filter.classfile;

public interface VMConstants extends com.sun.jdo.api.persistence.enhancer.classfile.VMConstants {

    int ACC_PUBLIC = 0x0001;
    int ACC_INTERFACE = 0x0200;
}
