/*
 * Records what is known about one bytecode instruction: the instruction itself, a flag word, an
 * argument word, the stack signature and a target ClassAction, all set by the constructor. Each
 * boolean accessor tests one bit of insnFlags. The dont... methods clear the fetch, dirty or evict
 * bit for this, so a later pass can cancel work that an earlier note asked for.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Insn;

class InsnNote implements AnnotationConstants
{
    Insn insn;
    int insnFlags;
    int argWord;
    /**
     * Stays -1 until setArgReg stores a register.
     */
    int argReg = -1;
    String stackSig;
    ClassAction targetClassAction;

    InsnNote next()
    {
	// Returns null here, so a plain note has no successor.
	return null;
    }
    
    final String sig()
    {
	return stackSig;
    }

    final ClassAction targetClassAction()
    {
	return targetClassAction;
    }

    final int arg()
    {
	return argWord;
    }

    final boolean fetchThis()
    {
	return (insnFlags & 1) != 0;
    }

    final void dontFetchThis()
    {
	insnFlags &= ~1;
    }

    final boolean dirtyThis()
    {
	return (insnFlags & 2) != 0;
    }

    final void dontDirtyThis()
    {
	insnFlags &= ~2;
    }

    final boolean evictThis()
    {
	return (insnFlags & 0x1000) != 0;
    }

    final void dontEvictThis()
    {
	insnFlags &= ~0x1000;
    }

    final boolean unconditional()
    {
	return (insnFlags & 0x100) != 0;
    }
    
    final boolean fetchObject()
    {
	return (insnFlags & 4) != 0;
    }

    final boolean dirtyObject()
    {
	return (insnFlags & 8) != 0;
    }

    final boolean fetchPersistent()
    {
	return (insnFlags & 0x10) != 0;
    }

    final boolean dirtyPersistent()
    {
	return (insnFlags & 0x20) != 0;
    }

    final boolean evictPersistent()
    {
	return (insnFlags & 0x800) != 0;
    }

    final boolean fetchArray()
    {
	return (insnFlags & 0x40) != 0;
    }

    final boolean dirtyArray()
    {
	return (insnFlags & 0x80) != 0;
    }

    // the array element type is kept in the high bits of the flags
    final int arrayElementType()
    {
	// The bits come back unshifted, so they compare directly with the values
	// computeArrayElementType returns.
	return insnFlags & 0x78000000;
    }

    final boolean inLoop()
    {
	return (insnFlags & 0x200) != 0;
    }

    final boolean checkNull()
    {
	return (insnFlags & 0x400) != 0;
    }

    final int getArgReg()
    {
	return argReg;
    }

    final void setArgReg(int reg)
    {
	argReg = reg;
    }

    InsnNote(Insn insn, int flags, int argWord, 
	     String stackSig, ClassAction targetClassAction)
    {
	this.insn = insn;
	this.insnFlags = flags;
	this.stackSig  = stackSig;
	this.argWord   = argWord;
	this.targetClassAction = targetClassAction;
    }
}
