package com.bradetec.mtstorage.impl;

import java.io.IOException;

// Signals that recovery scanning is terminating early.
final class RecoveryInterruptException extends IOException
{
}
