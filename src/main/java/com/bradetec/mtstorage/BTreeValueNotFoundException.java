/*
 * Empty IOException subtype; it carries no message, so its type is the signal.
 */
package com.bradetec.mtstorage;

import java.io.IOException;

public final class BTreeValueNotFoundException extends IOException
{
}
