package com.bradetec.mf.common.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradetec.mf.common.config.impl.EntityName;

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
        r.setElement(new EntityName("/a1/b2/E1"), "yE1");
        assertEquals("yE1", r.getElementLogicalName(new EntityName("/a1/b2/E1")));
        assertEquals("xcE3", r.getElementLogicalName(new EntityName("/a1/b2/c3/E3")));

        r.setComplex(new EntityName("/a1/domains/0"), "/l/m/n");
        assertEquals("/l/m/n/descriptor", r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
        assertEquals("/l/m/n/n", r.getElementLogicalName(new EntityName("/a1/domains/0/0")));

        r.delete(new EntityName("/a1/domains/0"));
        assertNull(r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
    }
}
