package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Helper class that has code that may be used to process a delta 
 * notification and invoke the appropriate <code>IAttributeChangeHandler</code>.
 */
public final class ProcessDeltaNotifications
{
    /**
     * Tags stored in each queued NotifyAction; DELETED selects itemDeleted and any other value
     * selects itemModified.
     */
    private static final int MODIFIED = 1;
    private static final int DELETED = 2;
    /**
     * An empty name addresses the payload held at the root of a handler tree, which is the handler
     * registered for the whole structure at that level.
     */
    private static final AttributeName ROOT_NAME = new AttributeName();
        
    /**
     * Queues a deletion for the root handler only; nothing is queued when no root handler is
     * registered, and the tree itself is left unchanged.
     */
    public static void handleElementDeletion (AttributeAssociationTree handlerTree, 
                                                             ArrayList notifyActions)
    {
        // notify the root handler that the element has been deleted
        notifyChange( DELETED, null, 
                          (IAttributeChangeHandler)handlerTree.getPayload(ROOT_NAME),
                          notifyActions );
    }
    
    /**
     * Employs the <code>IDeltaAttributeSet</code> and its pattern of changes to 
     * determine which attribute change handlers need to be notified.  This method
     * only prepares a list of <code>NotifyActions</code>.  No <code>IAttributeChangeHandler</code>
     * are actually notified.  The <code>AttributeAssociationTree</code> that is passed in
     * is modified to reflect the changes.
     * No validation of the delta set is done.
     * @param delta IDeltaAttributeSet the represents a pattern of changes in the
     * configuration.
     * @param handlerTree AttributeAssociationTree that tracks registered AttributeChangeHandlers.
     * @param notifyActions ArrayList of <code>NotifyActions</code> to be performed.
     */
    public static void processDelta (IDeltaAttributeSet delta, 
                                         AttributeAssociationTree handlerTree, 
                                         ArrayList notifyActions)
    {
        
        // check to see if the root reference holds an update handler.  if it does
        // then queue a notification
        notifyChange( MODIFIED, delta, 
                          (IAttributeChangeHandler)handlerTree.getPayload(ROOT_NAME),
                          notifyActions );
        
        // process modified attributes
        String[] attNames = delta.getModifiedAttributesNames();
        // Modified attributes are handled before deleted ones, so a name reported in both lists is
        // first notified as modified and then removed from the tree.
        for (int i = 0; i < attNames.length; i++)
        {
            Object value = null;
            try
            {
                value = delta.getNewValue( attNames[i] );
            }
            catch (NotModifiedAttException e)
            {
                // A name listed as modified that has no new value breaks the delta's own contract,
                // so it is rethrown unchecked.
                throw new IllegalArgumentException( e.toString() );
            }
            
            // select current pathMap if any
            Object nextUpDate = handlerTree.getSubtree( attNames[i] );
            // Attributes with no registered handler anywhere below them need no work.
            if (nextUpDate == null)
            {
                continue;
            }
                              
            // A subtree means handlers are registered for this attribute or for nested parts of
            // it; otherwise the node holds a single handler directly.
            if (nextUpDate instanceof AttributeAssociationTree)
            {
                //  notify only if the attribute was deleted or is a simple attribute type
                if (value instanceof IDeltaAttributeSet)
                {
                    // Nested set deltas recurse so handlers deeper in the path are reached and the
                    // subtree is pruned by the same rules.
                    ProcessDeltaNotifications.processDelta( 
                                         (IDeltaAttributeSet)value, 
                                         (AttributeAssociationTree)nextUpDate,
                                         notifyActions);
                }
                else if (value instanceof IDeltaAttributeList)
                {
                    ProcessDeltaNotifications.processDelta( 
                                         (IDeltaAttributeList)value, 
                                         (AttributeAssociationTree)nextUpDate,
                                         notifyActions);
                }
                else
                {
                    // get the handler the may be stored in this subtree at the root
                    IAttributeChangeHandler updateH = 
                      (IAttributeChangeHandler)((AttributeAssociationTree)nextUpDate).getPayload(ROOT_NAME);
                    
                    // A simple or wholesale replacement value invalidates every nested path, so
                    // only the subtree's root handler is notified and kept.
                    ProcessDeltaNotifications.notifyChange( MODIFIED, 
                                 value, updateH, notifyActions );
                    
                    // need to move the update handle to the top lelve and remove the rest of the tree
                    handlerTree.removeNode( new AttributeName(attNames[i]) );
                    // Reinserting the root handler directly keeps it registered for later deltas
                    // even though the nested registrations are dropped. When updateH is null the
                    // node is re-created with no handler.
                    handlerTree.insertPayload( new AttributeName( attNames[i] ),
                            updateH );
                }   
            }
            else
            {
                ProcessDeltaNotifications.notifyChange( MODIFIED, 
                    value, (IAttributeChangeHandler)nextUpDate, notifyActions );
                // The remaining statement in the loop is the closing brace, so this continue
                // changes nothing.
                continue;
            }
        }
        
        // process deleted attributes
        attNames = delta.getDeletedAttributesNames();
        // Deleted attributes notify at most one handler each: the subtree's root handler or the
        // directly stored one. Nested handlers are discarded with the node.
        for (int i =0; i < attNames.length; i++)
        {
            Object nextUpDate = handlerTree.getSubtree( attNames[i] );
            if (nextUpDate == null)
            {
                continue;
            }
            
            if (nextUpDate instanceof AttributeAssociationTree)
            { 
                ProcessDeltaNotifications.notifyChange( 
                  DELETED, null, 
                      (IAttributeChangeHandler)((AttributeAssociationTree)nextUpDate).getPayload(ROOT_NAME),
                      notifyActions );
            }
            else
            {
                ProcessDeltaNotifications.notifyChange( 
                        DELETED, null, (IAttributeChangeHandler)nextUpDate,
                        notifyActions ); 
            }
            // Removed whether or not a handler was notified, so stale registrations do not survive
            // the deletion.
            handlerTree.removeNode( new AttributeName( attNames[i] ) );
        }
    }
    
