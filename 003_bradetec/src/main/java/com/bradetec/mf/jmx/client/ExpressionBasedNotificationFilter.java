package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.runtime.INotification;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * A <code>NotificationFilter</code> that allows pattern (regex) matching of the
 * type and arbitrary attributes provided on an <code>INotification</code> object.<br><br>
 * 
 * NOTE: This class will look for regular expression parsers in the order <code>java.util.regex.*</code>
 * or gnu.regexp.RE. The JRE in which this class is run must have at least one of the above parsers
 * on the classpath, else matching throws an <code>IllegalStateException</code>.
 */

public class ExpressionBasedNotificationFilter implements NotificationFilter, Serializable 
{
    
    private static final long serialVersionUID = 0;
    
    private String m_typeExpression;
    private HashMap m_attributeExpressions = new HashMap();

    /**
     * Parser detection state is static and shared by all instances; it is set once on first match
     * and never reset.
     */
    private static boolean m_TestedForRegExParser = false;
    private static boolean m_useJavaRegEx = true;
    private static boolean m_useGNURegEx = true;
    /**
     * Only set when the GNU parser is chosen; the GNU path builds a new RE instance for every
     * match.
     */
    private static Constructor m_reConstructor; //GNU Regex instance constructor
    /**
     * Holds either Pattern.matches(String, CharSequence), invoked statically, or
     * RE.isMatch(Object), invoked on an instance; m_useJavaRegEx says which.
     */
    private static Method m_matchTestMethod; // java.util.regex.Pattern.matches() OR gnu.regex.RE.isMatch()

    
    /**
     * Determines whether a provided notification passes the filter
     * 
     */
    public synchronized boolean isNotificationEnabled(Notification notification)
    {
        //check if type matches
        if (m_typeExpression != null && !isMatch(m_typeExpression, notification.getType())) 
        {
            // A null type expression lets every type through; a non-null one must match the whole
            // type string, e.g. "system\..*" matches "system.state.Online".
            return false;
        }
        
        //check if attributes expressions match
        synchronized(m_attributeExpressions) 
        {
            // With no attribute expressions the type check alone decides, so even a plain
            // Notification can pass.
            if (m_attributeExpressions.size() == 0) return true;
            // Attribute filters need INotification attributes, so any other Notification is
            // rejected once an attribute expression exists.
            if (!(notification instanceof INotification)) return false;
            HashMap attributes = ((INotification)notification).getAttributes();
            Iterator expressionIter = m_attributeExpressions.entrySet().iterator();
            while (expressionIter.hasNext()) 
            {
                Map.Entry nextEntry = (Map.Entry)expressionIter.next();
                String key = (String)nextEntry.getKey();
                // An attribute that is missing or null fails the filter; all expressions must
                // match (logical AND).
                if (!attributes.containsKey(key)) return false;
                Object value = attributes.get(key);
                if (value == null) return false;
                // Values are matched by their toString() form, so non-string attributes can be
                // filtered too.
                if (!isMatch((String)nextEntry.getValue(), value.toString())) return false; 
            }
            
            return true;
        }
        
    }
    
    /**
     * Sets the regex expression for the type of notification to filter on. Use
     * <code>null</code> to clear (and thereby disable) the filtering. 
     * 
     * @param s
     */
    public synchronized  void setTypeExpression (String s)
    {
            m_typeExpression = s;
    }
    
    /**
     * Returns the regex expression for the type of notification to be filtered on
     * 
     * @return <code>String<code>
     */
    public synchronized  String getTypeExpression()
    {
        return m_typeExpression;
    }
    
    /**
     * Adds an expression (regex) for the values possible in a named attribute in the received notification. Multiple
     * attributes can be added to the filtering. To clear all the attribute filters, see 
     * {@link #clearAllAttributeExpressions()}
     * 
     * @param attributeName attribute to filter on
     * @param expression the regex expression for the attribute
     */
    public synchronized  void setAttributeExpression (String attributeName, String expression)
    {
        // An empty or null name is rejected; a null expression removes that attribute's filter
        // instead of storing null.
        if (attributeName == null || attributeName.length() == 0) throw new IllegalArgumentException("Attribute name null or zero length");  
        if (expression == null) 
        {
            m_attributeExpressions.remove(attributeName);
        }
        else 
        {
            m_attributeExpressions.put(attributeName, expression);
        }
    }
    
    /**
     * Gets the attribite expressions. Modifications to the collection have no effect on the
     * filter. Use {@link #setAttributeExpression(String, String)} and {@link #clearAllAttributeExpressions()}
     * to affect the filter's behavior.
     * 
     * @return Map (String attribute name, String expression)
     */
    public synchronized  Map getAttributeExpressions()
    {
        // Returns a shallow copy, so changes to the result never reach the filter.
        return (Map)m_attributeExpressions.clone(); 
    }
    
    /**
     * Removes all attribute/expression pairs from the set used to filter notifications. This means that if
     * {@link #setTypeExpression} has not been set to a non-null value, all notifications will be allowed 
     * through the filter.
     */
    public synchronized  void clearAllAttributeExpressions() 
    {
        m_attributeExpressions.clear();
    }
   
