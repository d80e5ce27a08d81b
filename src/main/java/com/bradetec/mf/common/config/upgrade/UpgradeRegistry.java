package com.bradetec.mf.common.config.upgrade;

import java.util.HashMap;

/**
 * Registry used for registering upgrade objects.
 * By default upgrade objects have been added for the 7.5, 7.6 and 8.0 products.
 * To add a new upgrade - ISV's should do the following steps:<br><br>
 * <li>Instantiate a new instance of the implementation of the IVersionedDomainManagerUpgrade interface.</li>
 * <li>Call the method UpgradeRegistry.registerDomainUpgrade(String domainManagerVersion, IVersionedDomainManagerUpgrade upgrade).
 * The two arguments are:<br>
 * a) The domain manager version being upgraded from eg) "102" for upgrading from 7.5.<br>
 * b) The instance of your new upgrade object.</li>
 */
public class UpgradeRegistry
{
	/**
	 * Read once at class load; only the exact string "true" turns on tracing.
	 */
	private static boolean DEBUG = System.getProperty("DebugAll.debug", "false").equals("true");
	private static HashMap CONFIG_UPGRADE_MAP = new HashMap();
	private static HashMap DOMAIN_UPGRADE_MAP = new HashMap();
	
	/**
	 * Both maps are keyed by the version being upgraded from and ship with the same three keys.
	 */
	static
	{
		// register domain manager upgrades by version
		IVersionedDomainManagerUpgrade dm = new DomainManager75();
		DOMAIN_UPGRADE_MAP.put("102", dm);
		
		dm = new DomainManager76();
		DOMAIN_UPGRADE_MAP.put("103", dm);
		
		dm = new DomainManager80();
		DOMAIN_UPGRADE_MAP.put("104", dm);
		
		// register upgrades for version specific implementations
		IVersionedConfigUpgrade ugd = new TypedConfigUpgrade75();
		CONFIG_UPGRADE_MAP.put("102", ugd);
		
		ugd = new TypedConfigUpgrade76();
		CONFIG_UPGRADE_MAP.put("103", ugd);
		
		ugd = new TypedConfigUpgrade80();
		CONFIG_UPGRADE_MAP.put("104", ugd);
	}
	
	/**
	 * put replaces any entry for the same version, so this can override a built-in upgrade;
	 * registering null makes later lookups for that version throw.
	 */
	public static void registerConfigUpgrade(String domainManVers, IVersionedConfigUpgrade upgrade)
	{
		if (DEBUG)
		{
			System.out.println("UpgradeRegistry.registerConfigUpgrade registering " + upgrade + " for version " + domainManVers);
		}
		
		if (CONFIG_UPGRADE_MAP == null)
		{
			CONFIG_UPGRADE_MAP = new HashMap();
		}

		CONFIG_UPGRADE_MAP.put(domainManVers, upgrade);
	}
	
	/**
	 * put replaces any entry for the same version, so this can override a built-in upgrade;
	 * registering null makes later lookups for that version throw.
	 */
	public static void registerDomainUpgrade(String domainManVers, IVersionedDomainManagerUpgrade upgrade)
	{
		if (DEBUG)
		{
			System.out.println("UpgradeRegistry.registerDomainUpgrade registering " + upgrade + " for version " + domainManVers);
		}

		if (DOMAIN_UPGRADE_MAP == null)
		{
			DOMAIN_UPGRADE_MAP = new HashMap();
		}

		DOMAIN_UPGRADE_MAP.put(domainManVers, upgrade);
	}
	
	/**
	 * Never returns null: an unregistered version throws, naming the version.
	 */
	public static IVersionedConfigUpgrade getConfigUpgrade(String domainManVers) throws Exception
	{
		if (CONFIG_UPGRADE_MAP == null )
		{
			throw new Exception("There is no upgrade object registered to handle the upgrade from version " + domainManVers);
		}
		
		IVersionedConfigUpgrade retVal = (IVersionedConfigUpgrade)CONFIG_UPGRADE_MAP.get(domainManVers);
		
		if (retVal == null)
		{
			throw new Exception("There is no upgrade class registered to handle the upgrade from version " + domainManVers);
		}
		
		return retVal;
	}
	
	/**
	 * Looks in the domain manager map, not the config map, despite the name; entries come from
	 * registerDomainUpgrade.
	 */
	public static IVersionedDomainManagerUpgrade getConfigDomainUpgrade(String domainManVers) throws Exception
	{
		if (DOMAIN_UPGRADE_MAP == null)
		{
			throw new Exception("There is no upgrade class registered to handle the domain upgrade from version " + domainManVers);
		}
		
		IVersionedDomainManagerUpgrade retVal = (IVersionedDomainManagerUpgrade)DOMAIN_UPGRADE_MAP.get(domainManVers);
		
		if (retVal == null)
		{
			throw new Exception("There is no upgrade class registered to handle the domain upgrade from version " + domainManVers);
		}
		
		return retVal;
	}
}
