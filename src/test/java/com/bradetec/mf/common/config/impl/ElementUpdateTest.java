package com.bradetec.mf.common.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.MergeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * An element is built, changed into a delta, and both are serialized, read back and applied.
 */
public class ElementUpdateTest
{
    /**
     * Builds an element, edits a writable clone, and checks the resulting delta both directly and
     * by replaying it on a serialized copy of the original.
     */
    @Test
    public void changeGivesDeltaThatRebuildsTheElement() throws Exception
    {
        Element element = new Element("/containers/c1", "MF_CONTAINER", "100");
        IAttributeSet top = element.getAttributes();
        top.setStringAttribute("NAME", "one");
        top.setIntegerAttribute("PORT", new Integer(2506));
        top.createAttributeSet("COMPONENTS").setStringAttribute("AGENT", "/agents/a");
        IAttributeList hosts = top.createAttributeList("HOSTS");
        hosts.addStringItem("h0");
        hosts.addStringItem("h1");
        // On a freshly built element doneUpdate returns the element itself. On a writable clone
        // (below) it returns a DeltaElement instead.
        assertSame(element, element.doneUpdate());

        // The changes go to a clone, so the original stays unchanged as the base the delta is
        // applied to later.
        Element changed = (Element)element.createWritableClone();
        IAttributeSet attributes = changed.getAttributes();
        attributes.setStringAttribute("NAME", "two");
        attributes.deleteAttribute("PORT");
        attributes.setBooleanAttribute("ACTIVE", Boolean.TRUE);
        ((IAttributeSet)attributes.getAttribute("COMPONENTS")).setStringAttribute("LOGGER", "/loggers/l");
        IAttributeList changedHosts = (IAttributeList)attributes.getAttribute("HOSTS");
        // Deleting item 0 moves h1 to position 0. The delta records the deletion by its old number
        // (0) and h2 as a new item, so a replay gives h1, h2.
        changedHosts.deleteAttributeItem(0);
        changedHosts.addStringItem("h2");
        DeltaElement delta = (DeltaElement)changed.doneUpdate();

        IDeltaAttributeSet deltaSet = (IDeltaAttributeSet)delta.getDeltaAttributes();
        // The name arrays are compared as sets, since their order is not asserted. Only the
        // deleted names, a single entry, are compared as a list.
        assertEquals(new HashSet(Arrays.asList(new String[] {"ACTIVE"})), new HashSet(Arrays.asList(deltaSet.getNewAttributesNames())));
        assertEquals(new HashSet(Arrays.asList(new String[] {"NAME", "COMPONENTS", "HOSTS"})),
                     new HashSet(Arrays.asList(deltaSet.getModifiedAttributesNames())));
        assertEquals(Arrays.asList(new String[] {"PORT"}), Arrays.asList(deltaSet.getDeletedAttributesNames()));
        assertEquals("two", deltaSet.getNewValue("NAME"));
        // A nested set that changed is listed under the modified names, and its new value is a
        // nested delta rather than the whole set.
        IDeltaAttributeSet components = (IDeltaAttributeSet)deltaSet.getNewValue("COMPONENTS");
        assertEquals(Arrays.asList(new String[] {"LOGGER"}), Arrays.asList(components.getNewAttributesNames()));
        IDeltaAttributeList hostsDelta = (IDeltaAttributeList)deltaSet.getNewValue("HOSTS");
        assertEquals(0, hostsDelta.getDeletedItemNumbers()[0]);
        assertEquals(Arrays.asList(new Object[] {"h2"}), Arrays.asList(hostsDelta.getNewItems()));

        // the delta and the element travel serialized
        Element stored = (Element)readBack(element);
        // The original goes through Java serialization and the delta through toBytes/fromBytes.
        // Both wire forms must keep everything the replay needs.
        Element updated = (Element)stored.createWritableClone();
        updated.doApplyDelta(DeltaElement.fromBytes(delta.toBytes()));
        // Applying the delta raises the identity version; one delta on the stored element gives 1.
        assertEquals(1, updated.getIdentity().getVersion());
        // Checked with the arguments in both orders, so the test does not rely on isEqual being
        // symmetric.
        assertTrue(MergeUtil.isEqual(updated.getAttributes(), changed.getAttributes()));
        assertTrue(MergeUtil.isEqual(changed.getAttributes(), updated.getAttributes()));
        assertEquals(Arrays.asList(new Object[] {"h1", "h2"}),
                     ((IAttributeList)updated.getAttributes().getAttribute("HOSTS")).getItems());

        // The changed clone, after doneUpdate, must also survive serialization with its name and
        // attributes.
        Element changedBack = (Element)readBack(changed);
        assertEquals(changed.getIdentity().getName(), changedBack.getIdentity().getName());
        assertTrue(MergeUtil.isEqual(changedBack.getAttributes(), changed.getAttributes()));
        assertTrue(MergeUtil.isEqual(changed.getAttributes(), changedBack.getAttributes()));
    }

    @Test
    public void appliedDeltaKeepsListPositionsApart() throws Exception
    {
        Element element = new Element("/containers/c2", "MF_CONTAINER", "100");
        IAttributeList routes = element.getAttributes().createAttributeList("ROUTES");
        routes.addNewAttributeSetItem().setStringAttribute("NAME", "r0");
        routes.addNewAttributeSetItem().setStringAttribute("NAME", "r1");
        element.doneUpdate();

        Element changed = (Element)element.createWritableClone();
        IAttributeList changedRoutes = (IAttributeList)changed.getAttributes().getAttribute("ROUTES");
        changedRoutes.deleteAttributeItem(0);
        changedRoutes.addNewAttributeSetItem().setStringAttribute("NAME", "r2");
        DeltaElement delta = (DeltaElement)changed.doneUpdate();

        Element updated = (Element)((Element)readBack(element)).createWritableClone();
        updated.doApplyDelta(DeltaElement.fromBytes(delta.toBytes()));
        AttributeList updatedRoutes = (AttributeList)updated.getAttributes().getAttribute("ROUTES");
        ((IAttributeSet)updatedRoutes.getItems().get(0)).setStringAttribute("NAME", "r1x");
        IDeltaAttributeList routesDelta = (IDeltaAttributeList)updatedRoutes.createDelta(false);
        assertEquals(new HashSet(Arrays.asList(new Object[] {new Integer(0)})), routesDelta.getModifiedItems().keySet());
    }

    private static Object readBack(Object object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
