package com.bradetec.jndi.mfcontext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public final class MFContextFactory implements InitialContextFactory
{
    /**
     * Writes the URL query parameters into the caller's environment table, changing it in place.
     * Note that "socketTimeout" maps to the socketConnectTimeout key.
     */
    public Context getInitialContext(Hashtable environment) throws NamingException
    {
    	// copy the query parameters of the provider url into the environment
    	String urlString = (String)environment.get(Context.PROVIDER_URL);
    	HashMap paramMap = extractParams(urlString);
    	
    	if (paramMap.containsKey("domain"))
    	{
    		environment.put("com.bradetec.jndi.mfcontext.domain", paramMap.get("domain"));
    	}
    	if (paramMap.containsKey("connectTimeout"))
    	{
    		environment.put("com.bradetec.jndi.mfcontext.connectTimeout", paramMap.get("connectTimeout"));
    	}
    	if (paramMap.containsKey("idleTimeout"))
    	{
    		environment.put("com.bradetec.jndi.mfcontext.idleTimeout", paramMap.get("idleTimeout"));
    	}
    	if (paramMap.containsKey("requestTimeout"))
    	{
    		environment.put("com.bradetec.jndi.mfcontext.requestTimeout", paramMap.get("requestTimeout"));
    	}
    	if (paramMap.containsKey("socketTimeout"))
    	{
    		environment.put("com.bradetec.jndi.mfcontext.socketConnectTimeout", paramMap.get("socketTimeout"));
    	}
    	if (paramMap.containsKey("node"))
    	{
    		environment.put("com.bradetec.jndi.mfcontext.node", paramMap.get("node"));
    	}
    	
    	// This context factory allows the specification of multiple provider url's. However,
    	// the context part of the url's must all be the same. This is validated below.
    	StringBuffer masterURLString = new StringBuffer();
    	String baseContext = getConnectionURLs(urlString, masterURLString);
    	
    	// Now set the master url as the connection url
    	return new MFContext(masterURLString.toString(), baseContext, environment);
    }
    
    private HashMap extractParams(String url)
    {
    	HashMap paramMap = new HashMap();
    	
    	if((url == null) || (url.length() == 0))
    	{
    		return paramMap;
    	}
    	
    	StringTokenizer stok = new StringTokenizer(url, ", ");
    	
    	String firstUrl = stok.nextToken();
    	if (!firstUrl.contains("?"))
		{
			return paramMap;
		}
    	
    	StringTokenizer stok1 = new StringTokenizer(firstUrl, "?");
    	stok1.nextToken(); // disregard the first element which is the connection url
    	stok1 = new StringTokenizer(stok1.nextToken(), "&");
    	
    	while (stok1.hasMoreTokens())
    	{
    		// Each parameter is split at its first '='. A key with no value or an empty value
    		// such as "a=&b=1" is skipped.
    		String param = stok1.nextToken();
    		int eq = param.indexOf('=');
    		if (eq > 0 && eq < param.length() - 1)
    		{
    			paramMap.put(param.substring(0, eq), param.substring(eq + 1));
    		}
    	}
    	
    	return paramMap;
    }
    
    /**
     * Gets the url's from the passed in url and returns them as a comma-delimited string.
     * Also verifies that the context portion of each URL is the same.
     */
    private String getConnectionURLs(String url, StringBuffer connectionURL)
    	throws NamingException
    {
    	String baseContext = null;
    	
    	if((url != null) && (url.length() != 0))
    	{
    		for(StringTokenizer stok = new StringTokenizer(url, ", "); stok.hasMoreTokens(); )
    		{
    			String context = "";
    			url = stok.nextToken();
    			
    			// The URL has the form protocol://host_and_port/context_name
				// There can be multiple URLs separated by commas, or perhaps spaces.
				// However, each one must have the same context_name. Other or no context_names
				// results in an exception.
                int ii = url.indexOf("//");
				int jj = url.indexOf("/", ii + (ii == -1 ? 1 : 2));
    			
    			if(jj >= 0)
    			{
    				context = url.substring(jj + 1);
    				if(context.indexOf('?') >= 0)
    				{
    					context = context.substring(0, context.indexOf('?'));
    				}
    				
    				url = url.substring(0, jj);
    			}
    			
    			// The first URL fixes the context. A URL with no path has the context "", which
    			// must match all the others.
    			if (baseContext == null)
    			{
    				baseContext = context;
    			}
    			else if ( !context.equals(baseContext) )
    			{
    				throw new NamingException("When specifying multiple URLs, each URL must specify the same context.");
    			}
    			
    			if(connectionURL.length() > 0)
    			{
    				connectionURL.append(',');
    			}
    			
    			if(url.indexOf('?') > 0)
    			{
    				url = url.substring(0, url.indexOf('?'));
    			}
    			
    			connectionURL.append(url);
    		}
    		
    	}
    	else
    	{
    		// Default
    		connectionURL.append("tcp://localhost:2506");
    		// With no provider URL, the client connects to the local default with an empty base
    		// context.
    		baseContext = "";
    	}

    	
    	return baseContext;
    }
}