    /**
     * No hashCode override is shown, so equal filters may hash differently.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof ExpressionBasedNotificationFilter)) return false;
        ExpressionBasedNotificationFilter otherfilter = (ExpressionBasedNotificationFilter) o;
        // Type expressions must both be null, or both be set with the same text.
        if (otherfilter.m_typeExpression == null && m_typeExpression != null) return false;
        if (otherfilter.m_typeExpression != null && m_typeExpression == null) return false;
        if (m_typeExpression != null && !m_typeExpression.equals(otherfilter.m_typeExpression)) return false;
        if (otherfilter.m_attributeExpressions.size() != m_attributeExpressions.size()) return false;
        Iterator entryIter = otherfilter.m_attributeExpressions.entrySet().iterator();
        while (entryIter.hasNext()) 
        {
            Map.Entry nextEntry = (Map.Entry)entryIter.next();
            Object value = m_attributeExpressions.get(nextEntry.getKey());
            if (value == null) return false;
            if (!nextEntry.getValue().equals(value)) return false;
        }
        
        return true;
    }
      
    private boolean isMatch(String regex, String test) 
    {
        // Detection is not synchronized across instances, so two threads may both run it; the
        // result is the same either way.
        if (!m_TestedForRegExParser) 
        {
            testForRegExParser();
        }
        
        // Java regex is preferred; GNU is tried only when java.util.regex is missing.
        boolean result = m_useJavaRegEx 
                         ? isJavaRegexMatch(regex, test)
                         : m_useGNURegEx 
                         ? isGNURegexMatch(regex, test)
                         : false;
        
        // No regex parser was available
        if ( result == false && m_useJavaRegEx == false && m_useGNURegEx == false )
        {
            // Throws only when neither parser was found, so a real non-match never raises here.
            throw new IllegalStateException("Regular expression parser (Java or GNU) not available on classpath");
        }
        
        return result;
    }
    /*
     * Method calls java.util.regex.Pattern.matches(..) statically but with no compile-time dependency
     * on java.util.regex.Pattern. 
     */
    private boolean isJavaRegexMatch(String regex, String test) 
    {
        try 
        {
            return  ((Boolean)m_matchTestMethod.invoke(null,new Object[]{regex, test})).booleanValue();
        }
        catch (InvocationTargetException itex) 
        {
            Throwable cause = itex.getTargetException();
            // Runtime errors from the regex engine, such as a bad pattern, are passed to the
            // caller unwrapped; checked ones are printed and count as no match.
            if (cause instanceof RuntimeException) throw (RuntimeException)cause;
            itex.printStackTrace();
        }
        catch (IllegalAccessException iex) 
        {
            iex.printStackTrace();
        }
        
        return false;
    }
    
    /*
     * Method calls gnu.regexp.RE.isMatch(Object) without compile-time dependency on gnu.regexp.RE.
     */
    private boolean isGNURegexMatch(String regex, String test) 
    {
        try 
        {
            // The pattern is compiled again on every call; no compiled RE is cached.
            Object re = m_reConstructor.newInstance(new Object[]{regex});
            return  ((Boolean)m_matchTestMethod.invoke(re,new Object[]{test})).booleanValue();
        }
        catch (InvocationTargetException itex) 
        {
            Throwable cause = itex.getTargetException();
            if (cause instanceof RuntimeException) throw (RuntimeException)cause;
            itex.printStackTrace();
        }
        catch (IllegalAccessException iex) 
        {
            iex.printStackTrace();
        }
        catch (InstantiationException iex) 
        {
            iex.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Tests the regex parsers available and stores info as to whether the java.util.regex.Pattern parser,
     * or if necessary the gnu.regexp.RE parser will be used. By testing in this way, and caching the 
     * settings in static variables, we can get around having compile-time dependencies on the parser
     * while maintaining good performance.
     *
     */
    private void testForRegExParser() 
    {
        try 
        {
            Class patternClass = Class.forName("java.util.regex.Pattern");
            Class charSequenceClass = Class.forName("java.lang.CharSequence");
            m_matchTestMethod = patternClass.getMethod("matches", new Class[] {String.class, charSequenceClass});
        }
        catch(ClassNotFoundException cnfex) 
        {
            m_useJavaRegEx = false;
        }
        catch(NoSuchMethodException nsmex) 
        {
            m_useJavaRegEx = false;
        }
        
        // If we need to, see if we can use gnu.regexp.RE
        if (!m_useJavaRegEx) 
        {
            try 
            {
                Class GNURegexClass = Class.forName("gnu.regexp.RE");
                m_reConstructor = GNURegexClass.getConstructor(new Class[]{Object.class});
                m_matchTestMethod = GNURegexClass.getMethod("isMatch", new Class[]{Object.class});
            }
            catch(ClassNotFoundException cnfex) 
            {
                m_useGNURegEx = false;
            }
            catch (NoSuchMethodException nsmex) 
            {
                m_useGNURegEx = false;   
            }
        }      
        
        // Set last so that isMatch re-runs detection until it has fully finished.
        m_TestedForRegExParser = true;
    }
}
