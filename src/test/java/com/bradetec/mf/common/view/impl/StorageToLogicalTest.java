package com.bradetec.mf.common.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.view.ViewException;

import org.junit.Test;

/**
 * The storage to logical name mapping that StorageToLogical.main shows: elements, a complex
 * directory and its deletion.
 */
public class StorageToLogicalTest
{
    @Test
    public void mapsElementsAndComplexDirectories() throws Exception
    {
        StorageToLogical r = new StorageToLogical();
        r.setElement(new EntityName("/a1/b2/E1"), "xE1");
        r.setElement(new EntityName("/a1/b2/c3/E3"), "xcE3");
        // Setting the same storage name again replaces the logical name, so the later value wins.
        r.setElement(new EntityName("/a1/b2/E1"), "yE1");
        assertEquals("yE1", r.getElementLogicalName(new EntityName("/a1/b2/E1")));
        assertEquals("xcE3", r.getElementLogicalName(new EntityName("/a1/b2/c3/E3")));

        // A complex directory maps its whole subtree, and a name below it takes the logical
        // prefix.
        r.setComplex(new EntityName("/a1/domains/0"), "/l/m/n");
        assertEquals("/l/m/n/descriptor", r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
        // Worked example: the child "0" maps to "/l/m/n/n", taking the logical folder's last part,
        // while "descriptor" keeps its own name.
        assertEquals("/l/m/n/n", r.getElementLogicalName(new EntityName("/a1/domains/0/0")));

        // Deleting the complex removes every mapping beneath it.
        r.delete(new EntityName("/a1/domains/0"));
        assertNull(r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
    }

    @Test
    public void renamingAMissingElementLeavesTheViewAsItWas() throws Exception
    {
        // an empty view as the directory service makes it
        Element element = new Element("/_MFSchema/view", "_MFview", "100");
        element.getAttributes().createAttributeList("_MFFolderAttributes").addStringItem("TOOL_ATTRIBUTES");
        element.getAttributes().createAttributeList("_MFLinkAttributes").addStringItem("TOOL_ATTRIBUTES");
        View view = new View(element);
        view.createFolder("/f1");

        assertMissing(view, "/f1/renamed");
        try
        {
            // A rename whose source is missing throws ViewException and must not create the
            // target.
            view.rename("/f1/missing", "/f1/renamed");
            fail("rename of a missing element accepted");
        }
        catch (ViewException expected)
        {
        }
        assertMissing(view, "/f1/renamed");
        // A name under a folder that does not exist is reported missing too.
        assertMissing(view, "/nofolder/e1");
    }

    private static void assertMissing(View view, String name) throws Exception
    {
        try
        {
            view.getElement(name);
            fail(name + " found");
        }
        catch (ViewException expected)
        {
        }
    }
}
