package com.bradetec.mf.common.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.NameMapperPathException;

import java.util.Arrays;

import org.junit.Test;

/**
 * NameMapper as its main uses it: payloads set by path, scanned under a folder, moved with a
 * renamed folder and removed.
 */
public class NameMapperScanRenameTest
{
    /**
     * Items from scan and remove print as "path payload". Sorting makes the comparison independent
     * of scan order.
     */
    private static String[] sorted(Object[] items)
    {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].toString();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void scansRenamesAndRemoves() throws Exception
    {
        NameMapper nm = new NameMapper();
        nm.set(new EntityName("/a1/b1/l1"), "V1");
        nm.set(new EntityName("/a1/b1/l2"), "V2");
        nm.set(new EntityName("/a1/b2/l3"), "V3");
        assertEquals("V2", nm.get(new EntityName("/a1/b1/l2")));

        assertEquals(Arrays.asList("/a1/b1/l1 V1", "/a1/b1/l2 V2"),
            Arrays.asList(sorted(nm.scan(new EntityName("/a1/b1")))));

        // Renaming a folder moves every entry below it, so /a1/b2/l3 becomes /x1/b2/l3.
        nm.rename(new EntityName("/a1"), new EntityName("/x1"));
        assertEquals("V3", nm.get(new EntityName("/x1/b2/l3")));
        // remove returns the removed items; here there is one, printing as "/x1/b1/l1 V1".
        assertEquals("/x1/b1/l1 V1", nm.remove(new EntityName("/x1/b1/l1"))[0].toString());
        assertEquals(Arrays.asList("/x1/b1/l2 V2", "/x1/b2/l3 V3"),
            Arrays.asList(sorted(nm.scan(new EntityName("/")))));
    }

    @Test
    public void renameBlockedByPayloadKeepsTheEntry() throws Exception
    {
        NameMapper nm = new NameMapper();
        nm.set(new EntityName("/a1/l1"), "V1");
        nm.set(new EntityName("/x1"), "V2");
        try
        {
            nm.rename(new EntityName("/a1/l1"), new EntityName("/x1/l1"));
            fail("a payload on the target path must stop the rename");
        }
        catch (NameMapperPathException e)
        {
        }
        // A refused rename leaves the source entry where it was.
        assertEquals("V1", nm.get(new EntityName("/a1/l1")));
    }
}
