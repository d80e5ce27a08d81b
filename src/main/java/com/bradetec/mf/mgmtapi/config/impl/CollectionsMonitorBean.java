/*
 * Concrete collections monitor bean that ties the generated abstract base to
 * ICollectionsMonitorBean. The four nested types cover metrics collection, the collection list,
 * JDBC storage and file-system storage. Each one just forwards its constructor arguments to the
 * matching generated parent and gains its interface type, so any behaviour change belongs in
 * AbstractCollectionsMonitorBean.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;

public class CollectionsMonitorBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean
implements ICollectionsMonitorBean
{
	public CollectionsMonitorBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}


    /**
     * Separate from the AgentManagerBean and LoggerBean types of the same name because it extends
     * this bean's own generated parent.
     */
    public static class MetricsCollectionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean.AbstractMetricsCollectionType implements com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean.IMetricsCollectionType
{
    public MetricsCollectionType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
    /**
     * Pass-through list type with no added checks.
     */
    public static class CollectionList extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean.AbstractCollectionList implements com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean.ICollectionList
{
    public CollectionList( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
    /**
     * Both storage variants below are pass-through and differ only in which generated parent and
     * interface they use.
     */
    public static class JdbcStorageType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean.AbstractJdbcStorageType implements com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean.IJdbcStorageType
{
    public JdbcStorageType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
    public static class FsStorageType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean.AbstractFsStorageType implements com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean.IFsStorageType
{
    public FsStorageType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
}
