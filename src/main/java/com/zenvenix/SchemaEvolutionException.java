package com.zenvenix;

/**
* Base class of schema evolution related exceptions.
*/
public class SchemaEvolutionException extends ObjectStoreException {

    public SchemaEvolutionException(String msg) {
        // msg is passed unchanged to ObjectStoreException.
        super(msg);
    }

}
