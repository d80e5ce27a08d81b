package com.bradetec.mf.common.config.query.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.config.query.StartsWithExpression;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.ArrayList;

import org.junit.Test;

/**
 * A query over elements: the where clause picks the elements, the select clause trims their
 * attributes.
 */
public class QueryWhereTest
{
    /**
     * Each container carries a CONNECTION set holding URL, giving the select clause a nested
     * attribute to keep.
     */
    private static IDirElement container(String name, String host, int port) throws Exception
    {
        IDirElement element = ElementFactory.createElement(name, "MF_CONTAINER", "105");
        IAttributeSet attrs = element.getAttributes();
        attrs.setStringAttribute("HOST", host);
        attrs.setIntegerAttribute("PORT", new Integer(port));
        attrs.createAttributeSet("CONNECTION").setStringAttribute("URL", "tcp://" + host);
        return element;
    }

    @Test
    public void selectsWithAWhereClause() throws Exception
    {
        IDirElement[] elements = {
            container("/c/one", "alpha.example", 2506),
            container("/c/two", "beta.example", 2506),
            container("/c/three", "alphabet.example", 2600) };

        // Both where expressions must hold. "ALPHA" matches alpha.example and alphabet.example
        // regardless of case; PORT 2506 then rules out alphabet.example (2600), and beta.example
        // fails the prefix.
        Query query = new Query()
            .setSelect(new Select(new AttributeName[] {
                new AttributeName("HOST"), new AttributeName("CONNECTION").setNextComponent("URL") }))
            .setFrom(new FromElementList(new String[] {"/c/one", "/c/two", "/c/three"}))
            .setWhere(new Where(new BooleanExpression[] {
                new StartsWithExpression(new AttributeName("HOST"), "ALPHA"),
                new EqualExpression(new AttributeName("PORT"), new Integer(2506)) }));

        ElementSelection selection = new ElementSelection(query.getSelect());
        ArrayList found = new ArrayList();
        for (int i = 0; i < elements.length; i++)
        {
            // Evaluation runs before trimming, because the where clause reads PORT, which the
            // select clause drops.
            if (ElementEvaluation.evaluate(elements[i], query.getWhere()))
            {
                selection.removeUnselectedAttributes(elements[i]);
                found.add(elements[i]);
            }
        }

        assertEquals(1, found.size());
        IDirElement one = (IDirElement)found.get(0);
        assertEquals("/c/one", one.getIdentity().getName());
        assertEquals("alpha.example", one.getAttributes().getAttribute("HOST"));
        // PORT is used by the where clause but is not selected, so it is gone from the result.
        assertNull(one.getAttributes().getAttribute("PORT"));
        assertEquals("tcp://alpha.example", one.getAttribute(new AttributeName("CONNECTION").setNextComponent("URL")));
    }
}
