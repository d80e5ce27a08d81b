package com.bradetec.jndi.mfcontext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 *
 * Factory class used to instantiate MFContext instances for JNDI connections.
 * 
 */
public final class MFContextFactory implements InitialContextFactory {

	/**
	 * The domain used for the JNDI connection as part of the provider URL parameters.
	 */	
	private static final String DOMAIN_PARAM = "domain";			
    
    /**
     * The connect timeout used for the JNDI connection as part of the provider URL parameters.
     */
    private static final String CONNECT_TIMEOUT_PARAM = "connectTimeout";
    
    /**
     * The idle timeout used for the JNDI connection as part of the provider URL parameters.
     */
    private static final String IDLE_TIMEOUT_PARAM = "idleTimeout";

    /**
     * The request timeout used for the JNDI connection as part of the provider URL parameters.
     */
    private static final String REQUEST_TIMEOUT_PARAM = "requestTimeout";
    
    private static final String LOOKUP_RETRIES_PARAM = "lookupRetries";

    /**
     * The socket connect timeout used for the JNDI connection as part of the provider URL parameters.
     */
    private static final String SOCKET_CONNECT_TIMEOUT_PARAM = "socketTimeout";

	/**
	 * The node used for the JNDI connection as part of the provider URL parameters.
	 */
	private static final String NODE_PARAM = "node";
	
	/**
	 * The flag that indicates whether caching should be enabled.
	 */
    private static final String ENABLE_CACHE_PARAM = "enableCache";

    /**
     * The expiration timeout for the cache used when caching is enabled in the context.
     */
    private static final String CACHE_EXPIRATION_TIMEOUT_PARAM = "cacheExpirationTimeout";

    /**
     * The name of the disk cache used when caching is enabled in the context.
     */
    private static final String CACHE_NAME_PARAM = "cacheName";

    /**
     * The size of the cache used when caching is enabled in the context.
     */
    private static final String CACHE_SIZE_PARAM = "cacheSize";



