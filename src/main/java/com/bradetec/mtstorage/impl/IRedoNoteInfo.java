package com.bradetec.mtstorage.impl;

/**
 * The interface is implemented by all notes that should be redone. 
 *
 */
interface IRedoNoteInfo
{

}
