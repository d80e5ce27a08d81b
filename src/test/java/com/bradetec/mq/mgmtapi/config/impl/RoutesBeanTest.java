package com.bradetec.mq.mgmtapi.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A broker's routes bean made, changed and read back through a config server over a directory
 * service: the default direct route it is created with, a route to another broker added to it,
 * and the rules on node names and on the default route.
 */
public class RoutesBeanTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The three bean types the directory service is taught: MQ_ROUTES, MQ_ROUTE_DIRECT and
     * MQ_ROUTE_SONIC, each a substitute for the abstract config-bean element.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:mq' targetNamespace='urn:mq'\n" +
        "           elementFormDefault='qualified' version='103'>\n" +
        "  <xs:element name='config-bean' abstract='true' type='xs:anyType'/>\n" +
        "  <xs:complexType name='RoutingMapType'><xs:choice minOccurs='0' maxOccurs='unbounded'>\n" +
        "    <xs:element name='ROUTE' type='xs:anyURI' minOccurs='0' maxOccurs='unbounded'/>\n" +
        "  </xs:choice></xs:complexType>\n" +
        "  <xs:complexType name='RoutesType'><xs:all>\n" +
        "    <xs:element name='ROUTES' type='RoutingMapType'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MQ_ROUTES' type='RoutesType' substitutionGroup='config-bean'/>\n" +
        "  <xs:complexType name='RouteDirectType'><xs:all>\n" +
        "    <xs:element name='NODE_NAME' type='xs:string'/>\n" +
        "    <xs:element name='URL' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='CONTENT_REPLY_USER_NAME' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='CONTENT_REPLY' type='xs:boolean' default='false'/>\n" +
        "    <xs:element name='RETRY_INTERVAL' type='xs:int' default='60'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MQ_ROUTE_DIRECT' type='RouteDirectType' substitutionGroup='config-bean'/>\n" +
        "  <xs:complexType name='RouteSonicType'><xs:all>\n" +
        "    <xs:element name='NODE_NAME' type='xs:string'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MQ_ROUTE_SONIC' type='RouteSonicType' substitutionGroup='config-bean'/>\n" +
        "</xs:schema>\n";

    /**
     * Writes the text with the platform default charset under the temporary root, so every file
     * goes away with the folder.
     */
    private File write(String name, String content) throws Exception
    {
        File file = new File(m_tmp.getRoot(), name);
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
        return file;
    }

    /** A directory service for Domain1 that knows the route types; returns its ds.xml. */
    private File createDomain() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        // This element becomes ds.xml, the file connect is later given. The directory service
        // below is opened on the same host directory.
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = write("ds.xml", ElementBuilder.exportElement(dsBoot, "Domain1"));

        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        File xsd = write("Routes.xsd", SCHEMA);
        ds.createDirectory("/mx");
        ds.createDirectory("/mx/configTypes");
        HashSet dirs = new HashSet();
        // Each config type parsed from the schema is stored as an element in its own directory.
        // The set makes sure each directory is created only once, even when several types share
        // one.
        for (Iterator i = ConfigTypeDocument.parse("urn:mq", xsd.getPath(), new ConfigServer(), null).iterator(); i.hasNext(); )
        {
            ConfigTypeImpl type = (ConfigTypeImpl)i.next();
            if (!dirs.contains(type.getDSDirectory()))
            {
                ds.createDirectory(type.getDSDirectory());
                dirs.add(type.getDSDirectory());
            }
            ds.setElement(type.doneUpdate(), null);
        }
        // The routes bean of the test is made under /Brokers/b1.
        ds.createDirectory("/Brokers");
        ds.createDirectory("/Brokers/b1");
        // Closed before the bean factory connects to the same domain.
        ds.close();
        return dsXml;
    }

    @Test
    public void routesAreCreatedChangedAndReadBack() throws Exception
    {
        File dsXml = createDomain();
        MQMgmtBeanFactory factory = new MQMgmtBeanFactory();
        // The test connects as Administrator with an empty password.
        factory.connect("Domain1", dsXml.getPath(), "Administrator", "");

        // A new routes bean already holds one direct route, sonic.http. That route's bean sits
        // beside _Default in the same routes folder.
        IRoutesBean routes = factory.createRoutesBean("/Brokers/b1/routes/_Default");
        IRoutesBean.IRoutingMapType map = routes.getRoutes();
        assertEquals("[sonic.http]", map.getKeyNames().toString());
        IRouteDirectBean http = (IRouteDirectBean)map.getItem("sonic.http");
        assertEquals("/Brokers/b1/routes/sonic.http", http.getConfigBeanName());

        IRouteSonicBean b2 = routes.createRouteSonicBean();
        b2.setNodeName("b2");
        map.addItem("b2", b2);
        // The default route, the new route and the map are each saved. None of them is read back
        // until after the commit.
        factory.saveBean(http);
        factory.saveBean(b2);
        factory.saveBean(routes);
        factory.commit();
        factory.disconnect();

        // A new factory on a new connection, so every value below comes from what was committed.
        factory = new MQMgmtBeanFactory();
        factory.connect("Domain1", dsXml.getPath(), "Administrator", "");
        routes = factory.getRoutesBean("/Brokers/b1/routes/_Default");
        map = routes.getRoutes();
        List keys = map.getKeyNames();
        assertTrue(keys.toString(), keys.contains("sonic.http") && keys.contains("b2") && keys.size() == 2);
        http = (IRouteDirectBean)map.getItem("sonic.http");
        // The default route holds the values it was created with. Content reply true and retry
        // interval 0 differ from the schema defaults of false and 60.
        assertEquals("http://UndefinedRoutingURL:9999", http.getUrl());
        assertEquals("Administrator", http.getContentReplyUserName());
        assertTrue(http.getContentReply());
        assertEquals(0, http.getRetryInterval());
        b2 = (IRouteSonicBean)map.getItem("b2");
        assertEquals("b2", b2.getNodeName());

        // A stored route keeps its node name. After the refusal the bean still reports b2.
        try
        {
            b2.setNodeName("b3");
            fail("the node name of a stored route was changed");
        }
        catch (MgmtException e)
        {
            assertEquals("b2", b2.getNodeName());
        }
        // The default route can't be deleted, and it stays in the map after the refusal.
        try
        {
            map.deleteItem("sonic.http");
            fail("the default route was deleted");
        }
        catch (MgmtException e)
        {
            assertTrue(map.getKeyNames().contains("sonic.http"));
        }
        // A key already in the map is refused even for a bean with a different node name.
        IRouteSonicBean again = routes.createRouteSonicBean();
        again.setNodeName("b3");
        try
        {
            map.addItem("b2", again);
            fail("a second route named b2 was added");
        }
        catch (MgmtException e)
        {
            assertEquals(2, map.getKeyNames().size());
        }
        // Other routes can be deleted. This deletion is never saved or committed.
        map.deleteItem("b2");
        assertEquals("[sonic.http]", map.getKeyNames().toString());
        factory.disconnect();
    }
}