    /**
     * List counterpart of the set version. Items are keyed by Integer position rather than by
     * name.
     */
    public static void processDelta( IDeltaAttributeList delta, 
            AttributeAssociationTree dataTree, 
            ArrayList notifyActions 
            )
    {
        // check to see if the root reference holds an update handler.  if it does
        // then queue a notification
        ProcessDeltaNotifications.notifyChange( MODIFIED, delta, 
                  (IAttributeChangeHandler)dataTree.getPayload(ROOT_NAME), notifyActions );
        
        // process deleted items
        int[] deletedItems = delta.getDeletedItemNumbers();
        // Each deleted position notifies its own handler, but the tree nodes are not removed one
        // by one here.
        for (int i = 0; i < deletedItems.length; i++)
        {
            // check there is an update handler registered here
            Object nextUpDate = dataTree.getSubtree( 
                                          new Integer( deletedItems[i]) );
            
            if (nextUpDate == null)
            {
                 continue;
            }
            
            if (nextUpDate instanceof AttributeAssociationTree)
            {
                ProcessDeltaNotifications.notifyChange( 
                        DELETED, null, 
                        (IAttributeChangeHandler)((AttributeAssociationTree)nextUpDate).getPayload(ROOT_NAME),
                        notifyActions );
            }
            else
            {
                ProcessDeltaNotifications.notifyChange( 
                    DELETED, null, (IAttributeChangeHandler)nextUpDate,
                    notifyActions );
 
            }   
        }
        // Any deletion shifts positions, so all per-item registrations below the list root are
        // dropped rather than remapped. The ROOT_NAME removal follows the same tree convention as
        // the IAttributeSet overload, which clears nodes "since all elements will be replaced".
        if (deletedItems.length > 0)
        {
            // remove any custom handlers at the root level of the list
            dataTree.removeNode( ROOT_NAME );
        }
        
        // process modified items
        HashMap modItems = delta.getModifiedItems();
        // HashMap iteration order is unspecified, so the relative order of notifications for
        // modified items is not stable.
        for (Iterator iter = modItems.keySet().iterator(); iter.hasNext();)
        {
            Integer loc = (Integer)iter.next();
            Object value = modItems.get( loc );
            
            // get any update handler registered for this value
            Object nextUpDate = dataTree.getSubtree( loc );
            
            // The lookup runs against the tree as pruned above, so after any deletion it finds
            // nothing here.
            if (nextUpDate == null)
            {
                 continue;
            }
            
            if (nextUpDate instanceof AttributeAssociationTree)
            {                                
                //  notify only if the attribute was deleted or is a simple attribute type
                if (value instanceof IDeltaAttributeSet)
                {
                     ProcessDeltaNotifications.processDelta( 
                         (IDeltaAttributeSet)value, 
                         (AttributeAssociationTree)nextUpDate,
                         notifyActions);
                }
                else if (value instanceof IDeltaAttributeList)
                {
                    ProcessDeltaNotifications.processDelta( 
                         (IDeltaAttributeList)value, 
                         (AttributeAssociationTree)nextUpDate,
                         notifyActions);
                }
                else
                {
                    // get the handler the may be stored in this subtree at the root
                    IAttributeChangeHandler updateH = 
                      (IAttributeChangeHandler)((AttributeAssociationTree)nextUpDate).getPayload(ROOT_NAME);
                    
                    ProcessDeltaNotifications.notifyChange( MODIFIED, 
                                 value, updateH, notifyActions );
                    
                    // need to move the update handle to the top lelve and remove the rest of the tree
                    dataTree.removeNode( new AttributeName( loc.intValue() ) );
                    dataTree.insertPayload( new AttributeName( loc.intValue() ),
                            updateH );
                } 
            }
            else
            {
                ProcessDeltaNotifications.notifyChange( MODIFIED, 
                    value, (IAttributeChangeHandler)nextUpDate, notifyActions );
                continue;
            }   
 
        }
    }
    
