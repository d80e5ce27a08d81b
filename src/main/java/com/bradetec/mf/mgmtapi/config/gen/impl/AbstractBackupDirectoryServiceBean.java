/*
 * Exposes a backup directory service's configuration as typed accessors, each forwarding to the
 * inherited MgmtBeanBase attribute methods under a fixed upper-case key. CLASSNAME is only read
 * here, while HOST_DIRECTORY can be both read and written. CONFIG_ELEMENT_REFERENCES is returned
 * as a nested sub-bean, and the static nested type reads and writes its PRIMARY_CONFIG_ELEMENT_REF
 * reference. Every value accessor has a matching MetaData method that passes the same key to
 * getAttributeMetaData.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.constants.IBackupDirectoryServiceConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupDirectoryServiceBean;

/**
 * Declared abstract and holds no fields, so all state lives in the MgmtBeanBase attribute store
 * that the key strings index.
 */
public abstract class AbstractBackupDirectoryServiceBean extends MgmtBeanBase implements IBackupDirectoryServiceConstants, IBackupDirectoryServiceBean {


    public AbstractBackupDirectoryServiceBean (MgmtBeanFactory factory) {
        // The factory goes straight to the base class and is not kept here.
        super (factory);
    }

    /**
     @return String  Java classname.
     @throws MgmtException when any other error occurs
     */
     public String getClassname () throws MgmtException {
         // Only read here, since this class defines no setter for CLASSNAME.
         return super.getStringAttribute ("CLASSNAME");
     }

     /**
     @return  the attribute meta data
     @throws MgmtException when any other error occurs
     */
     public IMgmtAttributeMetaData getClassnameMetaData () throws MgmtException {
         return super.getAttributeMetaData ("CLASSNAME");
     }


    // ------------
    // Attributes -
    // ------------
     /**
      @return IDsReferencesType  
      @throws MgmtException when any other error occurs
      */
     public IDsReferencesType getConfigElementReferences () throws MgmtException {
         // Each call constructs a fresh wrapper over this bean and passes false for isNew, so
         // repeated calls give distinct objects over the same attribute name.
         return new BackupDirectoryServiceBean.DsReferencesType (this, "CONFIG_ELEMENT_REFERENCES", false);
     }

     /**
     @return  the attribute meta data
     @throws MgmtException when any other error occurs
     */
     public IMgmtAttributeMetaData getConfigElementReferencesMetaData () throws MgmtException {
         // Uses the same key string as the accessor, so renaming one without the other would
         // desync value and metadata.
         return super.getAttributeMetaData ("CONFIG_ELEMENT_REFERENCES");
     }


        public String getHostDirectory ()
                throws MgmtException {
            return super.getStringAttribute ("HOST_DIRECTORY");
        }

        public void setHostDirectory (String value)
                throws MgmtException {
            // Any validation or failure comes from setStringAttribute and surfaces as
            // MgmtException.
            super.setStringAttribute ("HOST_DIRECTORY", value);
        }


        public IMgmtAttributeMetaData getHostDirectoryMetaData () throws MgmtException {
            return super.getAttributeMetaData ("HOST_DIRECTORY");
        }



    // -----------------------------
    // Sub Beans, Lists, and Tables-
    // -----------------------------
      public static class AbstractDsReferencesType extends MgmtSubBeanBase
                            implements IAbstractBackupDirectoryServiceBean.IAbstractDsReferencesType {

             /**
              * Arguments are forwarded unchanged; this subclass adds no state of its own.
              */
             public AbstractDsReferencesType (IMgmtBase parent, String name, boolean isNew) throws MgmtException {
                super (parent, name, isNew);
            }

            //----------------------------
            // IAbstractDsReferencesType -
            //----------------------------







        public IMgmtBeanBase getPrimaryConfigElementRef ()
                throws MgmtException
            {
                // If the attribute is absent the call can throw AttributeNotFoundException.
                return super.getReferenceAttribute ("PRIMARY_CONFIG_ELEMENT_REF");
            }
        /**
         * Same lookup as the no-argument form, but a missing attribute yields defValue instead of
         * an exception. Other MgmtException kinds still propagate.
         */
        public IMgmtBeanBase getPrimaryConfigElementRef (IMgmtBeanBase defValue)
                throws MgmtException
            {
                try{
                    return super.getReferenceAttribute ("PRIMARY_CONFIG_ELEMENT_REF");
                } catch (AttributeNotFoundException ex) {
                    // defValue is returned as given, so passing null makes null a possible result
                    // for an unset reference.
                    return defValue;
                }
            }
        public void setPrimaryConfigElementRef (IMgmtBeanBase value)
                throws MgmtException
            {
                // The value is stored as a reference attribute, which getPrimaryConfigElementRef
                // reads back under the same key.
                super.setReferenceAttribute ("PRIMARY_CONFIG_ELEMENT_REF", value);
            }


                public IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData ()
                        throws MgmtException {
                    // Available whether or not the reference itself is set, since it queries
                    // metadata rather than the value.
                    return super.getAttributeMetaData ("PRIMARY_CONFIG_ELEMENT_REF");
                }


        };
}
