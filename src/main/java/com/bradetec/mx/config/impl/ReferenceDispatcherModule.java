/*
 * Reacts to config changes of type 6 by rewriting ConfigReference attributes. For each location
 * that the server's getReferences returns for the event's new name, a reference that still names
 * the event's old name is replaced with one naming the new name. Updates are gathered into one
 * ELEMENT_UPDATED change per referring element and sent after all locations are handled. Every
 * other change type is ignored, and true is returned in all cases.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReferenceDispatcherModule extends DispatcherModule
{
  public ReferenceDispatcherModule( ConfigServer cs )
  {
    super( cs );
  }

  public boolean processConfigChange( ConfigChange modEvent )
  {
    switch( modEvent.getChangeType() )
    {
      case 6:
        // element renamed: update all references to it
        try
        {
          IConfigPath[] locations =
            m_cs.getReferences( modEvent.getNewName() );

          // Keyed by referring element name, so several references inside one element produce a
          // single event.
          Map newModEvents = new HashMap();
          for( int i=0; i<locations.length; i++ )
          {
            // Each location path begins with the referring element's name; elements the cache does
            // not return are skipped.
            String referringElementName = locations[i].getFirstComponent();
            ConfigElementImpl referringElement =
              (ConfigElementImpl)m_cs.getElementCache().lookup(referringElementName,"");

            if( referringElement != null )
            {
              // remove the first component of the path
              locations[i].removeComponent( 0 );
              // The path object is trimmed in place, so this read, the write and the recorded
              // attribute name all use the element-relative path.
              ConfigReference ref = (ConfigReference)referringElement._get( locations[i] );

              // we need to confirm the reference is still pointed to the original element name
              if( ref.getElementName().equals( modEvent.getName() ))
              {
                referringElement.setAttribute(locations[i],new ConfigReference(modEvent.getNewName(),m_cs));

                // post an attribute changed event
                ConfigChange attribChange = (ConfigChange)newModEvents.get( referringElementName );
                if( attribChange == null )
                {
                  attribChange = new ConfigChange(referringElementName,-1L,ConfigChange.ELEMENT_UPDATED);
                  newModEvents.put(referringElementName,attribChange);
                }
                attribChange.getModifiedAttributeNames().add( locations[i] );
              }
            }
          }

          // A ConfigServiceException inside the loop skips this step, so no events are sent for
          // that change.
          Iterator newEvents = newModEvents.values().iterator();
          while( newEvents.hasNext() )
          {
            ConfigChange m = (ConfigChange)newEvents.next();
            m_cs.sendConfigChange( m );
          }
        }
        catch( ConfigServiceException ex )
        {
          // ignored
        }
        break;

      default:
        break;
    }
    return true;
  }
}
