/*
 * Decides whether a JMX notification passes by matching its type against an optional regular
 * expression and, for each configured attribute name, matching the string form of that attribute's
 * value against its own expression; every configured test must pass. Attribute values are read
 * only from INotification instances, so once any attribute expression is set, other notification
 * classes are rejected. Matching is done through reflection: the first match probes for
 * java.util.regex.Pattern and otherwise for gnu.regexp.RE, and caches the chosen method and
 * constructor in static fields shared by every instance. Configuration methods and the test
 * synchronize on the instance, so a test sees one consistent set of expressions.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.runtime.INotification;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.management.Notification;
import javax.management.NotificationFilter;

public class ExpressionBasedNotificationFilter implements NotificationFilter, Serializable {
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Null skips the type test. With the Java regex API the whole type must match, so "jmx\\..*"
     * accepts "jmx.attribute.change" while "attribute" rejects it.
     */
    private String          m_typeExpression;
    /**
     * Keys are attribute names and values their expression strings; the raw map is cast to String
     * where read, and an empty map means no attribute is tested.
     */
    private HashMap         m_attributeExpressions = new HashMap();
    
    // regex parser selection
    private static boolean  m_TestedForRegExParser = false;
    /**
     * Both flags start true and are only cleared by testForRegExParser; m_useGNURegEx is consulted
     * only when the Java API was not found.
     */
    private static boolean  m_useJavaRegEx = true;
    private static boolean  m_useGNURegEx = true;
    /**
     * Set only when the GNU library is chosen; the Java path calls a static method and needs no
     * instance.
     */
    private static volatile Constructor m_reConstructor;
    /**
     * Holds Pattern.matches(String, CharSequence) or RE.isMatch(Object), depending on which API
     * was found; the two match helpers invoke it with different targets and arguments.
     */
    private static volatile Method      m_matchTestMethod;

    /*
     * (non-Javadoc)
     * 
     * @see javax.management.NotificationFilter#isNotificationEnabled(javax.management.Notification)
     */
    public synchronized boolean isNotificationEnabled(Notification notification) {
        // Cleared by the first failing attribute, which also ends the loop through its condition.
        boolean enabled = true;
        
        // The type is tested first, and a mismatch returns before the attribute map is locked or
        // read.
        if ((m_typeExpression != null)
                && !isMatch(m_typeExpression, notification.getType())) {
            return false;
        }
        
        synchronized (m_attributeExpressions) {
            // No attributes to test: enabled; wrong sort of notification: not enabled
            if (m_attributeExpressions.isEmpty()) {
                // An empty expression map accepts any notification whose type passed, including a
                // plain Notification; otherwise only an INotification can supply attribute values.
                return true;
            } else if (!(notification instanceof INotification)) {
                return false;
            }
    
            // May be null, as MFNotification returns when no attribute was set; that fails the
            // first attribute test below.
            HashMap attributes = ((INotification) notification).getAttributes();
            
            // Test each defined attribute - short circuit for performance 
            for (Iterator iterator = m_attributeExpressions.entrySet().iterator(); enabled && iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String attrName = (String) entry.getKey();
                
                // Check if notification has presence of given attr name
                if ((attributes == null) || !attributes.containsKey(attrName)) {
                    // No attr with given name, fail filter test
                    enabled = false;
                    
                } else {
                    // Check if value matches filter criteria
                    Object value = attributes.get(attrName);
                    // A name that is present but mapped to null fails rather than being matched as
                    // text.
                    if (value == null) {
                        enabled = false;
                    } else if (!isMatch((String) entry.getValue(), value.toString())) {
                        // Values are compared through toString, so an Integer 42 is tested as
                        // "42".
                        enabled = false;
                    }
                }
            }
        }
        
        // True here only if every configured expression matched.
        return enabled;
    }


    public synchronized void setTypeExpression(String expr) {
        m_typeExpression = expr;
    }
    
    public synchronized String getTypeExpression() {
        return m_typeExpression;
    }

    /**
     * A null expression removes that name's test, so setAttributeExpression("severity", null)
     * undoes an earlier set; a repeated name replaces its expression.
     */
    public synchronized void setAttributeExpression(String attrName, String attrExpr) {
        if ((attrName == null) || (attrName.length() == 0)) {
            throw new IllegalArgumentException("Attribute name null or zero length");
        }
        if (attrExpr == null) {
            m_attributeExpressions.remove(attrName);
        } else {
            m_attributeExpressions.put(attrName, attrExpr);
        }
    }
    
    public synchronized Map getAttributeExpressions() {
        // A shallow copy, so callers cannot change the live map; the expression strings are
        // shared.
        return (Map) m_attributeExpressions.clone();
    }
    
    public synchronized void clearAllAttributeExpressions() {
        m_attributeExpressions.clear();
    }
    
    // @see java.lang.Object#equals(java.lang.Object)
    public boolean equals(Object object) {  
        // If no object or a different class then false
        if ((object == null) ||(this.getClass() != object.getClass())) {
            return false;
        }

        ExpressionBasedNotificationFilter filter = 
            (ExpressionBasedNotificationFilter) object;

        // Different type expressions?
        if ((filter.m_typeExpression == null)
                && (m_typeExpression != null)) {  
            // Type expressions are equal when both are null or both are equal strings; the first
            // two branches reject the one-null cases before the string compare.
            return false;
        } else if ((filter.m_typeExpression != null)
                && (m_typeExpression == null)) {
            return false;
        } else if ((filter.m_typeExpression != null)
                && !filter.m_typeExpression.equals(m_typeExpression)) {
            return false;
        }

        // Different attribute expression count?
        if (filter.m_attributeExpressions.size() != m_attributeExpressions.size()) {  
            // Equal size plus every entry of the other filter found here with an equal value means
            // both maps hold the same entries.
            return false;
        }

        // If any attribute expression in filter is not present in this filter or
        // attribute expression is different than this filter, then false
        for (Iterator i = filter.m_attributeExpressions.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            Object thisExpr = m_attributeExpressions.get(entry.getKey());
            // Stored expressions are never null because setAttributeExpression removes instead of
            // storing null, so null here means the name is absent.
            if (thisExpr == null) {
                return false;
            } else if (!entry.getValue().equals(thisExpr)) {
                return false;
            }
        }

        // No differences, so equal
        return true;        
    }

    // @see java.lang.Object#hashCode()
    public int hashCode() {
        // Hashes the type expression followed by the attribute expressions in map iteration order;
        // attribute names are not included.
        List values = new ArrayList();
        
        values.add(m_typeExpression);
        if ((m_attributeExpressions != null) && !m_attributeExpressions.isEmpty()) {
            values.addAll(m_attributeExpressions.values());
        }
        
        return Objects.hash(values.toArray());
    }

    //
    // Regex functionality is handled through reflection by either Java's API
    // or the GNU regexp API, whichever is found on the classpath.
    //
    private boolean isMatch(String regEx, String value) {
        // The first call in the class probes for a regex API; the result stays in statics for all
        // later calls and instances.
        if (!m_TestedForRegExParser) {
            testForRegExParser();
        }

        if (m_useJavaRegEx) {
            // Java regex API available
            return isJavaRegexMatch(regEx, value);
        } else if (m_useGNURegEx) {
            // GNU-regexp library assumed to be installed            
            return isGNURegexMatch(regEx, value);
        } else {
            // Reached when neither API was found; it propagates out of isNotificationEnabled to
            // the caller.
            throw new IllegalStateException("Regular expression parser (Java or GNU) not available on classpath");
        }
    }

    // Reflective call of java.util.regex.Pattern.matches(regEx, value)
    private boolean isJavaRegexMatch(String regEx, String value) {
        try {
            // Pattern.matches is static, so the target is null and the two arguments fit the
            // (String, CharSequence) signature found by the probe.
            Boolean match = 
                (Boolean) m_matchTestMethod.invoke(
                    null, 
                    new Object[] { regEx, value });
            return match.booleanValue();
        } catch (InvocationTargetException e) {
            // A RuntimeException raised by the regex call, such as
            // java.util.regex.PatternSyntaxException for a bad expression, is rethrown by
            // handleException; any other cause counts as no match.
            handleException(e);
            return false;
        } catch (IllegalAccessException e) {
            // An access failure is printed and treated as no match.
            e.printStackTrace();
            return false;
        }
    }

    // Reflective construction of gnu.regexp.RE(regEx) and call of its isMatch(value)
    private boolean isGNURegexMatch(String regEx, String value) {
        try {
            // A new RE is built from the expression on every test; its constructor takes Object,
            // so the String is passed as is.
            Object regExp = m_reConstructor.newInstance(new Object[] { regEx });
            Boolean match = (Boolean) m_matchTestMethod.invoke(regExp, new Object[] { value });
            return match.booleanValue();
        } catch (InvocationTargetException e) {
            handleException(e);
            return false;

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
            
        } catch (InstantiationException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unwraps the reflective wrapper so runtime failures surface as the regex library threw them;
     * checked causes and errors are only printed.
     */
    private void handleException(InvocationTargetException e) {
        Throwable cause = e.getTargetException();
        if (cause instanceof RuntimeException) { 
            throw (RuntimeException) cause;
        }
        e.printStackTrace();
    }

    private void testForRegExParser() {
        try {
            // Looked up by name so this class loads even when the API is absent; CharSequence is
            // needed for the exact parameter types of Pattern.matches.
            Class patternClass = Class.forName("java.util.regex.Pattern");
            Class charSeqClass = Class.forName("java.lang.CharSequence");
            m_matchTestMethod = patternClass.getMethod("matches", new Class[] { 
                    String.class, 
                    charSeqClass });

        } catch (ClassNotFoundException cnfe) {
            // Either a missing class or a missing method sends the search on to the GNU library.
            m_useJavaRegEx = false;

        } catch (NoSuchMethodException e) {
            m_useJavaRegEx = false;
        }

        // The GNU probe runs only when the Java API failed; if it also fails, both flags are false
        // and isMatch throws on every call.
        if (!m_useJavaRegEx) {
            try {
                Class gnuReClass = Class.forName("gnu.regexp.RE");
                m_reConstructor = gnuReClass.getConstructor(new Class[] { Object.class });
                m_matchTestMethod = gnuReClass.getMethod("isMatch", new Class[] { Object.class });

            } catch (ClassNotFoundException cnfe) {
                m_useGNURegEx = false;

            } catch (NoSuchMethodException e) {
                m_useGNURegEx = false;
            }        
        }
        
        // Set only after both probes, so isMatch skips probing from then on.
        m_TestedForRegExParser = true;
    }
}
