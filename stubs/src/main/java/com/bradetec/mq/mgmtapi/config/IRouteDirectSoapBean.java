// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config), part of the
// broker host and not built here: written like the framework's generated beans, with the members the
// broker's route beans (com.bradetec.mq.mgmtapi.config.impl) use.
package com.bradetec.mq.mgmtapi.config;

/** A direct route that delivers as SOAP requests. */
public interface IRouteDirectSoapBean extends IRouteDirectBean
{
}