    @Override
    public Context getInitialContext(Hashtable env) throws NamingException {
        // Settings are taken only from the query of the first URL in the provider URL and copied
        // into env under the mfcontext property names. The caller's env table is changed in place.
        String providerURL = (String) env.get(Context.PROVIDER_URL);
        HashMap params = extractParams(providerURL);
        
        if (params.containsKey(DOMAIN_PARAM)) {
            env.put("com.bradetec.jndi.mfcontext.domain", params.get(DOMAIN_PARAM));
        }

        if (params.containsKey(CONNECT_TIMEOUT_PARAM)) {
            env.put("com.bradetec.jndi.mfcontext.connectTimeout", params.get(CONNECT_TIMEOUT_PARAM));
        }
        
        if (params.containsKey(IDLE_TIMEOUT_PARAM)) {
            env.put("com.bradetec.jndi.mfcontext.idleTimeout", params.get(IDLE_TIMEOUT_PARAM));
        }

        if (params.containsKey(REQUEST_TIMEOUT_PARAM)) {
            env.put("com.bradetec.jndi.mfcontext.requestTimeout", params.get(REQUEST_TIMEOUT_PARAM));
        }

        if (params.containsKey(LOOKUP_RETRIES_PARAM)) {
            env.put("com.bradetec.jndi.mfcontext.lookupRetries", params.get(LOOKUP_RETRIES_PARAM));
        }

        if (params.containsKey(SOCKET_CONNECT_TIMEOUT_PARAM)) {
            env.put("com.bradetec.jndi.mfcontext.socketConnectTimeout", params.get(SOCKET_CONNECT_TIMEOUT_PARAM));
        }

        if (params.containsKey(NODE_PARAM)) {
			env.put("com.bradetec.jndi.mfcontext.node", params.get(NODE_PARAM));
		}
        
        boolean cacheEnabled = false;

        // A parameter in the URL takes precedence over an enableCache value already present in
        // env.
        if (env.containsKey("com.bradetec.jndi.mfcontext.enableCache"))
        {
            cacheEnabled = Boolean.parseBoolean((String) env.get("com.bradetec.jndi.mfcontext.enableCache"));
        }

        if (params.containsKey(ENABLE_CACHE_PARAM)) {
            cacheEnabled = Boolean.parseBoolean((String) params.get(ENABLE_CACHE_PARAM));
            env.put("com.bradetec.jndi.mfcontext.enableCache", Boolean.toString(cacheEnabled));
        }
        
        // The cache settings are copied only when caching is enabled.
        if (cacheEnabled) {
            if (params.containsKey(CACHE_SIZE_PARAM)) {
                env.put("com.bradetec.jndi.mfcontext.cacheSize", params.get(CACHE_SIZE_PARAM));
            }

            if (params.containsKey(CACHE_EXPIRATION_TIMEOUT_PARAM)) {
                env.put("com.bradetec.jndi.mfcontext.cacheExpirationTimeout", params.get(CACHE_EXPIRATION_TIMEOUT_PARAM));
            }

            if (params.containsKey(CACHE_NAME_PARAM)) {
                env.put("com.bradetec.jndi.mfcontext.cacheName", params.get(CACHE_NAME_PARAM));
            }
        }

        StringBuffer connectionURLs = new StringBuffer();        
        String initialCtxName = getConnectionURLs(providerURL, connectionURLs);

        MFContext context = new MFContext(connectionURLs.toString(), initialCtxName, env);

        // A cached context is returned only when caching is enabled and the connection is
        // enterprise enabled; otherwise the plain context is returned.
        return context.isEnterpise() && cacheEnabled ? new MFCachedContext(context, env) : context;
    } // getInitialContext()
 
    
    private HashMap extractParams(String providerURL) {
    	HashMap params = new HashMap();
    	
    	if ((providerURL == null) || (providerURL.length() == 0)) {
    		return params;
    	}

    	// URLs are separated by commas or spaces, and only the first one is searched for
    	// parameters.
    	StringTokenizer st = new StringTokenizer(providerURL, ", ");
    	
    	// process the first URL and extract the parameters if present
    	String firstURL = st.nextToken();
    	
    	// we need at least one parameter to try to process the url for params
    	if (!firstURL.contains("?")) {
    		return params;
    	}
    	
    	// skip the part before the '?'
    	st = new StringTokenizer(firstURL, "?");
    	st.nextToken();
    	
    	// Expects key=value pairs joined by '&'. Each pair is split at its first '='; a key with
    	// no value or an empty value is skipped. An empty query after '?' makes the earlier
    	// nextToken throw.
    	st = new StringTokenizer(st.nextToken(), "&"); 
    	
    	while (st.hasMoreTokens()) {
    		String param = st.nextToken();
    		int eq = param.indexOf('=');
    		if (eq > 0 && eq < param.length() - 1) {
    			params.put(param.substring(0, eq), param.substring(eq + 1));
    		}
    	}

    	return params;
    }

    private String getConnectionURLs(String providerURL, StringBuffer connectionURLs) throws NamingException  {
        String initialCtxName = null;

        if ((providerURL == null) || (providerURL.length() == 0)) {
            connectionURLs.append("tcp://localhost:2506");
            initialCtxName = "";
        } else {
            StringTokenizer st = new StringTokenizer(providerURL, ", ");

            while (st.hasMoreTokens()) {
                String connectionURL = st.nextToken();

                String ctxName = "";

                int ctxSearchStartPosn = connectionURL.indexOf("//");
                // The search for the context path starts after "//" when it is present; otherwise
                // it starts at index 1.
                ctxSearchStartPosn += ctxSearchStartPosn == -1 ? 1 : 2;

                int ctxPosn = connectionURL.indexOf("/", ctxSearchStartPosn);
                if (ctxPosn >= 0) {
                    ctxName = connectionURL.substring(ctxPosn + 1);
                    ctxName = removeParameters(ctxName);

                    connectionURL = connectionURL.substring(0, ctxPosn);
                }

                if (initialCtxName == null) {
                    initialCtxName = ctxName;
                } else if (!ctxName.equals(initialCtxName)) {
                    throw new NamingException("When specifying multiple URLs, each URL must specify the same context.");
                }

                if (connectionURLs.length() > 0) {
                    connectionURLs.append(',');
                }

                // remove anything after a ? inclusive.
                connectionURL = removeParameters(connectionURL);
                connectionURLs.append(connectionURL);
            }
        }

        return initialCtxName;
    }

    /**
     * A '?' at index 0 leaves an empty string.
     */
    private String removeParameters(String dataParam) {
        String data = dataParam;

        // remove anything after a ? inclusive.
        // a '?' in the first character leaves an empty string
        if (data.indexOf('?') >= 0) {
            data = data.substring(0, data.indexOf('?'));
        }

        return data;
    }    
}
