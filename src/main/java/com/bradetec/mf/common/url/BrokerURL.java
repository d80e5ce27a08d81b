package com.bradetec.mf.common.url;

import com.bradetec.mx.util.URLUtil;

import java.net.MalformedURLException;

/**
 * A broker (acceptor) URL of the form [protocol://]host[:port], e.g. "tcp://broker1:2506" or
 * "ssl://[::1]:2507". A URL without protocol is a "tcp" one; a URL without port uses the broker's
 * default port 2506. An acceptor URL may leave the host out ("tcp://:2506", an acceptor on all
 * interfaces).
 */
public class BrokerURL
{
	public static final String DEFAULT_PROTOCOL = "tcp";
	public static final int    DEFAULT_PORT     = 2506;

	private String m_protocol;
	private String m_host;
	private int    m_port;

	/**
	 * @param url            the URL to parse
	 * @param allowEmptyHost whether the host may be left out, as in an acceptor URL
	 * @throws MalformedURLException when the URL has no host (and one is required), or its port
	 *                               is not a number from 0 to 65535
	 */
	public BrokerURL(String url, boolean allowEmptyHost) throws MalformedURLException
	{
		if (url == null)
			throw new MalformedURLException("No broker URL");

		String rest = url.trim();

		int index = rest.indexOf("://");
		if (index < 0)
		{
			m_protocol = DEFAULT_PROTOCOL;
		}
		else
		{
			m_protocol = rest.substring(0, index).toLowerCase();
			rest = rest.substring(index + 3);
		}

		// anything after the address (a path) is not part of it
		index = rest.indexOf('/');
		if (index >= 0)
			rest = rest.substring(0, index);

		String port = null;
		if (rest.startsWith("["))
		{
			// IPv6 address: the port follows the closing bracket
			index = rest.indexOf(']');
			if (index < 0)
				throw new MalformedURLException("Unterminated IPv6 address in broker URL: " + url);
			// getBrokerHost documents the host without brackets; "[::1]:2507" gives port "2507".
			m_host = URLUtil.unwrapIPv6Address(rest.substring(0, index + 1));
			String tail = rest.substring(index + 1);
			if (tail.startsWith(":"))
				port = tail.substring(1);
			else if (tail.length() > 0)
				throw new MalformedURLException("Invalid broker URL: " + url);
		}
		else
		{
			index = rest.lastIndexOf(':');
			if (index < 0)
			{
				m_host = rest;
			}
			else
			{
				m_host = rest.substring(0, index);
				port = rest.substring(index + 1);
			}
		}

		// Checked before the port, so a missing host is reported even when the port is also bad.
		if (m_host.length() == 0 && !allowEmptyHost)
			throw new MalformedURLException("No host in broker URL: " + url);

		if (port == null || port.length() == 0)
		{
			m_port = DEFAULT_PORT;
		}
		else
		{
			try
			{
				m_port = Integer.parseInt(port);
			}
			catch (NumberFormatException e)
			{
				throw new MalformedURLException("Invalid port in broker URL: " + url);
			}
			// parseInt accepts a sign, so "-1" parses and is rejected here.
			if (m_port < 0 || m_port > 65535)
				throw new MalformedURLException("Invalid port in broker URL: " + url);
		}
	}

	public String getBrokerProtocol()
	{
		return m_protocol;
	}

	/**
	 * @return the host, "" for an acceptor on all interfaces; an IPv6 address without brackets
	 */
	public String getBrokerHost()
	{
		return m_host;
	}

	public int getBrokerPort()
	{
		return m_port;
	}

	/**
	 * @return protocol://host:port
	 */
	public String toExternalForm()
	{
		return URLUtil.buildUrlString(m_protocol, m_host, m_port);
	}

	public String toString()
	{
		return toExternalForm();
	}
}
