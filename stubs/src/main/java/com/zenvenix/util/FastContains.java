// Stand-in for the object store's marker interface (com.zenvenix.util.FastContains), written from
// the query code, which treats a collection that implements it as one whose contains() needs no
// scan.
package com.zenvenix.util;

public interface FastContains {
}
