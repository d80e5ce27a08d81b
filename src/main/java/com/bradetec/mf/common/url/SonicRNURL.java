package com.bradetec.mf.common.url;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SonicRNURL
{
	public static final String SONICRN_URL_PREFIX = "sonicrn:///";
	public static final int SONICRN_URL_PREFIX_LENGTH = SONICRN_URL_PREFIX.length();

	private        String m_url           = "";
	private        String m_nodename      = "";
	/**
	 * The default of "all" makes resolveAcceptorURLs emit both external and internal URLs for each
	 * acceptor.
	 */
	private        String m_visibility    = VISIBILITY_ALL;
	/**
	 * Comma-joined list built by parseURL; an empty string means acceptors are not filtered by
	 * name.
	 */
	private        String m_acceptorNames = "";

	private static final String VISIBILITY_PARAMETER_NAME    = "visibility";
	private static final String ACCEPTOR_PARAMETER_NAME      = "acceptor";
	
	/**
	 * Read once when the class loads, from the system property DEBUG_SONICRNHANDLER; any value
	 * other than "true" (case-insensitive) leaves debug output off.
	 */
	private static       boolean       m_debug = (Boolean.parseBoolean(System.getProperty("DEBUG_SONICRNHANDLER", "false")));
	
	/**
	 * SimpleDateFormat keeps internal state while formatting, so debug locks on this shared
	 * instance around each format call.
	 */
	public  static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
	
	static
	{
		// The default for SimpleDateFormat is different depending on the locale; use a fixed
		// pattern without the time zone to keep the timestamps a consistent length.
		SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
	}
	
	// clustered broker attributes
	private static final AttributeName CLUSTER_NODE_NAME_ATTRIBUTE;

	// broker attributes	
	private static final AttributeName BROKER_NODE_NAME_ATTRIBUTE;
	private static final String CLUSTER_MEMBERS_ATTRIBUTE = "CLUSTER_MEMBERS";
	public  static final String CLUSTER_CONFIG_ELEMENT_REF_ATTRIBUTE = "CLUSTER_CONFIG_ELEMENT_REF";
	public  static final String CONFIG_ELEMENT_REFERENCES_ATTRIBUTE = "CONFIG_ELEMENT_REFERENCES";

	private static final String PRIMARY_CONFIG_ATTRIBUTE = "PRIMARY_CONFIG_ELEMENT_REF";

	// nodename/broker attributes	
	public  static final String BROKER_NODENAME_DIRECTORY = "/_MQRuntime/location/";
	public  static final String USE_DYNAMIC_HOST_BINDING_ATTRIBUTE = "USE_DYNAMIC_HOST_BINDING";
	public  static final String BROKER_NAME_ATTRIBUTE     = "BROKER_NAME";
	public  static final String PRIMARY_KEYWORD = "primary";
	public  static final String BACKUP_KEYWORD = "backup";

	// acceptor attributes
	public  static final String ACCEPTORS_REF_ATTRIBUTE   = "ACCEPTOR_CONFIG_ELEMENT_REF";
	public  static final String ACCEPTORS_ATTRIBUTE       = "ACCEPTORS";
	public  static final String ACCEPTOR_URL_ATTRIBUTE    = "ACCEPTOR_URL";
	private static final String ACCEPTOR_EXTERNAL_URL_ATTRIBUTE = "ACCEPTOR_EXTERNAL_URL";
	

	private static final String VISIBILITY_ALL      = "all";
	private static final String VISIBILITY_INTERNAL = "internal";
	private static final String VISIBILITY_EXTERNAL = "external";

	// nodename/broker acceptor attributes
	private static final String ACCEPTOR_NAME_ATTRIBUTE       = "ACCEPTOR_NAME";

	// nodename/broker/ host mapping attributes
	public  static final String PUBLIC_HOSTNAME_ATTRIBUTE  = "PUBLIC_HOSTNAME";
	public  static final String PRIVATE_HOSTNAME_ATTRIBUTE = "PRIVATE_HOSTNAME";

	/**
	 * The cluster node name is a top-level ROUTING_NODE_NAME attribute, while a broker's is nested
	 * as BROKER_ROUTING_PARAMETERS then ROUTING_NODE_NAME; the finder queries use these paths in
	 * their where clauses.
	 */
	static
	{
			// clusters attributes
			CLUSTER_NODE_NAME_ATTRIBUTE = new AttributeName("ROUTING_NODE_NAME");
		
			// brokers attributes
			BROKER_NODE_NAME_ATTRIBUTE = new AttributeName("BROKER_ROUTING_PARAMETERS").setNextComponent("ROUTING_NODE_NAME");
	}

	
	public static final String PRIMARY_CONFIG_ELEMENT_REF_ATTRIBUTE = "PRIMARY_CONFIG_ELEMENT_REF";

	public static final String BACKUP_CONFIG_ELEMENT_REF_ATTRIBUTE = "BACKUP_CONFIG_ELEMENT_REF";

	public static final String REPLICATION_CONNECTIONS_ELEMENT_REF_ATTRIBUTE = "REPLICATION_CONNECTIONS_ELEMENT_REF";
	
	public static final String REPLICATION_CONNECTIONS_ATTRIBUTE = "REPLICATION_CONNECTIONS";

	public static final String PRIMARY_ADDR_ATTRIBUTE = "PRIMARY_ADDR";
	
	public static final String BACKUP_ADDR_ATTRIBUTE = "BACKUP_ADDR";
	
	public static final String BROKER_CONFIG_ELEMENT_REF_ATTRIBUTE = "BROKER_CONFIG_ELEMENT_REF";
	
	public static final String MQ_RUNTIME_LOCATION_TYPE = "MQ_RUNTIME_LOCATION";
	
	public static final String REFERENCE_OBJECT_TYPE = "ReferenceObject";
	
	public static final String CLASSNAME_ATTRIBUTE = "classname";
	
	public static final String REF_ADDRESSES_ATTRIBUTE = "RefAdresses";
	
	public static final String BROKER_LIST_ATTRIBUTE = "brokerList";
	
	public static final String RESOLVED_BROKER_LIST_ATTRIBUTE = "RESOLVED_BROKER_LIST";

	
	/**
	 * Determines whether this is a valid SonicRN URL, basically, does it start with
	 * sonicrn:///
	 */
	public static boolean isValid(String url)
	{
		return SonicRNURL.isValid(url, false);
	}
	
	/**
	 * Determines whether this is a valid SonicRN URL, basically, does it start with
	 * sonicrn:///
	 * @param strict If this is true then the URL must also have a nodename (i.e. more
	 * than just "sonicrn:///")
	 */
	public static boolean isValid(String urlParam, boolean strict)
	{
		String url = urlParam;
		
		// Null or blank input returns false rather than throwing.
		if ((url == null) || (url.trim().isEmpty()))
		{
			return false;
		}
		
		url = url.trim();
		
		if (!url.startsWith(SONICRN_URL_PREFIX))
		{
			return false;
		}
		
		if (!strict)
		{
			return true;
		}
		else
		{
			// Strict mode parses the URL to read the node name. The constructor's own non-strict
			// check has already passed at this point, so only a parsing failure can stop it.
			SonicRNURL sonicrnUrl;
			
			try
			{
				sonicrnUrl = new SonicRNURL(url);
			}
			catch (NoSuchElementException e)
			{
				return false;
			}
			
			String nodeName = sonicrnUrl.getNodename();
			
			if ((nodeName == null) || (nodeName.trim().isEmpty()))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Constructs a SonicRNURL from a java.net.URL. If the external form of the URL
	 * does not start with "sonicrn:///", its ":/" is expanded to ":///".
	 */
	public SonicRNURL(URL url)
	{
		this(url.toExternalForm().startsWith(SonicRNURL.SONICRN_URL_PREFIX) ? url.toExternalForm() : url.toExternalForm().replace(":/", ":///"));
	}
	
	public SonicRNURL(String url)
	{
		// Non-strict, so a URL with an empty node name still constructs; callers that need a node
		// name use isValid(url, true).
		if (!isValid(url, false))
		{
			throw new IllegalArgumentException("Invalid sonicrn:/// url: " + url);
		}

		// Stored trimmed so that the fixed prefix length in parseURL lines up with the start of
		// the node name.
		m_url = url.trim();

		parseURL();
	}

	private void parseURL()
	{
		StringTokenizer urlTokenizer = new StringTokenizer(m_url.substring(SONICRN_URL_PREFIX_LENGTH), "?&=,");
		
		m_nodename = urlTokenizer.hasMoreTokens() ? urlTokenizer.nextToken() : "";

		if (m_nodename != null)
		{
			m_nodename = m_nodename.trim();
		}
		
		//
		// first token is the nodename
		// following tokens are parameter = value pairs 
		while (urlTokenizer.hasMoreTokens())
		{
			// Tokens are consumed as name/value pairs only for the two recognised names. Any other
			// token is read as a parameter name and skipped without consuming a value, so in
			// "acceptor=a1,a2" the token a2 is taken as a name and ignored.
			String parameterName = urlTokenizer.nextToken();
			
			if (parameterName.equals(ACCEPTOR_PARAMETER_NAME))
			{
				// Each acceptor value is appended with a comma separator, so repeated acceptor
				// parameters accumulate. If the name is the last token, nextToken throws
				// NoSuchElementException out of the constructor.
				m_acceptorNames += ((m_acceptorNames.length() > 0) ? "," : "") + urlTokenizer.nextToken();
			}
			
			if (parameterName.equals(VISIBILITY_PARAMETER_NAME))
			{
				// The value is not checked; anything other than all, internal or external makes
				// resolveAcceptorURLs add no URLs at all.
				m_visibility = urlTokenizer.nextToken();
			}
		}
		
		debug("SonicRNURL.parseURL parsed " + m_url + " into nodename=" + m_nodename + " acceptor(s)=" + m_acceptorNames + " visibility=" + m_visibility);
	}

	public String getURL()
	{
		return m_url;
	}

	public String getNodename()
	{
		return m_nodename;
	}
	
	public String getVisibility()
	{
		return m_visibility;
	}
	
	public String getAcceptorName()
	{
		return m_acceptorNames;
	}
		
	/**
	 * Resolve URL string for sonicrn:/// protocol.
	 * <P>
	 * This code will locate the Broker and its Acceptors for the configuration
	 * element hierarchy using a Broker NodeName identifier.
	 * <P>
	 * Using the NodeName as a starting point we will locate all Brokers which
	 * have a matching NodeName.
	 * <P>
	 * For each matching Broker we examine its Acceptors.
	 * <P>
	 * Return an empty string if no matches are found
	 * @throws IOException 
	 */
	public String resolveURL(IDirectoryAdminService ds) throws IOException
	{
		// Any failure during broker lookup arrives here as an IOException; an empty list leads to
		// an empty result.
		ArrayList<IDirElement> brokerElementList = findBrokersWithMatchingNodename(ds);
		
		debug("SonicRNURL.resolveURL found " + brokerElementList.size() + " brokers with nodename == " + m_nodename);
		
		String resolved = "";

		// The accumulated string is threaded through each call, so URLs appear in broker order:
		// found brokers first, then their appended backups.
		for (IDirElement brokerElement : brokerElementList)
		{
			resolved = resolveAcceptorURLs(ds, brokerElement, resolved);
		}

		debug("SonicRNURL.resolveURL returning \"" + resolved + "\"");
		
		return resolved;
	}

	/**
	 * Package-private helper that prints a timestamped line to standard out only when the debug
	 * flag is set.
	 */
	static void debug(String message)
	{
		if (m_debug)
		{
			System.out.print("[");
			
			// Holding the lock only around format keeps concurrent callers from sharing the
			// formatter's state mid-call.
			synchronized(SIMPLE_DATE_FORMAT)
			{
				System.out.print(SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
			}
			
			System.out.print("]");
			System.out.println(" " + message);
		}
	}
	
	private ArrayList<IDirElement> findBrokersWithMatchingNodename(IDirectoryAdminService ds) throws IOException
	{
		// first try for a cluster, then a broker
		try
		{
			// The clustered finder returns null only when no cluster matches. A matching cluster
			// whose members are all missing yields an empty list, and in that case standalone
			// brokers are not searched.
			ArrayList<IDirElement> brokerElementList = findClusteredBrokersWithMatchingNodename(ds);
			
			if (brokerElementList == null)
			{
				brokerElementList = findNonClusteredBrokerWithNodename(ds);
			}
			
			// Both finders returned null: no cluster or broker has this node name, so the result
			// is empty and resolveURL returns "".
			if (brokerElementList == null)
			{
				return new ArrayList<IDirElement>();
			}
			
			// now go through the list and add any fault tolerant brokers to the list.
			// true = do deep lookup of references
			
			int initialBrokerCount = brokerElementList.size();
			
			// The bound is captured before the loop so that appended backup brokers are not
			// themselves examined for further backups. For example, two primaries, one with a
			// backup, give a list of three.
			for (int i = 0; i < initialBrokerCount; i++)
			{
				IDirElement brokerElement = brokerElementList.get(i);
				IAttributeSet brokerAttributes = brokerElement.getAttributes(); 
				// A broker without CONFIG_ELEMENT_REFERENCES throws here; the Throwable catch
				// below turns that into an IOException.
				IAttributeSet brokerFTAttributes = (IAttributeSet)brokerAttributes.getAttribute(CONFIG_ELEMENT_REFERENCES_ATTRIBUTE);
				Reference backupBrokerReference = (Reference)brokerFTAttributes.getAttribute(BACKUP_CONFIG_ELEMENT_REF_ATTRIBUTE);
				
				if (backupBrokerReference != null)
				{
					// Unlike the other lookups, this fetch asks for deep reference lookup.
					IDirElement backupBrokerElement = ds.getElement(backupBrokerReference.getElementName(), true);
					
					// The backup element is given the primary's BROKER_NAME so that
					// getBrokerHostMappingElement builds its mapping path with the same broker
					// name as the primary.
					if (backupBrokerElement != null)
					{
						// now inject the same broker name from the primary into this backup
						backupBrokerElement.getAttributes().setStringAttribute(BROKER_NAME_ATTRIBUTE, (String)brokerElement.getAttributes().getAttribute(BROKER_NAME_ATTRIBUTE));
						
						brokerElementList.add(backupBrokerElement);
					}
				}
			}
			
			return brokerElementList;
		}
		catch (Throwable t)
		{
			// lots of things can go wrong here: directory connection failure, there are no matches
			// for the user specified nodename etc.
			
			IOException ioE = new IOException("Unable to find brokers with nodename " + m_nodename);
			
			// Everything is wrapped, including the IOException from the finders, so callers see
			// this message with the finder's exception as its cause.
			ioE.initCause(t);
			
			throw ioE;
		}
	}

	private ArrayList<IDirElement> findClusteredBrokersWithMatchingNodename(
			IDirectoryAdminService ds) throws IOException
	{
		// Filled with the members of the first matching cluster that can be fetched.
		ArrayList<IDirElement> matchingBrokers = new ArrayList<IDirElement>();

		try
		{
			// 0) configure a query
			Query query = new Query();

			// 1) configure the directory to query
			From from = new FromDirectory("/mq/clusters");

			// 2) configure the where clause
			BooleanExpression nodenameEqualsExpression = new EqualExpression(CLUSTER_NODE_NAME_ATTRIBUTE, m_nodename);

			// 3) configure the query w/ the directory and where
			configWhere(from, nodenameEqualsExpression, query);

			// 4) execute query and get matching clusters
			IDirElement[] clustersWithMatchingNodename = ds
												.getElements(query,
														     // true = do deep lookup of references
												             false);
			
			// Null, unlike an empty list, tells the caller that no cluster matched and the
			// standalone search should run.
			if (clustersWithMatchingNodename.length == 0)
			{
				return null;
			}

			// Only the first matching cluster is used, even if several share the node name.
			IDirElement clusterElement = clustersWithMatchingNodename[0];

			IAttributeSet clusterAttributes = clusterElement
					.getAttributes();

			IAttributeSet clusterMemberAttributes = (IAttributeSet) clusterAttributes
					.getAttribute("CLUSTER_MEMBERS");

			// Every member value is cast to Reference; any other type throws ClassCastException,
			// which is wrapped below.
			for (Object clusterMember : clusterMemberAttributes.getAttributes()
						.values())
			{
				Reference clusteredMemberReference = (Reference) clusterMember;

				IDirElement brokerElement = ds
						.getElement(clusteredMemberReference.getElementName(),
								// true = do deep lookup of references
						           false);
				
				// Members whose element cannot be fetched are skipped rather than failing the
				// lookup.
				if (brokerElement != null)
				{
					matchingBrokers.add(brokerElement);
				}
			}

			return matchingBrokers;
		}
		catch (Throwable t)
		{
			throw createExceptionForFindNodename(t);
		}
	}

	private ArrayList<IDirElement> findNonClusteredBrokerWithNodename(IDirectoryAdminService ds) throws IOException
	{
		ArrayList<IDirElement> matchingBrokers = new ArrayList<IDirElement>();
		
		try
		{
			// 0) configure a query
			Query query = new Query();

			// 1) configure the directory to query
			From from = new FromDirectory("/mq/brokers");

			// 2) configure the where clause
			BooleanExpression nodenameEqualsExpression = new EqualExpression(BROKER_NODE_NAME_ATTRIBUTE, m_nodename);

			// 3) configure the query w/ the directory and where
			configWhere(from, nodenameEqualsExpression, query);

			// 4) execute query and get matching brokers
			IDirElement[] brokersWithMatchingNodename = ds
												.getElements(query,
														     // true = do deep lookup of references
												             false);

			// Null reports that no broker matched, so findBrokersWithMatchingNodename returns an
			// empty list.
			if (brokersWithMatchingNodename.length == 0)
			{
				return null;
			}

			// Only the first matching broker is considered.
			IDirElement brokerElement = brokersWithMatchingNodename[0];

			IAttributeSet brokerAttributes = brokerElement
					.getAttributes();

			IAttributeSet referenceAttributes = (IAttributeSet) brokerAttributes
					.getAttribute(CONFIG_ELEMENT_REFERENCES_ATTRIBUTE);

			Reference clusterReference = (Reference) referenceAttributes
					.getAttribute(CLUSTER_CONFIG_ELEMENT_REF_ATTRIBUTE);
			
			// A broker that belongs to a cluster is left out, returning an empty rather than null
			// list, because it can only be resolved through its cluster, which did not match this
			// node name.
			if (clusterReference == null)
			{
				matchingBrokers.add(brokerElement);
			}

			return matchingBrokers;
		}
		catch (Throwable t)
		{
			throw createExceptionForFindNodename(t);
		}
	}
	
	private IOException createExceptionForFindNodename(Throwable t)
	{
		// The same message is used by both finders, including the standalone broker search.
		IOException ioE = new IOException("Unable to find clusters with nodename " + m_nodename);
		
		ioE.initCause(t);
		
		return ioE;
	}

	/**
	 * Builds a where clause with this single equality expression and attaches both parts to the
	 * query.
	 */
	private static void configWhere(From from,
			BooleanExpression nodenameEqualsExpression, Query query)
	{
		Where where = new Where(new BooleanExpression[] { nodenameEqualsExpression });

		query.setFrom(from);
		query.setWhere(where);
	}

	private IDirElement getBrokerHostMappingElement(IDirectoryAdminService ds, IDirElement broker) throws IOException
	{
		try
		{
			// A broker without a PRIMARY_CONFIG_ELEMENT_REF counts as the primary, and a backup is
			// one that refers to its primary. The path then reads, for example,
			// /_MQRuntime/location/node1/BrokerA/primary.
			boolean isPrimary = (((IAttributeSet)broker.getAttributes().getAttribute(CONFIG_ELEMENT_REFERENCES_ATTRIBUTE)).getAttribute(PRIMARY_CONFIG_ATTRIBUTE) == null);
			
			String mappingElementName = BROKER_NODENAME_DIRECTORY 
										+ m_nodename + '/'
			                            + broker.getAttributes().getAttribute(BROKER_NAME_ATTRIBUTE) + '/'
			                            + (isPrimary ? PRIMARY_KEYWORD : BACKUP_KEYWORD);
								
			// there may be no host mapping for broker/nodename
			try
			{
				// Only a missing element is tolerated; other directory errors reach the outer
				// catch and become IOException.
				IDirElement map = ds.getElement(mappingElementName, false);
				return map;
			}
			catch (DirectoryDoesNotExistException dirE)
			{
				// no mapping element for this broker instance
			}
			
			// Null means no host mapping, so resolveAcceptorURLs cannot substitute a public host
			// for this broker.
			return null;
		}
		catch (DirectoryServiceException dirE)
		{
			IOException ioE = new IOException( "Unable to get the nodename/brokername element for " + broker.getIdentity().getName() );
			
			ioE.initCause(dirE);
			
			throw ioE;
		}
	}
	
	private IDirElement[] getQualifiedAcceptors(IDirectoryAdminService ds, IDirElement broker) throws IOException
	{
		ArrayList<IDirElement> acceptorsList = new ArrayList<IDirElement>();

		// Reads the broker's acceptors reference; a broker without CONFIG_ELEMENT_REFERENCES
		// throws here, outside the catch below.
		Reference acceptorsReference = (Reference) ((IAttributeSet) broker
				.getAttributes().getAttribute(CONFIG_ELEMENT_REFERENCES_ATTRIBUTE))
				.getAttribute(ACCEPTORS_REF_ATTRIBUTE);

		// A broker with no acceptors reference yields an empty array.
		if (acceptorsReference != null)
		{
			try
			{
				String acceptorsElementName = acceptorsReference.getElementName();
				
				// Names with this prefix do not denote a stored element, so no directory lookup is
				// attempted.
				if (acceptorsElementName.startsWith("/NO_STORAGE:"))
				{
					// not a stored acceptors element; no acceptors
					return new IDirElement[0];
				}
				
				IDirElement acceptorsElement = ds.getElement(acceptorsElementName, false);

				if (acceptorsElement != null)
				{
					IAttributeSet acceptorRefs = (IAttributeSet)acceptorsElement.getAttributes().getAttribute(ACCEPTORS_ATTRIBUTE);

					// Unchecked cast; every value in ACCEPTORS must be a Reference.
					for (Reference acceptorRef : (Collection<Reference>) acceptorRefs.getAttributes().values())
					{
						IDirElement acceptor = ds.getElement(acceptorRef.getElementName(), false);

						if (acceptor != null)
						{
							String acceptorType = acceptor.getIdentity().getType();
							
							// Only TCPS and tunneling acceptors qualify; acceptors of any other
							// type are never returned, whatever their name.
							if (acceptorType.equals("MQ_ACCEPTOR_TCPS") || acceptorType.equals("MQ_ACCEPTOR_TUNNELING"))
							{
								// With a name filter, the acceptor is added once for each matching
								// name, so "acceptor=a1&acceptor=a1" adds it twice and its URLs
								// appear twice in the result.
								if (m_acceptorNames.length() > 0)
								{
									String currentAcceptorName = (String)acceptor.getAttributes().getAttribute(ACCEPTOR_NAME_ATTRIBUTE);
									
									StringTokenizer acceptorNames = new StringTokenizer(m_acceptorNames, ",");
									
									while (acceptorNames.hasMoreTokens())
									{								
										if (currentAcceptorName.equals(acceptorNames.nextToken()))
										{
											acceptorsList.add(acceptor);
										}
									}
								}
								else
								{
									acceptorsList.add(acceptor);
								}
							}
						}
					}
				}
			}
			catch (DirectoryServiceException dirE)
			{
				IOException ioE = new IOException( "Unable to get the acceptors for " + broker.getIdentity().getName() );
				
				ioE.initCause(dirE);
				
				throw ioE;
			}
		}

		// Copied into an array sized to the list, which may have zero length.
		IDirElement[] acceptors = new IDirElement[acceptorsList.size()];
		acceptorsList.toArray(acceptors);
		
		debug("SonicRNURL.getQualifiedAcceptors after looking for acceptor names found " + acceptors.length + " acceptors for broker " + broker.getIdentity().getName());
		
		return acceptors;
	}
	
	private String resolvePublic (IDirElement acceptor, IDirElement nodeMapping) throws MalformedURLException
	{
		// check the public
		String publicHost = (String) nodeMapping.getAttributes().getAttribute(PUBLIC_HOSTNAME_ATTRIBUTE);

		// An empty PUBLIC_HOSTNAME means no public host is set, and null is returned.
		if (publicHost.length() != 0)
		{
			BrokerURL url = new BrokerURL((String) acceptor.getAttributes()
					.getAttribute(ACCEPTOR_URL_ATTRIBUTE), true);

			return url.getBrokerProtocol() + "://" + publicHost + ":" + url.getBrokerPort();
		}

		return null;
	}
		
	private String resolveAcceptorURLs(IDirectoryAdminService ds, IDirElement broker, String resolvedParam) throws IOException
	{
		String resolved = resolvedParam;
		
		// Fetched once per broker and shared by all of its acceptors.
		IDirElement hostMapping = getBrokerHostMappingElement(ds, broker);
		
		IDirElement [] acceptors = getQualifiedAcceptors(ds, broker);

		for (IDirElement acceptor : acceptors)
		{
			debug("SonicRNURL.resolveAcceptorURLs broker == " + broker.getIdentity().getName() + " acceptor url == " + acceptor.getAttributes().getAttribute(ACCEPTOR_URL_ATTRIBUTE) + " acceptor external url == " + acceptor.getAttributes().getAttribute(ACCEPTOR_EXTERNAL_URL_ATTRIBUTE));
			
			String externalURL = (String)acceptor.getAttributes().getAttribute(ACCEPTOR_EXTERNAL_URL_ATTRIBUTE);
			
			// For external output, an explicit ACCEPTOR_EXTERNAL_URL takes precedence. Without
			// one, a public host from the mapping is used if available; otherwise no external URL
			// is added for this acceptor.
			if (m_visibility.equals(VISIBILITY_ALL) || m_visibility.equals(VISIBILITY_EXTERNAL))
			{
				// check the external
				if (externalURL != null)
				{
					// A comma is added only when something is already accumulated, including URLs
					// from earlier brokers.
					resolved += (resolved.length() > 0 ? "," : "") + externalURL;
				}
				else if (hostMapping != null)
				{
					// no external and we have a host mapping, try public
					String resolvedExternal = resolvePublic(acceptor, hostMapping);
					
					if (resolvedExternal != null)
					{
						resolved += (resolved.length() > 0 ? "," : "") + resolvedExternal;
					}
				}
			}
			
			// With visibility "all", each acceptor contributes its external URL first and then its
			// internal one.
			if (m_visibility.equals(VISIBILITY_ALL) || m_visibility.equals(VISIBILITY_INTERNAL))
			{
				String acceptorURLString = (String)acceptor.getAttributes().getAttribute(ACCEPTOR_URL_ATTRIBUTE);
				
				// skip acceptor URLs without a host
				if (!acceptorURLString.contains("://:"))
				{
					resolved += (resolved.length() > 0 ? "," : "") + acceptorURLString;
				}
			}
		}
		
		debug("SonicRNURL.resolveAcceptorURLs broker == " + broker.getIdentity().getName() + " returning solved ==  " + resolved);
		
		return resolved;
	}
}
