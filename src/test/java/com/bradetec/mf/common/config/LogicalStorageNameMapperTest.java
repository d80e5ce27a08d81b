package com.bradetec.mf.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * LogicalStorageNameMapper as its main uses it: logical and storage names both ways, corrections,
 * a folder rename and deletes by storage name.
 */
public class LogicalStorageNameMapperTest
{
    @Test
    public void mapsBothWaysThroughRenameAndDelete() throws Exception
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/a1/b1/l1", "/V1");
        mapper.set("/a1/b1/l2", "/V2");
        mapper.set("/a1/b2/l3", "/V3");

        HashMap corrections = new HashMap();
        corrections.put("/V1", "/a1/b1/l1");
        // A correction that matches the current mapping leaves it as it is.
        mapper.applyCorrections(corrections);
        assertEquals("/a1/b1/l1", mapper.storageToLogical("/V1"));
        assertEquals("/V2", mapper.logicalToStorage("/a1/b1/l2"));

        // scan gives the storage names under a logical folder. Their order is not fixed, so they
        // are sorted before comparing.
        String[] scanned = mapper.scan("/a1/b1");
        Arrays.sort(scanned);
        assertEquals(Arrays.asList("/V1", "/V2"), Arrays.asList(scanned));

        // Renaming changes the logical prefix only; storage names stay the same.
        mapper.rename("/a1", "/x1");
        assertEquals("/x1/b2/l3", mapper.storageToLogical("/V3"));
        // The delete returns the logical name as it is after the rename.
        assertEquals("/x1/b1/l1", mapper.deleteByStorageName("/V1"));
        assertNull(mapper.logicalToStorage("/x1/b1/l1"));
        // Only /V2 and /V3 are left.
        assertEquals(2, mapper.scan("/").length);
    }

    @Test
    public void replacingAStorageMappingDropsTheOldLogicalName() throws Exception
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/a1/l1", "/V1");
        // With true, the new logical name replaces the old one for /V1 instead of adding a second
        // mapping.
        mapper.set("/a1/l2", "/V1", true);
        assertEquals("/a1/l2", mapper.storageToLogical("/V1"));
        assertNull(mapper.logicalToStorage("/a1/l1"));
        assertEquals(Arrays.asList("/V1"), Arrays.asList(mapper.scan("/a1")));
    }

    @Test
    public void failedCorrectionLeavesTheMappingAsItWas() throws Exception
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/a1/l1", "/V1");
        mapper.set("/a1/l2", "/V2");
        HashMap corrections = new HashMap();
        // Mapping /V2 to /a1/l1 would give /a1/l1 two storage names. The refusal must leave both
        // mappings untouched.
        corrections.put("/V2", "/a1/l1");
        try
        {
            mapper.applyCorrections(corrections);
            fail("two storage names for one logical name must be refused");
        }
        catch (RuntimeException e)
        {
        }
        assertEquals("/a1/l2", mapper.storageToLogical("/V2"));
        assertEquals("/V1", mapper.logicalToStorage("/a1/l1"));
        assertEquals("/V2", mapper.logicalToStorage("/a1/l2"));
    }
}
