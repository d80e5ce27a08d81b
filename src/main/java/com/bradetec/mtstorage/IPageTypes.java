/*
 * Byte codes 100, 101 and 102 naming kinds of storage page.
 */
package com.bradetec.mtstorage;

public interface IPageTypes
{
    byte INDEX_PAGE = (byte)100;
    byte IMMUTABLE_PAGE = (byte)101;
    byte HEADERS_PAGE = (byte)102;
}
