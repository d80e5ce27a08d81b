/*
 * Maintains, for one authentication domain, a map from each user name to the names of the groups
 * it belongs to. It also keeps lookups from configuration IDs to user and group names, and a table
 * of external groups that imply internal groups. The constructor reads the domain descriptor, then
 * the user and group configuration folders, plus their external counterparts when the domain is
 * external; folder reads that time out are retried until the container is closing. After that,
 * handleElementChange keeps every map current from add, delta, delete and replace notifications,
 * routed by the folder prefix of the changed element's ID. getGroups answers membership queries by
 * expanding a user's direct groups through the external-to-internal table, and cleanup releases
 * the folders and empties the maps.
 */
package com.bradetec.mf.framework.security;

import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The inherited HashMap entries are keyed by user name and hold an ArrayList of that user's direct
 * group names. Entries are created by user elements and also by group member lists, so a name
 * listed as a group member gets an entry even without its own user element.
 */
public class AuthenticationPrincipalMap extends HashMap {

    // mappings
    private HashMap m_usersByConfigIDMap = new HashMap(); 
    /**
     * Maps a group config ID to its GROUP_NAME; getPrincipalType also searches these values to
     * recognise a group.
     */
    private HashMap m_groupsByConfigIDMap = new HashMap();
    /**
     * Maps an external group name to the HashSet of internal group names it implies. For example,
     * a GROUP_MAP entry admins = "ext1,ext2" stores ext1 -> {admins} and ext2 -> {admins}.
     */
    private HashMap m_externalGroupsToInternalGroups = new HashMap();

    private IComponentContext m_context;
    /**
     * The descriptor path is matched exactly in handleElementChange; the four folder paths below
     * are matched there as prefixes and are the folders that cleanup releases.
     */
    private String m_descriptorPath;
    private String m_usersDir;
    private String m_externalUsersDir;
    private String m_groupsDir;
    private String m_externalGroupsDir;
    /**
     * When false, the external user and group folders are neither read at construction nor
     * released in cleanup, but their paths are still computed and still route change
     * notifications.
     */
    private boolean m_externalDomain = false;
    /**
     * Fixed at class load: any value for this system property turns on the System.out tracing used
     * throughout.
     */
    private static final boolean DEBUG = System.getProperty("com.bradetec.debugFGS") != null;

    /**
     * Builds the full state eagerly. A failure from reading the descriptor, or any folder failure
     * that getElements does not retry, propagates and aborts construction.
     */
    protected AuthenticationPrincipalMap(IComponentContext context, String authenticationDomainDirectory, boolean external) {
        m_context = context;
        m_externalDomain = external;

        m_descriptorPath = authenticationDomainDirectory + '/' + "_MFDomainDescriptor";

        // group map
        updateGroupMap();

        // internal users
        m_usersDir = authenticationDomainDirectory + '/' + "_MFUsers";
        // Users are read before groups, but the resulting memberships do not depend on this order:
        // addUser keeps any list already present, and addGroup creates entries for members it does
        // not know yet.
        IElement[] userElements = getElements(m_usersDir);
        for (int i = 0; i < userElements.length; i++) {
            addUser(userElements[i]);
        }

        // external users
        m_externalUsersDir = authenticationDomainDirectory + "/external/" +
                                            "_MFUsers";
        // External elements go through the same addUser and addGroup as internal ones, so both
        // share one namespace; a user name found in both folders keeps a single entry.
        if (m_externalDomain) {
            IElement[] externalUserElements = getElements(m_externalUsersDir);
            for (int i = 0; i < externalUserElements.length; i++) {
                addUser(externalUserElements[i]);
            }
        }
        
        // internal groups
        m_groupsDir = authenticationDomainDirectory + '/' + "_MFGroups";
        IElement[] groupElements = getElements(m_groupsDir);
        for (int i = 0; i < groupElements.length; i++) {
            addGroup(groupElements[i]);
        }
        
        // external groups
        m_externalGroupsDir = authenticationDomainDirectory + "/external/" +
                                                 "_MFGroups";
        if (m_externalDomain) {
            IElement[] externalGroupElements = getElements(m_externalGroupsDir);
            for (int i = 0; i < externalGroupElements.length; i++) {
                addGroup(externalGroupElements[i]);
            }
        }
    }

