package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Insn;

// pairs an annotation instruction sequence with the stack depth it requires
class AnnotationFragment {
  /**
   * The stack depth is kept beside the instructions so a caller can size the stack of the method
   * it is inserted into.
   */
  Insn annotation; 
  int stackRequired;
  
  AnnotationFragment(Insn theAnnotation, int theStack) {
    this.annotation = theAnnotation;
    this.stackRequired = theStack;
  }
}