    /**
     * A null handler means nothing is registered; no action is queued, so callers may pass a
     * lookup result unchecked.
     */
    public static void notifyChange( int type, Object newVal, 
        IAttributeChangeHandler handler, ArrayList notifyActions)
    {
        if (handler == null)
        {
            return;
        }
        
        // Only queued here. Handlers run later in doNotifications, after all tree changes for the
        // delta are complete.
        notifyActions.add( new NotifyAction( type, newVal, handler) );
    }
    
    /**
     * A full attribute set replaces the whole structure. Only the root handler is notified, and
     * the tree nodes beneath it are dropped.
     */
    public static void processDelta( IAttributeSet attSet, 
                                AttributeAssociationTree handlerTree, 
                                ArrayList notifyActions)
    {
        // notify of the new set and remove any handlers that are no longer active
        ProcessDeltaNotifications.notifyChange( MODIFIED, attSet, 
            (IAttributeChangeHandler)handlerTree.getPayload(ROOT_NAME),
            notifyActions );
        
        // remove any database nodes in the change tree that have no payload
        // since all elements will be replaced
        handlerTree.removeNode( ROOT_NAME );
    }
    
    /**
     * Runs the actions in the order they were queued. The first handler exception stops the loop,
     * and later actions are not run.
     */
    public static void doNotifications (ArrayList notifyActions)
    {
        for (int i = 0; i < notifyActions.size(); i++)
        {
            ((NotifyAction)notifyActions.get(i)).notifyChange();
        }
    }
    
    
    private static class NotifyAction
    {
        private int m_type;
        private Object m_value;
        private IAttributeChangeHandler m_handler;
    
        NotifyAction( int type, Object value, IAttributeChangeHandler handler)
        {
            m_type = type;
            m_value = value;
            m_handler = handler;
        }
    
        /**
         * The context class loader is switched to the handler's loader and restored in finally,
         * even if the handler throws.
         */
        void notifyChange ()
        {
            // exceptions thrown by the handler are not caught;
            // the handler runs with its own class loader as context class loader
            final IAttributeChangeHandler handler = m_handler;
            final int type = m_type;
            final Object value = m_value;
            Thread currThread = Thread.currentThread();
            ClassLoader clsLoader = currThread.getContextClassLoader();
            currThread.setContextClassLoader( handler.getClass().getClassLoader() );
            try
            {
                if (type == DELETED)
                {
                    handler.itemDeleted();
                }
                else
                {
                    handler.itemModified( value );
                }
            }
            finally
            {
                currThread.setContextClassLoader( clsLoader );
            }
        }
    }
}
