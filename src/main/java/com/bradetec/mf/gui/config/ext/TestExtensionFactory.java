/*
 * Plugs a generic-component configuration extension into the console by reporting fixed identity
 * strings and building its property sheet. getPropertySheet asks the config server, reached
 * through the plugin context, for the config type named by getConfigType and getConfigVersion,
 * then wraps it in a GenericComponentPropSheet. isComponentDependent treats MF_ACTIVATION_DAEMON
 * interfaces as dependent and passes every other case to the base class. modelCreated seeds each
 * newly created model's class-name attribute.
 */
package com.bradetec.mf.gui.config.ext;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.plugin.AbstractExtensionFactory;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.gui.Version;
import com.bradetec.mf.gui.config.GenericComponentPlugin;
import com.bradetec.mf.gui.config.GenericComponentPropSheet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

public class TestExtensionFactory extends AbstractExtensionFactory
{
    private static final String ID = "Test (Generic Component)";
    private static final String DESC = "Test Extension";
    private static final String TYPE = "MF_GENERIC_COMPONENT";
    /**
     * Config version sent together with TYPE when getPropertySheet loads the config type, so the
     * two constants must name a type the server knows.
     */
    private static final String CVERSION = "101";
    
    public String getId()
    {
        return ID;
    }

    public String getDescription()
    {
        return DESC;
    }

    public String getConfigType()
    {
        return TYPE;
    }

    public String getConfigVersion()
    {
        return CVERSION;
    }

    public String getProductVersion()
    {
        return Version.getVersion();
    }

    public JConfigDialog getPropertySheet( JConfigDialog parent, IPluginContext context ) throws Exception
    {
        // Type and version come from this factory's own getters, so editing TYPE or CVERSION
        // changes which config type is loaded; a failed load propagates out as the declared
        // exception.
        IConfigType genericType = 
            context.getConfigContext().getConfigServer().loadConfigType( getConfigType(), getConfigVersion() );
        
        return new GenericComponentPropSheet( parent, "generic.component", genericType );
    }


    /**
     * The equals call is made on interfaceType, so a null interfaceType throws
     * NullPointerException before the base class is consulted.
     */
    public boolean isComponentDependent( 
        String interfaceType, 
        String modelRootType, 
        String refType ) 
    { 
        // activation daemons always depend on this component; otherwise consult base class
        if( interfaceType.equals( "MF_ACTIVATION_DAEMON" ) )
        {
            return true;
        }
        return super.isComponentDependent( interfaceType, modelRootType, refType );
    }
    
    /**
     * Runs once for each new model; a ConfigServiceException from setting the attribute propagates
     * to the caller.
     */
    public void modelCreated( IConfigBean model) 
        throws ConfigServiceException
    {
        // set a placeholder class name on the new model
        model.setAttribute( GenericComponentPlugin.CLASSNAME, "<classname>" );
    }

}
