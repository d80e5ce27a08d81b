/*
 * Carries the running state of a B-tree validity check: the last key seen, the identities of the
 * values seen with it, the previous leaf, an item count and an ok flag, and prints failures to the
 * given stream.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ObjectManager;

import java.io.PrintStream;

class BTreeCheckValidInfo {
    byte[] lastKey = new byte[0];

    static class IdentitySetWithNulls extends ObjectManager.IdentitySet {
        private static final Object NULL = new Object();
        /**
         * Null is stored under a private sentinel object, so null values can be recorded and
         * looked up like any other entry, by identity.
         */
        boolean contains(Object obj) {
            obj = (obj==null)? NULL: obj;
            return get(obj)!=null;
        }
        void add(Object obj) {
            obj = (obj==null)? NULL: obj;
            put(obj);
        }
    }
    IdentitySetWithNulls lastKeyValues = new IdentitySetWithNulls();

    // check whether or not to do begin-check values
    boolean checkValue = false;

    // previous leaf node pointer
    BTreeNode prevLeaf = null;

    int nItems = 0;

    PrintStream stream;
    boolean ok = true;

    BTreeCheckValidInfo(PrintStream stream) {
        this.stream = stream;
    }

    void odiAssert(boolean predicate, String summary) {
        if (!predicate) {
            assertFailure(summary);
        }
    }

    /**
     * The header line is printed only on the first failure, which also clears ok; later failures
     * print just their summary.
     */
    void assertFailure(String summary) {
        if (ok) {
            stream.println("B-tree validity check failed:");
            ok = false;
        }
        stream.println(summary);
    }
}
