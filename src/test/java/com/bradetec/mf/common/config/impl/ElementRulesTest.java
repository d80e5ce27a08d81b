package com.bradetec.mf.common.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;

import org.junit.Test;

/**
 * The rules updates rest on: read-only elements refuse changes, versions must match.
 */
public class ElementRulesTest
{
    /**
     * Version and timestamp are set on a writable clone, and only then is the clone made
     * read-only, as a stored element is.
     */
    private static Element storedElement(long version, long timestamp) throws Exception
    {
        Element element = new Element("/e", "T", "1");
        element.getAttributes().createAttributeSet("S").setStringAttribute("A", "a");
        element.doneUpdate();
        Element stored = (Element)element.createWritableClone();
        ElementIdentity id = (ElementIdentity)stored.getIdentity();
        id.setVersion(version);
        id.setCreationTimestamp(timestamp);
        stored.setReadOnly(true);
        return stored;
    }

    @Test
    public void doneUpdateMakesTheWholeTreeReadOnly() throws Exception
    {
        Element element = storedElement(1, 100);
        // Read-only applies to the nested set S as well as to the element itself.
        IAttributeSet nested = (IAttributeSet)element.getAttributes().getAttribute("S");
        try
        {
            nested.setStringAttribute("A", "b");
            fail("nested set of a read-only element was changed");
        }
        catch (ReadOnlyException e)
        {
        }
        try
        {
            // A read-only element cannot finish an update either.
            element.doneUpdate();
            fail("doneUpdate on a read-only element");
        }
        catch (ReadOnlyException e)
        {
        }
        // A writable clone can change; the original's nested set keeps "a", so the clone's sets
        // are separate copies.
        Element clone = (Element)element.createWritableClone();
        ((IAttributeSet)clone.getAttributes().getAttribute("S")).setStringAttribute("A", "b");
        assertTrue(clone.isDirty());
        assertEquals("a", nested.getAttribute("A"));
        // The first doneUpdate on a dirty clone returns the delta. A second doneUpdate with no new
        // change returns null.
        assertTrue(clone.doneUpdate() instanceof DeltaElement);
        assertNull(clone.doneUpdate());
    }

    @Test
    public void typedSetTakesOnlyTheNamesOfItsType() throws Exception
    {
        Element element = new Element("/e", "T", "1");
        IAttributeSetType type = element.getAttributes().createAttributeSetType("POINT");
        type.addAttributeName("X");
        IAttributeSet point = element.getAttributes().createAttributeSet("P", type);
        point.setIntegerAttribute("X", new Integer(1));
        assertEquals("POINT", point.getTypeName());
        try
        {
            point.setIntegerAttribute("Y", new Integer(2));
            fail("typed set took a name outside its type");
        }
        catch (AttributeSetTypeException e)
        {
        }
        try
        {
            // A type is frozen once a set has been made from it.
            type.addAttributeName("Y");
            fail("type changed after a set was made from it");
        }
        catch (ReadOnlyException e)
        {
        }
    }

    @Test
    public void deltaMustBeMadeOnTheSameVersion() throws Exception
    {
        Element element = storedElement(3, 100);
        Element changed = (Element)element.createWritableClone();
        changed.getAttributes().setStringAttribute("B", "b");
        // This delta was made on version 3.
        DeltaElement delta = (DeltaElement)changed.doneUpdate();

        Element older = storedElement(2, 100);
        // Applied to version 2, the delta is newer than the element, so isOldDelta is false;
        // applied to version 4 it is old, so isOldDelta is true.
        try
        {
            ((Element)older.createWritableClone()).doApplyDelta(delta);
            fail("delta of version 3 applied to version 2");
        }
        catch (VersionMisMatchException e)
        {
            assertFalse(e.isOldDelta());
        }
        try
        {
            ((Element)storedElement(4, 100).createWritableClone()).doApplyDelta(delta);
            fail("delta of version 3 applied to version 4");
        }
        catch (VersionMisMatchException e)
        {
            assertTrue(e.isOldDelta());
        }
        Element current = (Element)element.createWritableClone();
        current.doApplyDelta(delta);
        // Applying the delta on the matching version 3 raises the version to 4.
        assertEquals(4, current.getIdentity().getVersion());
        assertEquals("b", current.getAttributes().getAttribute("B"));
    }

    @Test
    public void nextVersionFollowsTheToken() throws Exception
    {
        // a new element is stored as version 1 with a creation timestamp
        Element element = new Element("/e", "T", "1");
        element.doneUpdate();
        ElementIdentity storedId = ((ElementIdentity)element.getIdentity()).createClone();
        storedId.setVersion(1);
        storedId.setCreationTimestamp(100);
        // A token holding the stored identity gives a new element version 1 and the stored
        // timestamp 100, with no increment.
        IElementIdentity next = element.getNextVersion(new NextVersionToken(new IElementIdentity[] {storedId})).getIdentity();
        assertEquals(1, next.getVersion());
        assertEquals(100, next.getCreationTimestamp());

        Element stored = storedElement(5, 100);
        ElementIdentity sameVersion = ((ElementIdentity)stored.getIdentity()).createClone();
        // A token at the element's version 5 gives 6. An older token, 4, returns the same element
        // unchanged. A newer token, 6, throws IllegalStateException.
        assertEquals(6, stored.getNextVersion(new NextVersionToken(new IElementIdentity[] {sameVersion})).getIdentity().getVersion());
        sameVersion.setVersion(4);
        assertSame(stored, stored.getNextVersion(new NextVersionToken(new IElementIdentity[] {sameVersion})));
        sameVersion.setVersion(6);
        try
        {
            stored.getNextVersion(new NextVersionToken(new IElementIdentity[] {sameVersion}));
            fail("token newer than the element");
        }
        catch (IllegalStateException e)
        {
        }
        // An InternalDSToken also moves version 5 on to 6.
        assertEquals(6, stored.getNextVersion(new InternalDSToken()).getIdentity().getVersion());
    }
}
