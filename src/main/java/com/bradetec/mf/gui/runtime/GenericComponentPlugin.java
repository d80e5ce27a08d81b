/*
 * Runtime plugin for generic components. Its property sheet is a plain ComponentPropSheet keyed by
 * the generic component resource name, with no extra fields, and expand always returns false.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class GenericComponentPlugin extends ComponentPlugin
{
	public GenericComponentPlugin(IPluginContext context, String type, Map attr)
	{
		super(context, type, attr);
	}


	public JPropSheetDialog getPropSheetDialog()
	{
		return new ComponentPropSheet(MgmtConsole.getMgmtConsole(), "runtime.generic-component");
	}	
	
	public boolean expand()
	{
		return false;
	}
}
