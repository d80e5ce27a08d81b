/*
 * Empty marker interface that groups the B-tree log note classes.
 */
package com.bradetec.mtstorage.impl;

interface BTreeNoteInterface {
}
