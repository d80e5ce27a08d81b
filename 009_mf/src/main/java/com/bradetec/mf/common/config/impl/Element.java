package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Element extends ElementNode implements IDirElement,
        ICanReplaceRef {

    private static final long serialVersionUID = 0L;

    private static final int SERIALIZATION_VERSION = 3;

    private static final int USER_SERIALIZATION_VERSION = 100;

    private static final int EXTERNAL_USER_SERIALIZATION_VERSION = 101;

    final static String USER_NAME_ATTRIBUTE = "USER_NAME";

    final static String USER_PASSWORD_ATTRIBUTE = "PASSWORD";

    // Name of the element's top-level attribute set.
    final static String ELEMENT_ATTRIBUTES = "|";

    // Attribute set holding the system attributes of this element.
    final static String SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";
    
    final static String RELEASE_VERSION = "RELEASE_VERSION";

    // if AttributeSet is on a subclassed element then this
    // is the name of the super element.
    final static String SUBCLASS_FROM_THIS_SUPER = "SUBCLASS_FROM_THIS_SUPER";

    // if AttributeSet is on a super element then this
    // is the name of the super element.
    final static String SUPER_REFERENCE = "SUPER_REFERENCE";

    // Indicates that this element is marked as a super.
    final static String IS_SUPER_ELEMENT = "IS_SUPER_ELEMENT";

    // Indicates that this element was a template
    final static String IS_TEMPLATE = "IS_TEMPLATE";

    // This is for both super and subclasses.
    final static String SUBCLASSING_DELTA = "SUBCLASSING_DELTA";

    // Indicates that this element is marked as subclassed.
    final static String IS_SUBCLASSED_ELEMENT = "IS_SUBCLASSED_ELEMENT";

    // If AttributeSet is on a super element then this
    // is the set of subclassed elements
    final static String SUBCLASSED_ELEMENTS = "SUBCLASSED_ELEMENTS";

    /**
     * Returns the interned String of the passed name. This is done to reduce
     * the amount of memory we use for interned directory names.
     */
    private static String getDirectoryName(String dir) {
        // The shared map is guarded by its own lock because every element in the process shares
        // it.
        synchronized (m_directories) {
            String rVal = (String) m_directories.get(dir);
            // The first string seen for a directory becomes the canonical instance, and later
            // equal strings return that same instance.
            if (rVal == null) {
                rVal = dir;
                m_directories.put(dir, dir);
            }
            return rVal;
        }
    }

    /**
     * We keep track of the directories found on elements so we can intern them.
     */
    private static HashMap m_directories = new HashMap();

    // Element type of users.
    private static final String MF_USER = "MF_AUTHENTICATION_USER";
    // Element type of external users.
    private static final String MF_EXTERNAL_USER = "MF_AUTHENTICATION_USER";
    
    private ElementIdentity m_identity;

    private AttributeSet m_attributes;

    private boolean m_deleted;

    private transient IElementCache m_cache;

    private transient boolean doneUpdateCalled;

    private transient boolean m_dontWriteAttributes;

    private transient IDeltaElement m_subclassingDelta;
    
    public void dontWriteAttributes(boolean dontWrite) {
        m_dontWriteAttributes = dontWrite;
    }

    public void setDeleted() {
        m_deleted = true;
        // A deleted element should be read_only and !new.
        m_readOnly = true;
    }

    public void setNewIdentity(ElementIdentity identity) {
        m_identity = identity;
    }

    /**
     * Get the next version of the element. In this implementation, there is no
     * guarantee that the identity assigned here will succeed in deployment
     * because there may be conflicts with other modifications created by
     * others. To be successful in deployment, the code needs to use a
     * DeploymentController.
     * 
     * @return the element ready to be modified for the next version. If one has
     *         created a next version but not altered it in any way, this should
     *         return 'this' and not create a new version.
     */
    public IDirElement getNextVersion(INextVersionToken token) {
    	// Internal tokens skip the token lookup below; every other token is cast to
    	// NextVersionToken, so a token of any other type fails with a ClassCastException.
    	boolean internal = token instanceof InternalDSToken;
        if (m_deleted) {
            throw new IllegalStateException(
                    "getNextVersion cannot be called on deleted elements.");
        }
        if (token == null) {
            throw new IllegalStateException(
                    "A null token was passed to getNextVersion().");
        }

        ElementIdentity newID = null;
        if(!internal) {
	        newID = ((NextVersionToken) token).getID(m_identity.getName());
	        if (newID == null) {
	            throw new IllegalStateException("No next version token for "
	                    + m_identity);
	        }
        }

        // Internal path: the clone keeps this element's identity with the version bumped by one,
        // for example version 4 becomes 5. It only works on elements that have already been
        // deployed.
        if (internal) {
            // The InternalDS does not use tokens. It is just used locally, and
            // is never transmitted.
            if (m_identity.getCreationTimestamp() == 0) {
                throw new IllegalStateException(
                        "The InternalDSToken cannot be used on new elements.");
            } else {
            	long currentVersion = m_identity.getVersion();
                // The clone is deep and writable; this element stays read-only and unchanged.
                Element rVal = (Element) createWritableClone();
                // We can't call setNewIdentity because it makes the element
                // new.
                ((ElementIdentity) rVal.getIdentity()).setVersion(currentVersion+1);
                return rVal;
            }
        }
        // A creation timestamp of 0 marks an element that has never been deployed. Its token must
        // carry version 1.
        if (m_identity.getCreationTimestamp() == 0) {
            // This element is not in a deployed state. Make sure that the ID
            // version is 1.
            if (newID.getVersion() != 1) {
                throw new IllegalStateException("Invalid token used by "
                        + "getNextVersion on " + m_identity + " token id: "
                        + newID);
            }
        } else {
            // This element has been deployed
            if (m_identity.getVersion() < newID.getVersion()) {
                throw new IllegalStateException("Invalid token used by "
                        + "getNextVersion on " + m_identity + " token id: "
                        + newID);
            }
            // A token whose version differs from the element's means a next version was already
            // handed out, so the same object is returned rather than a second clone.
            if (!m_identity.equalVersion(newID)) {
                // the element is already modified.
                return this;
            }

        }
        // Only a read-only element can start a new version. A writable one holds unfinished
        // changes that the clone would pick up.
        if (!m_readOnly) {
            // This element has been modified
            throw new IllegalStateException("getNextVersion should be called"
                    + " on read-only elements.");
        }

        Element rVal = (Element) createWritableClone();
        // The token's identity is cloned so the token's own object is never altered, and the
        // version is set to this element's version plus one.
        newID = newID.createClone();
        newID.setVersion(m_identity.getVersion() + 1);
        // setNewIdentity only swaps the identity reference; the clone keeps the attributes and
        // flags from deepClone.
        rVal.setNewIdentity(newID);
        return rVal;
    }
    
    /**
     * Constructor
     * 
     * @param name
     *            The unique name of the element.
     * @param type
     *            The type associated with this element.
     * @param release
     *            The verion associated with this element.
     * @param superName the name of the template to subclass from
     */
    public Element(String name, String type, String release, String superName) {
        this(name,type,release);
        if(superName != null) {
        	addSuperToSubclassFrom(superName);
        }
    }
    
    /**
     * Constructor
     * 
     * @param name
     *            The unique name of the element.
     * @param type
     *            The type associated with this element.
     * @param release
     *            The verion associated with this element.
     * @param template if true, this is a template
     */
    public Element(String name, String type, String release, boolean template) {
        this(name,type,release);
        if(template) {
        	setTemplate();
        }
    }
    
    /**
     * Constructor
     * 
     * @param name
     *            The unique name of the element.
     * @param type
     *            The type associated with this element.
     * @param release
     *            The verion associated with this element.
     */
    public Element(String name, String type, String release) {
        // The element is the root node: an empty node name and no parent.
        super("", null);
        m_identity = new ElementIdentity(name, type, release);
        // Every new element starts with an empty top-level attribute set named ELEMENT_ATTRIBUTES.
        m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
        m_deleted = false;
        doneUpdateCalled = false;
        m_dontWriteAttributes = false;
        m_cache = null;
    }

    /**
     * Constructor
     * 
     * @param identity
     *            The identity to give this element. It will be marked
     *            read-only and has no attributes.
     * @param deleted
     *            whether this element is deleted.
     */
    private Element(ElementIdentity identity, boolean deleted) {
        // This constructor builds a header only. m_attributes stays null and no cache is set, so
        // getAttributes() returns null for such an element.
        super("", null);
        m_identity = identity;
        m_deleted = deleted;
        m_attributes = null;
        m_readOnly = true;
    }

    /**
     * Set the name of this element.
     * 
     * @param name
     *            the name to give this element.
     */
    public void setName(String name) throws ReadOnlyException {
        if (m_readOnly)
            throw new ReadOnlyException();

        if (!m_isNew)
            throw new IllegalStateException(
                    "Only new elements can be renamed.");

        m_identity.setName(name);
    }

    /**
     * Create a DeltaElement that that will modify this Element to the state of
     * the passed element.
     * 
     * @param modified
     *            the modified Element.
     */
    public DeltaElement createDelta(Element modified) {
        // Deleted elements carry no attributes to compare, so a delta is refused for them.
        if (isDeleted() || modified.isDeleted())
            throw new Error();
        Object temp = Util.createDelta(this.getAttributes(), null, modified
                .getAttributes(), null);
        // When nothing differs, an empty DeltaAttributeSet stands in, so the DeltaElement never
        // holds null.
        if (temp == null)
            temp = new DeltaAttributeSet(null, new HashMap(), new HashMap());
        return new DeltaElement(m_identity, temp);
    }

    /**
     * Creates an Element using the passed Identity. This element will have no
     * attributes. Its' dirty flag is not set.
     */
    public Element(IElementIdentity newIdentity) {
        super("", null);
        // The identity is cloned, so later version changes on this element do not reach the
        // caller's identity.
        m_identity = ((ElementIdentity) newIdentity).createClone();
        m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
        m_deleted = false;
        doneUpdateCalled = false;
        m_dontWriteAttributes = false;
        m_cache = null;
    }
    
    /**
     * Estimate the serialized size of this Element.
     * @return an estimate in bytes.
     */
    public int estimateSize() {
    	int rVal = 0;
    	AttributeSet a = (AttributeSet) getAttributes();
    	if (a != null) {
    		rVal += a.estimateSize();
    	}
    	rVal += m_identity.estimateSize();
    	return rVal;
    }

    /**
     * Create a deleted element.
     */
    public static IDirElement createDeletedElement(IElementIdentity identity) {
        // The identity must be an ElementIdentity, because the constructor casts it. The element
        // keeps an empty attribute set but is flagged deleted and read-only.
        Element rVal = new Element(identity);
        rVal.m_deleted = true;
        rVal.m_readOnly = true;
        rVal.doneUpdateCalled = false;
        return rVal;
    }

    /**
     * Set a cache for this element. The passed cache must be the cache that
     * created this element.
     */
    public void setCache(IElementCache cache) {
        // Caching is allowed only on read-only elements, since cached attributes are detached from
        // this object and later edits would not reach the cache.
        if (!m_readOnly)
            throw new Error("Only read-only elements can be cached.");
        m_cache = cache;
    }

    /**
     * Cache this element. If this element's attributes are already cached, this
     * will still cause this object to refer to the passed cache.
     */
    public void cacheMe(IElementCache cache) {
        if (!m_readOnly)
            throw new Error("Only read-only elements can be cached.");
        m_cache = cache;
        cacheAttributes();
    }

    /**
     * Cache the attributes if the cache is not null.
     */
    private void cacheAttributes() {
        // Without a cache the attributes stay in memory. Once stored, the in-memory copy is
        // dropped, and getAttributes() fetches it from the cache on demand.
        if (m_cache == null)
            return;
        if (m_attributes == null)
            return;
        m_cache.storeAttributes(this);
        m_attributes = null;
    }

    /**
     * Custom serialization.
     * 
     * @param stream
     *            the stream being serialized
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // User elements get a compact format tagged 100 or 101. Envelopes and all other types get
        // the general format tagged 3. readObject dispatches on that leading int, so both methods
        // must agree on the tags and on the field order.
        String type = m_identity.getType();
        if (type != null) {
            boolean isUser = type.equals(MF_USER);
            boolean isExternalUser = type.equals(MF_EXTERNAL_USER);
            // Envelopes do note have to use the standard serialization.
            if (!(this instanceof EnvelopeElement) && (isUser || isExternalUser)) {
                // We know that this is a user (in the admin sense of being a
                // person who can log into the system.)
                writeUserObject( isUser ? USER_SERIALIZATION_VERSION : EXTERNAL_USER_SERIALIZATION_VERSION, stream );
                return;
            }
        }
        // If this not an instance of User, do the standard serialization.
        stream.writeInt(SERIALIZATION_VERSION);
        // General format, in order: version int, identity, attribute set (null when suppressed),
        // then the deleted flag.
        stream.writeObject(m_identity);
        if (!m_dontWriteAttributes) {
            // getAttributes() is used rather than the field so that attributes moved to a cache
            // are still written.
            stream.writeObject(getAttributes());
        } else {
            stream.writeObject(null);
        }
        stream.writeBoolean(m_deleted);
    }

    private void writeUserObject(int versionNum, ObjectOutputStream stream)
            throws IOException {
        // User format, in order: tag, parent directory, base name, version, creation timestamp,
        // release, read-only flag, deleted flag. After those come, when not deleted, a "no
        // attributes" flag, then the user name and the password. readUserObject reads the fields
        // in exactly this order.
        stream.writeInt(versionNum);
        // The directory name is stored interned as it will be the same as the
        // name of the parent node.
        EntityName entity = getEntity(m_identity.getName());
        // The name is split at its parent directory. The reader joins the parts again with '/'.
        stream.writeObject(getDirectoryName(entity.getParent()));
        stream.writeObject(entity.getBaseName());
        stream.writeLong(m_identity.getVersion());
        stream.writeLong(m_identity.getCreationTimestamp());
        stream.writeObject(m_identity.getReleaseVersion());
        stream.writeBoolean(m_readOnly);
        stream.writeBoolean(m_deleted);
        // A deleted user ends the stream after the deleted flag. The reader then builds an empty
        // attribute set.
        if (m_deleted)
            return;
        if (m_dontWriteAttributes) {
            stream.writeBoolean(true);
            return;
        }
        stream.writeBoolean(false);
        IAttributeSet as = getAttributes();
        // The second and third parameters are the user name and password.
        stream.writeObject(as.getAttribute(USER_NAME_ATTRIBUTE));
        stream.writeObject(as.getAttribute(USER_PASSWORD_ATTRIBUTE));
    }

    private void readUserObject(int versionNum, ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // The element type is not written to the stream; it is rebuilt from the tag, with 100
        // mapping to MF_USER and anything else to MF_EXTERNAL_USER.
        doneUpdateCalled = false;
        String dir = (String) stream.readObject();
        String name = (String) stream.readObject();
        name = dir + '/' + name;
        long version = stream.readLong();
        long timeStamp = stream.readLong();
        String type = USER_SERIALIZATION_VERSION == versionNum ? MF_USER : MF_EXTERNAL_USER;
        String release = (String) stream.readObject();
        m_identity = new ElementIdentity(name, type, release);
        m_identity.setVersion(version);
        m_identity.setCreationTimestamp(timeStamp);
        // m_name is reset to the root name, as in the constructors.
        m_name = "";
        m_readOnly = stream.readBoolean();
        m_deleted = stream.readBoolean();
        
        // A deleted user gets an empty attribute set carrying the stored read-only flag, never
        // null.
        if ( m_deleted ) {
            m_attributes = new AttributeSet( ELEMENT_ATTRIBUTES, this, null );
            m_attributes.setReadOnly( m_readOnly );
            return;
        }        
        
        boolean noAttributes = stream.readBoolean();
        if (noAttributes)
            m_attributes = null;
        else {
            String userName = (String) stream.readObject();
            // The password arrives as a byte array and is passed straight to the AttributeSet
            // constructor along with the user name.
            byte[] bytePassword = (byte[]) stream.readObject();
            m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this,
                    userName, bytePassword );
            m_attributes.setReadOnly( m_readOnly );
        }
    }

    /**
     * Custom Deserialization.
     * 
     * @param stream
     *            the stream being serialized
     */
    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        int version = stream.readInt();

        // Only tags 3, 100 and 101 are accepted. Any other value goes to
        // Util.throwSerialVersionMismatch.
        if (version != SERIALIZATION_VERSION
                && version != USER_SERIALIZATION_VERSION && version != EXTERNAL_USER_SERIALIZATION_VERSION) {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        if (version == USER_SERIALIZATION_VERSION || version == EXTERNAL_USER_SERIALIZATION_VERSION ) {
            readUserObject(version, stream);
            return;
        }
        m_identity = (ElementIdentity) stream.readObject();
        m_attributes = (AttributeSet) stream.readObject();
        m_deleted = stream.readBoolean();
        // Transient state is not restored by default deserialization, so doneUpdateCalled is reset
        // here. m_cache and m_subclassingDelta stay at their defaults.
        doneUpdateCalled = false;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public boolean isDeleted() {
        return m_deleted;
    }

    public boolean isDirty() {
        // An element stops counting as dirty once doneUpdate has run, even if its modified or new
        // flags remain set.
        return (m_isModified || m_isNew) && !doneUpdateCalled;
    }

    public IBasicElement doneUpdate() throws ReadOnlyException {
        return doneUpdate(false);
    }

    public IBasicElement doneUpdateForSubclassing() throws ReadOnlyException {
        // this method is not allowed if this is a subclassed element.
        String superName = getSuperElementName();
        if (superName != null)
            throw new Error(m_identity.getName() + " is already subclassed from "
                    + superName + ".");
        // When marking as a super element, don't add to the subclassed list.
        addSuperAttribute(m_identity.getName(), false);
        return doneUpdate(true);
    }

    /**
     * Deletes the whole system attribute set, which holds the template, super, subclass and
     * release data.
     */
    public void removeSystemAttributes() throws ReadOnlyException, ConfigException {
        getAttributes().deleteAttribute(SYSTEM_ATTRIBUTES);
    }
    
    
    public String getArchiveName() {
    	String rVal = null;
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
            rVal = (String) subAS.getAttribute("ARCHIVE_NAME");
        }
        return rVal;
    }
    
    public String getSuperElementName() {
        String rVal = null;
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
            rVal = (String) subAS.getAttribute(SUPER_REFERENCE);
        }
        return rVal;
    }

    public void removeSuperElementName() {
        // Unlike the getters, this reads the field directly, so it needs the attributes to be in
        // memory rather than only in the cache.
        IAttributeSet as = (IAttributeSet) m_attributes
                .getAttribute(SYSTEM_ATTRIBUTES);
        if (as == null)
            return;
        // Failures from the attribute set are rethrown as an unchecked Error.
        try {
            as.deleteAttribute(SUPER_REFERENCE);
        } catch (Exception exp) {
            throw new Error();
        }
    }

    public boolean isSuperElement() {
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
            Boolean isSub = (Boolean) subAS.getAttribute(IS_SUPER_ELEMENT);
            if(isSub == null) {
                return false;
            }
            return isSub.booleanValue();
        }
        return false;
    }

    public boolean isSubclassedElement() {
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
            Boolean isSub = (Boolean) subAS
                    .getAttribute(IS_SUBCLASSED_ELEMENT);
            // for when this does not exist at all.
            if (isSub == null) {
                return false;
            }
            return isSub.booleanValue();
        }
        return false;
    }

    /**
     * Returns null when there are no system attributes, no subclass list, or no entry for that
     * name.
     */
    public byte[] getSubclassedDelta(String nameSubclass) {
        IAttributeSet mainSystemSet = (IAttributeSet) getAttributes()
                .getAttribute(SYSTEM_ATTRIBUTES);
        if (mainSystemSet == null) {
            return null;
        }
        IAttributeSet subclassedAS = (IAttributeSet) mainSystemSet
                .getAttribute(SUBCLASSED_ELEMENTS);
        if (subclassedAS == null) {
            return null;
        }
        return (byte[]) subclassedAS.getAttribute(nameSubclass);
    }

    public void removeSubclassedDelta(String nameSubclass) {
        try {
            IAttributeSet mainSystemSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);
            if (mainSystemSet == null) {
                return;
            }
            IAttributeSet subclassedAS = (IAttributeSet) mainSystemSet
                    .getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedAS == null) {
                return;
            }
            // When the last subclass entry goes, the list and the super flag are both removed,
            // leaving the element a plain element again.
            subclassedAS.deleteAttribute(nameSubclass);
            // This is the last subclassed Element - clean up the rest.
            if(subclassedAS.getAttributes().size() == 0) {
                mainSystemSet.deleteAttribute(SUBCLASSED_ELEMENTS);
                mainSystemSet.deleteAttribute(IS_SUPER_ELEMENT);
            }
        } catch (Exception exp) {
            throw new Error();
        }
    }

    public String[] getSubclassedList() {
        IAttributeSet mainSystemSet = (IAttributeSet) getAttributes()
                .getAttribute(SYSTEM_ATTRIBUTES);
        if (mainSystemSet == null) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        IAttributeSet subclassedAS = (IAttributeSet) mainSystemSet
                .getAttribute(SUBCLASSED_ELEMENTS);
        if (subclassedAS == null) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        // Names come out in HashMap key order, which is unspecified.
        HashMap hm = subclassedAS.getAttributes();
        String[] rVal = new String[hm.size()];
        Iterator iter = hm.keySet().iterator();
        int count = 0;
        while (iter.hasNext()) {
            rVal[count++] = (String) iter.next();
        }
        return rVal;
    }

    /**
     * This builds a delta that adds subName to the super's subclass list. A fresh element is given
     * the super's identity and the same system-set shape, then closed with doneUpdate. Its
     * writable clone receives the new entry, and the second doneUpdate yields only that addition
     * as a DeltaElement.
     */
    public static DeltaElement addSubToSuperDelta(String subName, Element su) {
        try {
            //
            // create a new DeltaElement and then add to the
            // delta any information about subclassing for this version.
            //
            IAttributeSet asSuAss = su.getAttributes();
            IAttributeSet sysSuAss = (IAttributeSet) asSuAss
                    .getAttribute(SYSTEM_ATTRIBUTES);
            IAttributeSet subclassingSuAss = null;

            if (sysSuAss != null) {
                subclassingSuAss = (IAttributeSet) sysSuAss
                        .getAttribute(SUBCLASSED_ELEMENTS);
            }
            //
            // Create an element set up the same way as the superElement.
            //
            Element dummySuper = new Element(su.getIdentity());
            IAttributeSet asDummySuper = dummySuper.getAttributes();
            IAttributeSet sysDummySuper = null;
            if (sysSuAss != null) {
                sysDummySuper = asDummySuper
                        .createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            if (subclassingSuAss != null) {
                sysDummySuper.createAttributeSet(SUBCLASSED_ELEMENTS);
            }
            dummySuper.doneUpdate();
            dummySuper = (Element) dummySuper.createWritableClone();
            //
            // Now add the subclassed element list attribute set
            // to this element
            //
            IAttributeSet asSubAss = dummySuper.getAttributes();
            IAttributeSet sysSubAss = (IAttributeSet) asSubAss
                    .getAttribute(SYSTEM_ATTRIBUTES);

            if (sysSubAss == null) {
                sysSubAss = asSubAss.createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            IAttributeSet otherSA = (IAttributeSet) sysSubAss
                    .getAttribute(SUBCLASSED_ELEMENTS);

            if (otherSA == null) {
                otherSA = sysSubAss
                        .createAttributeSet(SUBCLASSED_ELEMENTS);
            }

            // The entry value is an empty byte array; only the name matters in this delta.
            otherSA.setBytesAttribute(subName, new byte[0]);
            DeltaElement ret = (DeltaElement) dummySuper.doneUpdate();
            return ret;
        } catch (Exception exp) {
            throw new Error();
        }
    }

    /**
     * This rebuilds the current subclass list on a fresh element and closes it. A writable clone
     * then drops subClassName, so the resulting delta holds just that removal.
     */
    public static DeltaElement removeSubToSuperDelta(String[] existingSubList,
            String subClassName, IElementIdentity identity) {
        try {
            Element rVal = new Element(identity);
            IAttributeSet as = rVal.getAttributes();
            IAttributeSet sysAS = as
                    .createAttributeSet(Element.SYSTEM_ATTRIBUTES);
            IAttributeSet auxAS = sysAS
                    .createAttributeSet(Element.SUBCLASSED_ELEMENTS);
            for (int i = 0; i < existingSubList.length; i++) {
                auxAS.setBytesAttribute(existingSubList[i], new byte[0]);
            }
            rVal.doneUpdate();
            rVal = (Element) rVal.createWritableClone();
            // Remove the subclassing data from the new super element.
            as = rVal.getAttributes();
            sysAS = (IAttributeSet) as.getAttribute(Element.SYSTEM_ATTRIBUTES);
            auxAS = (IAttributeSet) sysAS
                    .getAttribute(Element.SUBCLASSED_ELEMENTS);
            auxAS.deleteAttribute(subClassName);
            DeltaElement rVal2 = (DeltaElement) rVal.doneUpdate();
            return rVal2;
        } catch (Exception exp) {
            throw new Error();
        }
    }

    /**
     * deleteSubclassingList true removes the whole list. False keeps the names but resets each
     * stored delta to an empty byte array.
     */
    public void cleanupSuperAttributes(boolean deleteSubclassingList,
            boolean removeTemplate) {
        try {
            IAttributeSet mainSystemSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);
            if (mainSystemSet == null) {
                return;
            }
            if(removeTemplate) {
                // this is for elements that have had the is template flag set.
                mainSystemSet.deleteAttribute(IS_TEMPLATE);
            }            
            mainSystemSet.deleteAttribute(IS_SUPER_ELEMENT);
            if (deleteSubclassingList) {
                // For the super-elements
                mainSystemSet.deleteAttribute(SUBCLASSED_ELEMENTS);
            } else {
                // For the automatically created dummy supers.
                IAttributeSet subclassedAS = (IAttributeSet) mainSystemSet
                        .getAttribute(SUBCLASSED_ELEMENTS);
                if (subclassedAS == null) {
                    return;
                }
                Iterator iter = subclassedAS.getAttributes().keySet().iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    subclassedAS.setBytesAttribute( name, new byte[0] );
                }
            }
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }
    
    /**
     * Adding a subclass also marks this element as a super. An existing entry with the same name
     * is overwritten.
     */
    public void addSubclassedElement(String nameOfSubclass, byte[] subclassDelta) {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);

            if (mainAttrSet == null) {
                mainAttrSet = m_attributes
                        .createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            mainAttrSet.setBooleanAttribute(IS_SUPER_ELEMENT, Boolean.TRUE);

            IAttributeSet subclassedAttrSet = (IAttributeSet) mainAttrSet
                    .getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedAttrSet == null) {
                subclassedAttrSet = mainAttrSet
                        .createAttributeSet(SUBCLASSED_ELEMENTS);
            }
            subclassedAttrSet.setBytesAttribute(nameOfSubclass, subclassDelta);
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }

    public void addReleaseVersion(String name) {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);

            if (mainAttrSet == null) {
                mainAttrSet = m_attributes
                        .createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            mainAttrSet.setStringAttribute(RELEASE_VERSION, name);
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }

    /**
     * The super is stored as a Reference, and getSuperToSubclassFrom reads it back by element
     * name.
     */
    private void addSuperToSubclassFrom(String name) {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);

            if (mainAttrSet == null) {
                mainAttrSet = m_attributes
                        .createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            
            mainAttrSet.setReferenceAttribute(SUBCLASS_FROM_THIS_SUPER, new Reference(name));
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }

    public String getSuperToSubclassFrom() {
        String rVal = null;
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
        	Reference sub = (Reference) subAS.getAttribute(SUBCLASS_FROM_THIS_SUPER);
        	if (sub == null) {
        		return null;
        	}
            return sub.getElementName();
        }
        return rVal;
    }
    
    public void setTemplate() {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);

            if (mainAttrSet == null) {
                mainAttrSet = m_attributes
                        .createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            mainAttrSet.setBooleanAttribute(IS_TEMPLATE, Boolean.TRUE);
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }

    /**
     * Replace names for subclassing.
     * 
     * @param rr the replacer of the names
     */
    private void replaceSubclassingReferences(IReplaceRef rr) {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);
            if (mainAttrSet == null) {
                return;
            }

            // SUPER_REFERENCE is written without history, so renaming references does not show up
            // as a modification in later deltas.
            String superRef = (String) mainAttrSet
                    .getAttribute(SUPER_REFERENCE);
            if (superRef != null) {
	            String newRef = rr.replace(superRef);
	            AttributeSet aa = (AttributeSet)mainAttrSet;
                aa.setAttributeObjectNoHistory(SUPER_REFERENCE, newRef);
            }
            // Each subclass entry is renamed in place, and its stored delta bytes stay unchanged.
            String[] subs = getSubclassedList();
            if(subs.length == 0) {
                return;
            }
            AttributeSet subAttr = (AttributeSet)mainAttrSet.getAttribute(SUBCLASSED_ELEMENTS);
            for ( int i = 0; i < subs.length; i++) {
            	subAttr.renameNoHistory(subs[i], rr.replace(subs[i]));
            } 
        } catch (Exception exp) {
        	// Any failure leaves the subclassing data partly renamed and is reported as an Error.
        	exp.printStackTrace();
            throw new Error("Subclassing inconsistency: " + exp.toString());
        }
    }

    private void replaceSubclassingDelta(IReplaceRef rr) {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);
            if (mainAttrSet == null) {
                return;
            }
            byte[] delta = (byte[]) mainAttrSet
                    .getAttribute(SUBCLASSING_DELTA);
            
            // Only subclassed elements carry SUBCLASSING_DELTA; supers return here.
            if(delta == null) {
                // this is a super element..
                return;
            }
            
            DeltaElement de = DeltaElement.fromBytes(delta);
            de.replaceReferences(false, rr);
            AttributeSet aa = (AttributeSet)mainAttrSet;
            aa.setAttributeObjectNoHistory(SUBCLASSING_DELTA, de.toBytes());
            // The cached parsed delta is cleared so the next getSubclassingDelta parses the
            // rewritten bytes.
            m_subclassingDelta = null;
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }
    
    public void setSubclassingDelta (byte[] delta) {
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);
            if (mainAttrSet == null) {
                mainAttrSet = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            }            
            AttributeSet aa = (AttributeSet)mainAttrSet;
            // The delta is stored without history and does not mark the element modified. The
            // cached parsed copy is cleared.
            aa.setAttributeObjectNoHistory(SUBCLASSING_DELTA, delta);
            m_subclassingDelta = null;
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }

    public boolean isTemplate() {
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
            Boolean start = (Boolean) subAS.getAttribute(IS_TEMPLATE);
            if (start == null) {
                return false;
            }
            return start.booleanValue();
        }
        return false;
    }
    
    public IDeltaElement getSubclassingDelta() {
        // The parsed delta is cached in a transient field. Every setter of SUBCLASSING_DELTA must
        // clear that field.
        if (m_subclassingDelta != null)
            return m_subclassingDelta;
        IAttributeSet subAS = (IAttributeSet) getAttributes().getAttribute(
                SYSTEM_ATTRIBUTES);
        if (subAS != null) {
            byte[] delta = (byte[]) subAS.getAttribute(SUBCLASSING_DELTA);
            if (delta == null) {
                return null;
            }
            m_subclassingDelta = DeltaElement.fromBytes(delta);
            return m_subclassingDelta;
        }
        return null;
    }

    public void addSuperAttribute(String nameOfSubclass) {
        // The default is to add this name to the subclassed list.
        addSuperAttribute(nameOfSubclass, true);
    }

    
    /**
     * addToSubclassedList false is the super case: only SUPER_REFERENCE is set and
     * IS_SUBCLASSED_ELEMENT is left alone.
     */
    public void addSuperAttribute(String nameOfSubclass, boolean addToSubclassedList) {
        // create system attributes attribute
        // create super reference attribute (nameOfSubclass, null)
        try {
            IAttributeSet mainAttrSet = (IAttributeSet) m_attributes
                    .getAttribute(SYSTEM_ATTRIBUTES);

            if (mainAttrSet == null) {
                mainAttrSet = m_attributes
                        .createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            if (addToSubclassedList) {
                mainAttrSet.setBooleanAttribute(IS_SUBCLASSED_ELEMENT, Boolean.TRUE);
            }
            mainAttrSet.setStringAttribute(SUPER_REFERENCE, nameOfSubclass);
        } catch (Exception exp) {
            throw new Error(exp.toString());
        }
    }

    /**
     * Get a version of this element for writing.
     */
    private IBasicElement doneUpdate(boolean super_update)
            throws ReadOnlyException {
        // A second call returns null, because the update was already handed out once.
        if (doneUpdateCalled)
            return null;
        if (m_readOnly)
            throw new ReadOnlyException();

        IBasicElement rVal = null;

        if (isNew()) {
            if (super_update) {
                throw new Error(
                        "Cannot call doneUpdateForSubclassing() on a new element.");
            }

            // A new element is returned whole, since there is no earlier version to diff against.
            rVal = this; // This is for elements that are new but have an
            // structure but no data in their attribute set.
        } else {
            rVal = (IBasicElement) createDelta(super_update);
        }

        DeltaElement subclassingDelta = (DeltaElement) getSubclassingDelta();
        // For a subclassed element, a normal update also adjusts its stored subclassing delta so
        // it stays consistent with the modification. This must happen before setReadOnly, because
        // it writes system attributes.
        if (!super_update && subclassingDelta != null
                && rVal instanceof DeltaElement) {
            // This element is subclassed from somewhere
            subclassingDelta
                    .adjustToSubclassedModification((DeltaElement) rVal);
            setSubclassingDelta(subclassingDelta.toBytes());
        }

        // After this call the element and its attributes are read-only and no longer dirty.
        setReadOnly(true);
        doneUpdateCalled = true;
        return rVal;
    }

    void markModified(String delta, boolean added, boolean deleted) {
        // Only the top-level attribute set reports changes to the element; any other name is
        // treated as impossible.
        if (!delta.equals(ELEMENT_ATTRIBUTES))
            throw new Error();
        markTreeModified();
    }

    void delete() {
    }

    // This should never be called.
    Object getNameFromParent(Object parent) {
        throw new Error();
    }

    public void setReadOnly(boolean ro) {
        m_readOnly = ro;
        if (m_attributes != null) {
            m_attributes.setReadOnly(ro);
        }
    }

    public void applyDelta(IDelta delta) throws AttributeSetTypeException {
        throw new Error(
                "This is not needed in Element and will not be implemented - use doApplyDelta");
    }
    
    /**
     * Marking the element new makes the next doneUpdate return the whole element rather than a
     * delta.
     */
    public void removeDeltaHistory() {
        m_attributes.removeDeltaHistory();
        // make this element new - this removes all
        // delta history.
        m_isNew = true;
    }

    public void doApplyDelta(IDeltaElement delta)
            throws VersionMisMatchException {
        if (delta.isDeleted()) {
            throw new Error("Tried to apply a deleted delta.");
        }
        long myVersion = m_identity.getVersion();
        long deltaVersion = delta.getIdentity().getVersion();
        // The delta must be built on exactly this version. The exception's flag is true when the
        // delta's version is older than this element's.
        if (deltaVersion != myVersion) {
            boolean belongsAfter = deltaVersion > myVersion;
            throw new VersionMisMatchException(!belongsAfter);
        }
        Object deltaAttrs = delta.getDeltaAttributes();
        // A full attribute set replaces the current one, while a DeltaAttributeSet is applied on
        // top of it. Either way the attributes go back to the cache when one is set.
        if (deltaAttrs instanceof AttributeSet) {
            // The delta contains new attributes, just replace the old ones.
            m_attributes = (AttributeSet) deltaAttrs;
            cacheAttributes();
        } else {
            try {
                // getAttributes may be on disk
                m_attributes = (AttributeSet) getAttributes();
                if (m_identity.getVersion() == deltaVersion) {
                    m_attributes.applyDelta((DeltaAttributeSet) deltaAttrs);

                }
                cacheAttributes();
            } catch (AttributeSetTypeException exp) {
                throw new Error("Could not apply the delta attribute set: "
                        + exp.toString());
            }
        }
        // Each applied delta advances the version by one, for example 7 to 8.
        m_identity.setVersion(myVersion + 1);
    }

    public void revertToTemplate (AttributeName[] attrs, String subclassName) {
    	// The stored subclass delta is reverted for the given attributes, its version raised by
    	// one, and written back under the same name.
    	DeltaElement delta = DeltaElement.fromBytes(getSubclassedDelta(subclassName));
    	DeltaAttributeSet da = (DeltaAttributeSet) delta.getDeltaAttributes();
    	da.revertToTemplate(attrs);
    	ElementIdentity id = (ElementIdentity) delta.getIdentity();
    	id.setVersion(id.getVersion()+1);
    	addSubclassedElement(subclassName, delta.toBytes());
    }
    
    /**
     * Create a delta of this element's modifications.
     * 
     * @param typeSetForSubclassing --
     *            true if the delta is created for subclassing.
     */
    public IDelta createDelta(boolean typeSetForSubclassing) {
        if (isNew()) {
            throw new Error();
        }
        // An element with a super reference always diffs in subclassing mode, even when the caller
        // passes false.
        int superFlag =  getSuperElementName() == null ? 0 : 1;

        Object attrDelta = null;
        // Attributes that are new as a whole are sent complete rather than diffed.
        if (m_attributes.isNew()) {
            // the attributes are new delta is just the attributes.
            attrDelta = m_attributes;
        } else {
            attrDelta = m_attributes
                    .createDelta(typeSetForSubclassing || superFlag != 0);
        }
        return new DeltaElement(m_identity, attrDelta);
    }

    public IElementIdentity getIdentity() {
        return m_identity;
    }

    /**
     * Returns an attribute set but if this element has a cache, it may be
     * returned from the cache instead of being in this object.
     */
    public IAttributeSet getAttributes() {
        AttributeSet tempAttr = null;
        if (m_attributes != null) {
            tempAttr = (AttributeSet) m_attributes;
        } else if (m_cache != null) {
            // When the attributes were handed to a cache, they are fetched from it. With neither a
            // field value nor a cache the result is null.
            tempAttr = (AttributeSet) m_cache.getAttributes(this);
        }
        return tempAttr;
    }

    public IElement createWritableClone() {
        // setReadOnly on the clone also unlocks its attribute set.
        Element rVal = (Element) deepClone();
        rVal.setReadOnly(false);
        return rVal;
    }

    /**
     * Creates a read-only clone of the identity without attributes.
     */
    public Element createHeaderClone() {
        return new Element(m_identity.createClone(), m_deleted);
    }

    public IElement createClone() {
        return (Element) deepClone();
    }

    public IElement createWritableClone(String name, String type, String version) {
        throw new Error("Not Implemented");
    }

    public String toString() {
        return "Element " + m_identity.toString();
    }
    
    /**
     * @see com.bradetec.mf.common.dirconfig.IDirElement#getAttribute(AttributeName)
     */
    public Object getAttribute(AttributeName attrName) {
        if(isDeleted()) {
            throw new Error("The element is deleted");
        }
        // An empty name returns the whole top-level attribute set.
        if(attrName.getComponentCount() == 0) {
            return getAttributes();
        } else {
            return getAttributes().getAttribute(attrName);
        }
    }

    boolean checkSubclassingDelta (AttributeName attrName) {
        DeltaElement de = (DeltaElement)getSubclassingDelta();
        if ( de == null )
            return false;

        return de.inSuperElement(attrName);
    }

    String[] checkSubclassingDeletedAttributes(AttributeName attrName) {
        // The stored subclassing delta may not reflect unsaved edits, so a dirty element is
        // refused.
        if(isDirty()) {
            throw new Error(m_name + " is modified. Cannot call getDeletedAttributesInThisSubclassed in a modified element.");
        }
        DeltaElement de = (DeltaElement)getSubclassingDelta();
        if ( de == null )
            return new String[0];

        return de.getDeletedAttributes(attrName);
    }
    
    public static HashMap groupByParentDir(IDirElement[] elements) {
        HashMap rVal = new HashMap();
        for (int i = 0; i < elements.length; i++) {
            EntityName rawName = getEntity(elements[i].getIdentity().getName());
            String parentName = rawName.getParent();
            // Elements are grouped into lists by parent directory, in the order given.
            ArrayList list = (ArrayList) rVal.get(parentName);
            if (list == null) {
                list = new ArrayList();
                rVal.put(parentName, list);
            }
            list.add(elements[i]);
        }
        return rVal;
    }

    private static EntityName getEntity(String rawName) {
        EntityName rawNameEntity = null;
        try {
            // Any parse failure becomes an IllegalArgumentException that names the input.
            rawNameEntity = new EntityName(rawName);
        } catch (Exception nopexp) {
            throw new IllegalArgumentException(rawName + " is illegal.");
        }
        return rawNameEntity;
    }
    
    public boolean replaceReferences(boolean rev, IReplaceRef rr) {
        // subclassing attributes
        replaceSubclassingDelta(rr);
        replaceSubclassingReferences(rr);
        return m_attributes.replaceReferences(false, rr);
    }
    

}
