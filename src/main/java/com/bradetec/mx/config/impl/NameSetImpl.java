/*
 * A HashSet whose additions pass through Util.validateAttributeName and store the value that call
 * returns, not the object given; a ConfigServiceException from it is rethrown wrapped in the
 * unchecked ConfigServiceRuntimeException.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A set used to store validated attribute names.
 * <B>IMPLEMENTATION</B>
 */
public  class  NameSetImpl 
  extends  HashSet
{
    public Object clone()
    {
        return super.clone();
    }

    public boolean add(Object o) throws ConfigServiceRuntimeException
    {
        try
        {
            return super.add( Util.validateAttributeName( o ) );
        }
        catch ( ConfigServiceException configException )
        {
            throw new ConfigServiceRuntimeException( configException );
        }
    }

    public boolean addAll(Collection c) throws ConfigServiceRuntimeException
    {
        try
        {
            // Names are added one at a time, so those before a failing name stay in the set; true
            // is returned even when every name was already present.
            for ( Iterator itr=c.iterator(); itr.hasNext(); )
            {
                super.add( Util.validateAttributeName( itr.next() ) );
            }
            return true;
        }
        catch ( ConfigServiceException configException )
        {
            throw new ConfigServiceRuntimeException( configException );
        }
    }
}
