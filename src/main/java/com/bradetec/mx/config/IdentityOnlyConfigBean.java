/*
 * Holds a static on/off switch and a shared bean slot, and classifies any IConfigBean. Only
 * subclasses can report themselves unidentifiable.
 */
package com.bradetec.mx.config;

public abstract class IdentityOnlyConfigBean implements IConfigBean 
{
	private static boolean enabled = false;
	protected static IConfigBean unIndentifiable = null;
	
	public static void setEnabled(boolean enabled)
	{
		IdentityOnlyConfigBean.enabled = enabled;
		// Disabling empties the shared slot, while enabling leaves it unchanged.
		if ( IdentityOnlyConfigBean.enabled == false )
			unIndentifiable = null;
	}
	
	public static boolean isEnabled()
	{
		return enabled;
	}
	
	public static IConfigBean getUnIndentifiable() 
	{
		return unIndentifiable;
	}
	
	public static boolean isUnidentifiable(IConfigBean bean)
	{
		if ( bean instanceof IdentityOnlyConfigBean)
		{
			return ((IdentityOnlyConfigBean)bean).isUnidentifiable();
		}
		else
		{
			// Beans of any other class always count as identifiable.
			return false;
		}
	}
	
	public static boolean isIdentifiable(IConfigBean bean)
	{
		return !isUnidentifiable(bean);
	}	
	
	protected abstract boolean isUnidentifiable();
	public abstract Object clone();
}
