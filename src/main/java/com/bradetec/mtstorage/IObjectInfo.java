package com.bradetec.mtstorage;

/**
 * Describes an object read from storage.
 */
public interface IObjectInfo 
{   
    // returns the class type of the object
    public int getClassType();    

    // returns the object size
    public int getSize();
}
