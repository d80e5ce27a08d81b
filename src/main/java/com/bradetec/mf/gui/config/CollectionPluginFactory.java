/*
 * Factory base that, on construction, adds fixed flags to its inherited attribute map: not
 * templatable, not a component, upgradeable and not creatable.
 */
package com.bradetec.mf.gui.config;

public abstract class CollectionPluginFactory extends MFChildPluginFactory
{
    private final static Object[][] ATTRIBUTES = new Object[][]
    {
        { "TEMPLATABLE", Boolean.FALSE },
        { "COMPONENT", Boolean.FALSE },
        { "UPGRADEABLE", Boolean.TRUE },
        { "CREATABLE", Boolean.FALSE }
    };

    /**
     * Constructor.
     */
    public CollectionPluginFactory()
    {
        super();
        this.getAttributes().put( ATTRIBUTES );
    }
}
