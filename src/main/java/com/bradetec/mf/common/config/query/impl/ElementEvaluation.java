/*
 * Decides whether a configuration element satisfies a Where clause by testing each expression of
 * its AND chain in turn and returning false at the first one that fails. Each expression must be a
 * dual-operand expression whose first operand is an AttributeName. The element's value for that
 * name is read once and then checked by the test that matches the expression's type. An empty
 * chain passes, and so does an expression of a type that none of the checks names.
 */
package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.impl.Util;
import com.bradetec.mf.common.config.query.AttributeFromTemplateExpression;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.ExistsExpression;
import com.bradetec.mf.common.config.query.IDualOperandExpression;
import com.bradetec.mf.common.config.query.ListContainsExpression;
import com.bradetec.mf.common.config.query.ListItemStartsWithExpression;
import com.bradetec.mf.common.config.query.NotEqualExpression;
import com.bradetec.mf.common.config.query.StartsWithExpression;
import com.bradetec.mf.common.config.query.Where;

import java.util.Iterator;
import java.util.Map;

public final class ElementEvaluation
{

    public ElementEvaluation()
    {
    }

    public static boolean evaluate(IElement element, Where where)
    {
        BooleanExpression expressions[] = where.getAndChain();
        for(int i = 0; i < expressions.length; i++)
        {
            IDualOperandExpression eq = (IDualOperandExpression)expressions[i];
            AttributeName name = (AttributeName)eq.getFirstOperand();
            Object value = eq.getSecondOperand();
            Object attr = element.getAttribute(name);
            // Equal and not-equal share one helper, which inverts the outcome for the not-equal
            // case.
            boolean bEquality = (eq instanceof EqualExpression) || (eq instanceof NotEqualExpression);
            if((eq instanceof StartsWithExpression) && !Util.startsWith(true, attr, value))
                return false;
            if((eq instanceof ExistsExpression) && attr == null)
                return false;
            if(((eq instanceof ListContainsExpression)) && !listContains(attr, value))
                return false;
            if(((eq instanceof ListItemStartsWithExpression)) && !listItemStartsWith(attr, value))
                return false;
            if(bEquality && !evaluateEquality(eq, attr, value))
                return false;
            // The second operand must be a Boolean here; it chooses whether the attribute is
            // required to come from a template or required not to.
            if(((eq instanceof AttributeFromTemplateExpression)) && !fromTemplate(element, name, ((Boolean)value).booleanValue()))
                return false;
        }

        return true;
    }

    /**
     * Splits the name into its container path, made of all components but the last, and its final
     * component, which is a String key for an attribute set or an Integer index for a list. For
     * example, components servers, 2 read the list servers and ask for the metadata of item 2. A
     * container of another kind, missing metadata, or any exception from the lookup, such as a
     * component of the wrong type, gives false.
     */
    private static boolean fromTemplate(IElement element, AttributeName name, boolean bWantTemplateAttributes)
    {
        AttributeName listOrSetName = new AttributeName();
        int count = name.getComponentCount();
        for(int i = 0; i < count - 1; i++)
        {
            Object component = name.getComponent(i);
            if(component instanceof String)
                listOrSetName.setNextComponent((String)component);
            else
                listOrSetName.setNextComponent(((Integer)component).intValue());
        }

        Object baseName = name.getComponent(count - 1);
        Object listOrSet = element.getAttribute(listOrSetName);
        IAttributeMetaData md = null;
        try
        {
            if(listOrSet instanceof IAttributeSet)
            {
                IAttributeSet set = (IAttributeSet)listOrSet;
                md = set.getAttributeMetaData((String)baseName);
            } else
            if(listOrSet instanceof IAttributeList)
            {
                IAttributeList list = (IAttributeList)listOrSet;
                md = list.getItemMetaData(((Integer)baseName).intValue());
            }
            if(md == null)
                return false;
        }
        catch(Exception e)
        {
            return false;
        }
        if(bWantTemplateAttributes)
            return md.isFromTemplate();
        else
            return !md.isFromTemplate();
    }

    /**
     * Both null counts as equal, exactly one null as unequal, and two values are compared with
     * Util.atomicAndEqual; EqualExpression then requires equal and NotEqualExpression requires
     * unequal. For example, a null attribute against the value x fails Equal and passes NotEqual.
     */
    private static boolean evaluateEquality(IDualOperandExpression eq, Object attr, Object value)
    {
        boolean bEquals = eq instanceof EqualExpression;
        if(value == null && attr == null)
        {
            if(!bEquals)
                return false;
        } else
        if(value != null && attr != null)
        {
            boolean bEqual = Util.atomicAndEqual(value, attr);
            if(bEqual && !bEquals)
                return false;
            if(!bEqual && bEquals)
                return false;
        } else
        if(bEquals)
            return false;
        return true;
    }

    /**
     * For a list, each item is compared with the value; for an attribute set, only the keys of its
     * attribute map are compared, not the attribute values. Any other attribute type, or a null
     * value, gives false.
     */
    private static boolean listContains(Object attr, Object value)
    {
        if(value == null)
            return false;
        if((attr instanceof IAttributeList))
        {
            if(value == null)
                return false;
            IAttributeList list = (IAttributeList)attr;
            for(int jj = 0; jj < list.getCount(); jj++)
            {
                if(Util.atomicAndEqual(value, list.getItem(jj)))
                    return true;
            }

        } else
        if((attr instanceof IAttributeSet))
        {
            Map map = ((IAttributeSet)attr).getAttributes();
            for(Iterator attrIter = map.keySet().iterator(); attrIter.hasNext();)
            {
                Object mapElement = attrIter.next();
                if(Util.atomicAndEqual(value, mapElement))
                    return true;
            }

        }
        return false;
    }

    /**
     * True when any list item passes Util.startsWith against the value; a non-list attribute, a
     * null value or an empty list gives false.
     */
    private static boolean listItemStartsWith(Object attr, Object value)
    {
        if(!(attr instanceof IAttributeList))
            return false;
        if(value == null)
            return false;
        IAttributeList list = (IAttributeList)attr;
        for(int jj = 0; jj < list.getCount(); jj++)
        {
            if(Util.startsWith(true, list.getItem(jj), value))
                return true;
        }

        return false;
    }
}