    /**
     * Blocks until the folder is read. A linked InvokeTimeoutException causes another attempt; any
     * other linked cause, a failure with no linked cause, or a timeout while the container is
     * closing is rethrown.
     */
    private IElement[] getElements(String dir) {
        boolean loggedFailure = false;
        while (true) {
            try {
                IElement[] elements = m_context.getConfigurations(dir, true);
                // loggedFailure makes the retry warning appear once per call, and the recovery
                // message only after an earlier timeout.
                if (loggedFailure) {
                    m_context.logMessage("...security principal information retrieved", 3);
                }
                return elements;
            } catch (MFRuntimeException e) {
                Throwable linkedException = e.getLinkedException();
                if (linkedException != null) {
                    // InvokeTimeoutCommsException is tested before InvokeTimeoutException, so it
                    // is rethrown at once rather than retried.
                    if (linkedException instanceof InvokeTimeoutCommsException) {
                        throw e;
                    }
                    if (linkedException instanceof InvokeTimeoutException) {
                        // wait until we are shutting down to stop trying to retrieve security principal information
                        if (((IFrameworkComponentContext)m_context).getContainer().isClosing()) {
                            throw e;
                        }
                        if (!loggedFailure) { 
                            m_context.logMessage("Timeout while retrieving security principal information, retrying...", 2);
                            loggedFailure = true;
                        }
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }


    /**
     * Routes one configuration change by the changed element's ID. User folders handle add (0),
     * delete (2) and replace (3); group folders also apply delta updates (1). The descriptor
     * triggers a full rebuild of the group mapping, and IDs outside these paths are ignored.
     * Synchronized with getGroups, so a membership query never runs in the middle of an update.
     */
    public synchronized void handleElementChange(IElementChange elementChange) {
        IBasicElement element = elementChange.getElement();
        String configID = element.getIdentity().getName();
        
        // check to see if it is a principal change from a folder that we're interested in
        // no changes to permission folders are interesting for this map.
        if (configID.startsWith(m_usersDir) || configID.startsWith(m_externalUsersDir)) {
            switch (elementChange.getChangeType()) {
                case 0: {
                    addUser((IElement)element);
                    break;
                }
                case 2: {
                    removeUser(configID);
                    break;
                }
                case 3: {
                    /*
                     * The element is being replaced so retrieve
                     * the user then remove it from the map
                     * and then get the user again which will
                     * be the replacing element and then add it
                     * back to the map
                     */
                    String user = (String)m_usersByConfigIDMap.get(configID);
                    // Memberships come from group elements rather than the user element, so
                    // without this capture a replaced user would come back with an empty group
                    // list.
                    ArrayList groupList = (ArrayList)super.get(user);
                    // This call removes the old user's entry and config ID mapping; the captured
                    // memberships are merged into the replacement below.
                    removeUser(configID);
                    // The notification's own element is not used; the replacement is fetched again
                    // under the same config ID.
                    IElement replacementElement = m_context.getConfiguration(configID, true);
                    addUserForElementReplacedAction(replacementElement, groupList);
                    break;
                }
            }
        }
        else if (configID.startsWith(m_groupsDir) || configID.startsWith(m_externalGroupsDir)) {
            switch (elementChange.getChangeType()) {
                case 0: {
                    addGroup((IElement)element);
                    break;
                }
                case 1: {
                    // Only group changes are applied as deltas; a type 1 change under a user
                    // folder matches no case above and is ignored.
                    updateGroup((IDeltaElement)element);
                    break;
                }
                case 2: {
                    removeGroup(configID);
                    break;
                }
                case 3: {
                    /*
                     * The element is being replaced so remove
                     * the group from the map and then get
                     * the replacing element and add it back
                     * to the map.
                     */
                    removeGroup(configID);
                    IElement replacementElement = m_context.getConfiguration(configID, true);
                    // Memberships are rebuilt from the replacement's GROUP_MEMBERS after
                    // removeGroup has stripped the old name from every user.
                    addGroup(replacementElement);
                    break;
                }
            }
        }
        else if (configID.equals(m_descriptorPath)) {
            // delta not supported
            updateGroupMap();
        }
    }


    /**
     * Returns the user's direct groups plus every internal group mapped from any of them,
     * deduplicated and in HashSet order. For example, direct groups [ext1, staff] with ext1 ->
     * {admins} give {ext1, staff, admins}. The expansion is one level deep: a mapped internal
     * group is not looked up again. An unknown user yields the shared empty array.
     */
    public synchronized String[] getGroups(String user) {
        List groupList = (List)super.get(user);
        if (groupList == null) {
            if (DEBUG) {
                System.out.println("get groups: user " + user + " not found (or associated group info' missing)!") ;
            }
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }

        Set groupSetIncludingMappings = new HashSet(groupList);
        Iterator groups = groupList.iterator();
        while (groups.hasNext()) {
            String group = (String)groups.next();
            HashSet mappedGroups = (HashSet)m_externalGroupsToInternalGroups.get(group);
            if (mappedGroups != null) {
                Iterator internalGroups =  mappedGroups.iterator();
                while (internalGroups.hasNext()) {
                    groupSetIncludingMappings.add(internalGroups.next());
                }
            }
        }
        // Passing the zero-length array lets toArray allocate a String[] of the right size.
        return (String[])groupSetIncludingMappings.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }

    /**
     * Users are tested first, so a name that is both a user key and a group name reports 1. The
     * user test covers any name with an entry, including members added only through a group's
     * GROUP_MEMBERS.
     */
    public short getPrincipalType(String principal) {
        if (super.containsKey(principal)) {
            return 1;
        }
        else if (m_groupsByConfigIDMap.containsValue(principal)) {
            return 2;
        }
        else {
            return 0;
        }
    }

    /**
     * Registers the config ID and makes sure an entry exists, keeping any list addGroup already
     * built; this method adds no memberships itself.
     */
    private void addUser(IElement userElement) {
        IAttributeSet userAttributes = userElement.getAttributes();
        String user = (String)userAttributes.getAttribute("USER_NAME");
        m_usersByConfigIDMap.put(userElement.getIdentity().getName(), user);
        ArrayList groupList = (ArrayList)super.get(user);
        if (groupList == null) {
            groupList = new ArrayList();
            super.put(user, groupList);
        }
        if (DEBUG) {
            System.out.println("add user (1): " + user);
        }
    }

     /**
      * Called only for replace notifications. Merges the memberships captured before removal into
      * whatever list the new user name already has. If the name is unchanged, the old entry is
      * already gone, so the result is just the captured list. If the name changed, for example
      * from a to b, b keeps its own groups and gains a's.
      */
     private void addUserForElementReplacedAction(IElement userElement, ArrayList groupListReplaceElement) {
        IAttributeSet userAttributes = userElement.getAttributes();
        String user = (String)userAttributes.getAttribute("USER_NAME");
        m_usersByConfigIDMap.put(userElement.getIdentity().getName(), user);
        ArrayList groupList = (ArrayList)super.get(user);
        if (groupList == null) {
            groupList = new ArrayList();
        }
        if (groupListReplaceElement == null) {
            groupListReplaceElement = new ArrayList();
        }
        groupList.addAll(groupListReplaceElement);
        // The round trip through a HashSet removes duplicates but loses the list's order.
        Set tempSet = new HashSet(groupList);
        groupList.clear();
        groupList.addAll(tempSet);
        // The put is needed because a newly created list is not yet in the map.
        super.put(user, groupList);
        if (DEBUG) {
            System.out.println("add user (1): " + user);
        }
    }


    /**
     * Records the group name, then appends it to each member's list without duplicates, creating
     * entries for members that have no user element. Member names are the keys of the
     * GROUP_MEMBERS attribute set; its values are ignored.
     */
    private void addGroup(IElement groupElement) {
        IAttributeSet groupAttributes = groupElement.getAttributes();
        String group = (String)groupAttributes.getAttribute("GROUP_NAME");
        m_groupsByConfigIDMap.put(groupElement.getIdentity().getName(), group);
        if (DEBUG) {
            System.out.println("add group: " + group + " [" + groupElement.getIdentity().getName() + "]");
        }
        
        IAttributeSet groupMembers = (IAttributeSet)groupAttributes.getAttribute("GROUP_MEMBERS");
        // A group without GROUP_MEMBERS is still registered by name, so getPrincipalType
        // recognises it.
        if (groupMembers == null) {
            return;
        }
        
        Iterator usersIterator = groupMembers.getAttributes().keySet().iterator();
        while (usersIterator.hasNext()) {
            String user = (String)usersIterator.next();
            ArrayList groupList = (ArrayList)super.get(user);
            if (groupList == null) {
                groupList = new ArrayList();
                super.put(user, groupList);
            }
            if (DEBUG) {
                System.out.println("add group: " + group + ", user: " + user);
            }
            if (!groupList.contains(group)) {
                groupList.add(group);
            }    
        }
    }


    /**
     * Deletes the user's whole entry, so its memberships are lost even if group elements still
     * list it, until a later group change adds it again.
     */
    private void removeUser(String configID) {
        String user = (String)m_usersByConfigIDMap.remove(configID);
        if (DEBUG) {
            System.out.println("remove user: " + user);
        }
        super.remove(user);
    }


    /**
     * Strips the group name from every user's list but leaves the entries in place, even ones that
     * become empty. Lists hold names, not IDs, so memberships of another group ID with the same
     * name are removed too.
     */
    private void removeGroup(String configID) {
        String group = (String)m_groupsByConfigIDMap.remove(configID);
        if (DEBUG) {
            System.out.println("remove group: " + group + " [" + configID + "]");
        }
        
        Iterator usersIterator = super.entrySet().iterator();
        while (usersIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)usersIterator.next();
            ArrayList groupList = (ArrayList)entry.getValue();
            if (DEBUG) {
                System.out.println("remove group: " + group + ", user: " + entry.getKey());
            }
            if (groupList.contains(group)) {
                groupList.remove(group);
            }
        }
    }


    /**
     * Applies only GROUP_MEMBERS changes: as a nested delta when the attribute was modified, or as
     * a full set when it was newly added. Changes to other attributes leave the maps as they are.
     */
    private void updateGroup(IDeltaElement deltaElement) {
        String group = (String)m_groupsByConfigIDMap.get(deltaElement.getIdentity().getName());
        IDeltaAttributeSet deltaAttributes = (IDeltaAttributeSet)deltaElement.getDeltaAttributes();

        String[] modifiedAttributeNames = deltaAttributes.getModifiedAttributesNames();
        for (int i = 0; i < modifiedAttributeNames.length; i++) {
            if (modifiedAttributeNames[i].equals("GROUP_MEMBERS")) {
                try {
                    IDeltaAttributeSet membersDelta = (IDeltaAttributeSet)deltaAttributes.getNewValue("GROUP_MEMBERS");
                    String[] users = null;
                        
                    // Member names are the keys of the nested delta set; each deleted member loses
                    // this group from its list.
                    users = membersDelta.getDeletedAttributesNames();
                    for (int j = 0; j < users.length; j++) {
                        ArrayList groupList = (ArrayList)super.get(users[j]);
                        if (groupList != null) { // user may have been removed
                            if (groupList.contains(group)) {
                                groupList.remove(group);
                            }
                        }
                        if (DEBUG) {
                            System.out.println("removed user: " + users[j] + " from group: " + group + " [" + deltaElement.getIdentity().getName() + "]");
                        }
                    }
                        
                    // A modified member changed only its value, and values do not affect
                    // membership, so nothing is updated.
                    users = membersDelta.getModifiedAttributesNames();
                    for (int j = 0; j < users.length; j++) {
                        if (DEBUG) {
                            System.out.println("modified user: " + users[j] + " in group: " + group + " [" + deltaElement.getIdentity().getName() + "]");
                        }
                    }

                    // New members gain the group, and entries are created for names not yet known,
                    // as addGroup does.
                    users = membersDelta.getNewAttributesNames();
                    for (int j = 0; j < users.length; j++) {
                        ArrayList groupList = (ArrayList)super.get(users[j]);
                        if (groupList == null) {
                            groupList = new ArrayList();
                            super.put(users[j], groupList);
                        }
                        if (!groupList.contains(group)) {
                            groupList.add(group);
                        }
                        if (DEBUG) {
                            System.out.println("new user: " + users[j] + " in group: " + group + " [" + deltaElement.getIdentity().getName() + "]");
                        }
                    }
                }
                catch (NotModifiedAttException e) {
                    // The exception is only printed; the return below still runs, so any part of
                    // the delta not yet applied stays unapplied.
                    e.printStackTrace();
                }
                // Returning here means the new-attribute scan below never runs when GROUP_MEMBERS
                // was modified.
                return;
            }
        }

        // Reached only when GROUP_MEMBERS was not modified; if it was newly added, all of its keys
        // become members. A deleted GROUP_MEMBERS matches neither scan, so existing memberships
        // stay.
        String[] newAttributeNames = deltaAttributes.getNewAttributesNames();
        for (int i = 0; i < newAttributeNames.length; i++) {
            if (newAttributeNames[i].equals("GROUP_MEMBERS")) {
                try {
                    IAttributeSet addedMembers = (IAttributeSet)deltaAttributes.getNewValue("GROUP_MEMBERS");
                    Iterator newUsers = addedMembers.getAttributes().keySet().iterator();
                    while (newUsers.hasNext()) {
                        String user = (String)newUsers.next();
                        ArrayList groupList = (ArrayList)super.get(user);
                        if (groupList == null) {
                            groupList = new ArrayList();
                            super.put(user, groupList);
                        }
                        if (!groupList.contains(group)) {
                            groupList.add(group);
                        }
                        if (DEBUG) {
                            System.out.println("new user: " + user + " in group: " + group + " [" + deltaElement.getIdentity().getName() + "]");
                        }
                    }
                }
                catch (NotModifiedAttException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }


    /**
     * Rereads the whole GROUP_MAP. Each entry's key is an internal group and its value a
     * comma-separated list of external groups.
     */
    private void updateGroupMap() {
        // Clearing first makes mappings removed from the descriptor disappear.
        m_externalGroupsToInternalGroups.clear();   // rebuild group map
        // Unlike the folder reads, this lookup has no timeout retry.
        IElement authenticationDomainDescriptor = m_context.getConfiguration(m_descriptorPath, true);
        IAttributeSet descriptorAttributes = authenticationDomainDescriptor.getAttributes();
        IAttributeSet groupMap = (IAttributeSet)descriptorAttributes.getAttribute("GROUP_MAP");
        if (groupMap != null) {
            Iterator groupMappings = groupMap.getAttributes().entrySet().iterator();
            while (groupMappings.hasNext()) {
                Map.Entry groupMapping = (Map.Entry)groupMappings.next();
                String internalGroup = (String)groupMapping.getKey();
                // StringTokenizer skips empty tokens but does not trim, so "ext1, ext2" maps "
                // ext2" with its leading space.
                StringTokenizer externalGroupList = new StringTokenizer((String)groupMapping.getValue(), ",");
                while (externalGroupList.hasMoreTokens()) {
                    String externalGroup = externalGroupList.nextToken();
                    HashSet internalGroups = (HashSet)m_externalGroupsToInternalGroups.get(externalGroup);
                    if (internalGroups == null) {
                        internalGroups = new HashSet();
                        m_externalGroupsToInternalGroups.put(externalGroup, internalGroups);
                    }
                    internalGroups.add(internalGroup);
                }
            }
        }
    }


    /**
     * Package-private teardown. Repeats the folder reads with the flag set to false for the same
     * folders read at construction, then empties the config ID maps and the user entries; the
     * external-to-internal group table is kept.
     */
    void cleanup() {
        // clear transient group storage
        m_context.getConfigurations(m_usersDir, false);
        if (m_externalDomain) {
            m_context.getConfigurations(m_externalUsersDir, false);
        }
        m_context.getConfigurations(m_groupsDir, false);
        if (m_externalDomain) {
            m_context.getConfigurations(m_externalGroupsDir, false);
        }
        m_usersByConfigIDMap.clear();
        m_groupsByConfigIDMap.clear();
        super.clear();
    }

}
