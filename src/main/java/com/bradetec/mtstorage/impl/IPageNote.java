package com.bradetec.mtstorage.impl;

/**
 * Represent a note that handling actions on entire page.
 */
interface IPageNote extends INote
{
}
