package com.bradetec.mtstorage.impl;

// This exception is used to tell IO layer there is no need to redo or
// undo since the action has been redone or undone
class UndoRedoRedundancy extends RuntimeException
{
}
