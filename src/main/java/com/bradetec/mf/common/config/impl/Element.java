/*
 * Models a versioned configuration element as an identity (name, type, release version, version
 * number, creation timestamp), a top-level attribute set and a deleted flag. A writable element is
 * edited and then frozen by doneUpdate, which returns either the element itself (when new) or a
 * DeltaElement of its changes. getNextVersion derives writable clones from read-only versions, and
 * doApplyDelta moves a stored copy forward by one version. A nested set named by SYSTEM_ATTRIBUTES
 * holds template and subclassing bookkeeping: the super reference, the subclassed elements with
 * their serialized deltas, and this element's own subclassing delta, which is decoded lazily into
 * a transient field. Attributes can be offloaded to an IElementCache and fetched back on demand,
 * and custom serialization writes a compact form for user-typed elements.
 */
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

/**
 * The concrete implementation of the Element interface.
 */

public class Element extends ElementNode implements IDirElement, ICanReplaceRef
{

    /**
     * Held fixed; stream format changes are tracked instead by the int that writeObject writes
     * first.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Leading int of the general serialized form; readObject accepts this value or one of the two
     * user tags below and passes any other value to Util.throwSerialVersionMismatch.
     */
    private static final int SERIALIZATION_VERSION = 3;
    /**
     * Leading ints that select the compact user form; readUserObject picks the restored element
     * type from whichever tag it read.
     */
    private static final int USER_SERIALIZATION_VERSION = 100;
    private static final int EXTERNAL_USER_SERIALIZATION_VERSION = 101;

	/**
	 * Attribute keys read when compacting a user element; only these two values survive the
	 * compact form.
	 */
	static final String USER_NAME_ATTRIBUTE = "USER_NAME";
	static final String USER_PASSWORD_ATTRIBUTE = "PASSWORD";
	/**
	 * Name of the top-level attribute set; markModified rejects notifications from any set with a
	 * different name.
	 */
	static final String ELEMENT_ATTRIBUTES = "|";
	/**
	 * Name of the nested attribute set that holds every subclassing and template attribute below.
	 */
	static final String SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";

	static final String RELEASE_VERSION = "RELEASE_VERSION";
	static final String SUBCLASS_FROM_THIS_SUPER = "SUBCLASS_FROM_THIS_SUPER";
	/**
	 * String attribute naming the element this one is subclassed from, as opposed to
	 * SUBCLASS_FROM_THIS_SUPER, which holds a Reference set by a constructor.
	 */
	static final String SUPER_REFERENCE = "SUPER_REFERENCE";
	static final String IS_SUPER_ELEMENT = "IS_SUPER_ELEMENT";
	static final String IS_TEMPLATE = "IS_TEMPLATE";
	/**
	 * Raw bytes of a serialized DeltaElement; getSubclassingDelta decodes them and caches the
	 * result in m_subclassingDelta.
	 */
	static final String SUBCLASSING_DELTA = "SUBCLASSING_DELTA";
	static final String IS_SUBCLASSED_ELEMENT = "IS_SUBCLASSED_ELEMENT";
	/**
	 * Nested set keyed by subclassed element name, whose values are serialized deltas or empty
	 * byte arrays used as placeholders.
	 */
	static final String SUBCLASSED_ELEMENTS = "SUBCLASSED_ELEMENTS";

    /**
     * Type names that writeObject compares against to choose the compact user form.
     */
    private static final String MF_USER = "MF_AUTHENTICATION_USER";
    private static final String MF_EXTERNAL_USER = "MF_AUTHENTICATION_USER";

    /**
     * Replaced wholesale by setNewIdentity and readUserObject; getIdentity hands out this object
     * itself, not a copy.
     */
    private ElementIdentity m_identity;
    /**
     * Null for header elements, after cacheAttributes offloads it, or after deserializing without
     * attributes; code reading through getAttributes can recover it from the cache, while code
     * using this field directly cannot.
     */
    private AttributeSet m_attributes;
    private boolean m_deleted;
    /**
     * Transient, so a deserialized element has no cache until setCache is called again.
     */
    private transient IElementCache m_cache;
    /**
     * Once true, doneUpdate returns null and isDirty returns false; every construction path and
     * deserialization start it as false.
     */
    private transient boolean doneUpdateCalled;
    /**
     * When true, serialization writes no attribute data, so the copy that is read back has null
     * attributes.
     */
    private transient boolean m_dontWriteAttributes;
    /**
     * Decoded form of SUBCLASSING_DELTA; cleared whenever those bytes are rewritten so the next
     * read decodes the new bytes.
     */
    private transient IDeltaElement m_subclassingDelta;

    /**
     * Static and shared by all instances; every access synchronizes on the map itself.
     */
    private static HashMap m_directories = new HashMap();

    /**
     * The first caller's string is stored as both key and value, and later equal strings get that
     * stored instance back. Within one ObjectOutputStream, writing the same instance again
     * produces a back-reference instead of a second copy of the string.
     */
    private static String getDirectoryName(String dirName) {
        synchronized(m_directories) {
            String retDir = (String)m_directories.get(dirName);
            if (retDir == null) {
                retDir = dirName;
                m_directories.put(dirName, dirName);
            }
            return retDir;
        }
    }

    /**
     * Read only by writeObject and writeUserObject; it has no effect on the in-memory attributes.
     */
    public void dontWriteAttributes(boolean dont) {
        m_dontWriteAttributes = dont;
    }

    /**
     * Sets only this element's flag; unlike setReadOnly, it does not pass the read-only state down
     * to the attribute set.
     */
    public void setDeleted() {
        m_deleted = true;
        m_readOnly = true;
    }

    public void setNewIdentity(ElementIdentity id) {
        m_identity = id;
    }

    /**
     * Two token kinds are handled. An InternalDSToken bumps the version of a clone of this
     * element. Any other token is cast to NextVersionToken and looked up by element name, and that
     * lookup must yield an identity. For a stored element at version 4 with a token identity at
     * version 4, the result is a writable clone carrying the token's identity at version 5. A
     * token older than the element gives this element back unchanged, and a token newer than the
     * element throws.
     */
    public IDirElement getNextVersion(INextVersionToken token) {
        // Evaluated before the null check; instanceof on null is false, so a null token still
        // reaches the explicit null check below.
        boolean internalDSToken = token instanceof InternalDSToken;

        if (m_deleted) {
            throw new IllegalStateException("getNextVersion cannot be called on deleted elements.");
        }

        if (token == null) {
            throw new IllegalStateException("A null token was passed to getNextVersion().");
        }
        ElementIdentity tokenID = null;
        if (!internalDSToken)
        {
            tokenID = ((NextVersionToken)token).getID(m_identity.getName());
        }

        if (!internalDSToken && tokenID == null) {
            throw new IllegalStateException("No next version token for " + m_identity);
        }

        // The internal path skips the read-only requirement and keeps the element's own cloned
        // identity, raising only its version number.
        if (internalDSToken) {
            if (m_identity.getCreationTimestamp() == 0) {
                throw new IllegalStateException(
                    "The InternalDSToken cannot be used on new elements.");
            }
            long version = m_identity.getVersion();
            Element newElement = (Element)createWritableClone();
            ((ElementIdentity)newElement.getIdentity()).setVersion(version+1);
            return newElement;
        }

        if (tokenID == null) {
            throw new IllegalStateException("Invalid token used by getNextVersion "
                + "on " + m_identity + " token id: null");
        }

        // A creation timestamp of zero marks an element that has never been stored; for such an
        // element the token has to carry version 1.
        if (m_identity.getCreationTimestamp() != 0) {
            if (m_identity.getVersion() < tokenID.getVersion()) {
                throw new IllegalStateException("Invalid token used by getNextVersion "
                    + "on " + m_identity + " token id: " + tokenID);
            }

            // Reached only when the element's version is at least the token's, so a mismatch here
            // means the element has already moved past the token.
            if (!m_identity.equalVersion(tokenID)) {
                return this;
            }
        }
        else {
            if (tokenID.getVersion() != 1) {
                throw new IllegalStateException("Invalid token used by getNextVersion "
                    + "on " + m_identity + " token id: " + tokenID);
            }
        }

        // Reached only when the token matches this version or the element is new; the clone must
        // come from a frozen element.
        if (!m_readOnly) {
            throw new IllegalStateException(
                "getNextVersion should be called on read-only elements.");
        }

        // The clone takes a copy of the token's identity, so the token object itself is never
        // modified.
        Element newElement = (Element)createWritableClone();
        ElementIdentity newID = tokenID.createClone();

        newID.setVersion(m_identity.getVersion() + 1);
        newElement.setNewIdentity(newID);
        return newElement;
    }

    /**
     * Create a new element.
	 * @param tamplateAsSuper - whether we want this element as a template.
	 * if so - a system attribute IS_TEMPLATE is set.
     */
    public Element(String name, String elementTypeName, String releaseVersion, boolean tamplateAsSuper) {
        // The base constructor creates the attribute set first, which setTemplate needs so it can
        // add IS_TEMPLATE under the system set.
        this(name,elementTypeName,releaseVersion);
		if (tamplateAsSuper) 
			this.setTemplate();
    }

    /**
     * Create a new element that is subclassed from the given Super Element.
     */
    public Element(String name, String elementTypeName, String releaseVersion, String tamplateName) {
        // A null name leaves the element with no SUBCLASS_FROM_THIS_SUPER reference.
        this(name,elementTypeName,releaseVersion);
		if ( tamplateName != null)
			this.addSuperToSubclassFrom(tamplateName);
    }

    /**
     * Create a new element.
     */
    public Element(String name, String elementTypeName, String releaseVersion) {
        // Created with an empty node name and no parent container; the element is the root of its
        // own attribute tree.
        super("",(ContainerNode)null);
        m_identity = new ElementIdentity(name, elementTypeName, releaseVersion);
        initFields();
    }

    /**
     * Create a read-only header element without attributes.
     */
    private Element(ElementIdentity id, boolean deleted) {
        // A header has no attributes and no cache, so getAttributes returns null for it and
        // attribute accessors cannot be used on it.
        super("",(ContainerNode)null);
        m_identity = id;
        m_deleted = deleted;
        m_attributes = null;
        m_readOnly = true;
    }

    /**
     * Only an element that is both writable and still new can be renamed; the name lives in the
     * identity.
     */
    public void setName(String newName) throws ReadOnlyException {
        if (m_readOnly) {
            throw new ReadOnlyException();
        }
        if (!m_isNew) {
            throw new IllegalStateException("Only new elements can be renamed.");
        }
        m_identity.setName(newName);
    }

    /**
     * Compares this element's attributes against the given element's. A null result from
     * Util.createDelta, meaning no difference, is replaced with an empty DeltaAttributeSet so the
     * caller still gets a DeltaElement carrying this identity.
     */
    public DeltaElement createDelta(Element element) {
        if (this.isDeleted() || element.isDeleted()) {
            throw new Error();
        }
        Object undoDelta = null;
        Object deltaAttributeSet = Util.createDelta(
                    this.getAttributes(), undoDelta, element.getAttributes(), null);
        if (deltaAttributeSet == null) {
            deltaAttributeSet = new DeltaAttributeSet(
                null, new HashMap(), new HashMap());
        }
        return new DeltaElement(m_identity, deltaAttributeSet);
    }

    /**
     * Create a new element with the given identity.
     */
    public Element(IElementIdentity id) {
        // Treats the element as new, so a later doneUpdate returns the element itself rather than
        // a delta.
        this(id, true);
    }

    /**
     * Create an element with a clone of the given identity.
     */
    public Element(IElementIdentity id, boolean isNew) {
        // The identity is cloned so later version changes here do not reach the caller's object;
        // it must be an ElementIdentity or the cast fails.
        super("",(ContainerNode)null);
        m_identity = ((ElementIdentity)id).createClone();
        initFields();
        m_isNew = isNew;
    }

    /**
     * Gives the element an empty top-level set owned by this element and resets the transient
     * state.
     */
    private void initFields() {
        m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
        m_deleted = false;
        doneUpdateCalled = false;
        m_dontWriteAttributes = false;
        m_cache = null;
    }

    /**
     * Goes through getAttributes, so an element offloaded to a cache is sized using attributes
     * fetched from that cache; a header counts only its identity.
     */
    public int estimateSize() {
        AttributeSet attributes = (AttributeSet)getAttributes();
        if (attributes != null) {
            return attributes.estimateSize() + m_identity.estimateSize();
        }
        return m_identity.estimateSize();
    }

    /**
     * Keeps the empty attribute set from the constructor and stays marked as new, because
     * Element(id) passes true.
     */
    public static IDirElement createDeletedElement(IElementIdentity id) {
        Element element = new Element(id);
        element.m_deleted = true;
        element.m_readOnly = true;
        element.doneUpdateCalled = false;
        return element;
    }

    /**
     * Only frozen elements may be cached, because cacheAttributes drops the in-memory attribute
     * set.
     */
    public void setCache(IElementCache cache) {
        if (!m_readOnly) {
            throw new Error("Only read-only elements can be cached.");
        }
        m_cache = cache;
    }

    /**
     * After this call the attributes live only in the cache, and getAttributes fetches them back
     * on each access.
     */
    public void cacheMe(IElementCache cache) {
        setCache(cache);
        cacheAttributes();
    }

    /**
     * Does nothing when there is no cache or the attributes are already offloaded, so calling it
     * more than once is harmless.
     */
    private void cacheAttributes() {
        if (m_cache == null || m_attributes == null) {
            return;
        }
        m_cache.storeAttributes(this);
        m_attributes = null;
    }

    /**
     * Serialize this element into the given stream.
     *
     * @param stream The output stream.
     * @exception IOException This exception is thrown if an IO exception
     *            occurs.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        //Let's optimize a bit by compacting User elements.
        String type = m_identity.getType();
        // A null type skips compaction. EnvelopeElement subclasses use the general form even when
        // their type matches.
        if (type != null) {
            boolean userType = type.equals(MF_USER);
            boolean externalUserType = type.equals(MF_EXTERNAL_USER);
            boolean isEnvelope = (this instanceof EnvelopeElement);
            if (!isEnvelope && (userType || externalUserType)) {
                writeUserObject(
                    userType ? USER_SERIALIZATION_VERSION : EXTERNAL_USER_SERIALIZATION_VERSION,
                    stream);
                return;
            }
        }
        // Writes the version int, identity, attributes or null, and deleted flag; readObject reads
        // these back in the same order.
        stream.writeInt(SERIALIZATION_VERSION);
        stream.writeObject(m_identity);
        if (m_dontWriteAttributes) {
            stream.writeObject(null);
        }
        else {
            // Uses getAttributes rather than the field, so offloaded attributes are fetched from
            // the cache and written out.
            stream.writeObject(getAttributes());
        }
        stream.writeBoolean(m_deleted);
    }

    /**
     * Writes the tag, directory, base name, version, creation timestamp, release version,
     * read-only flag and deleted flag. A live element then gets a skipped-attributes flag,
     * followed by the user name and password values when attributes are written.
     */
    private void writeUserObject(
        int type, ObjectOutputStream stream) throws IOException
    {
        stream.writeInt(type);
        //get the name.
        EntityName fullName = getEntity(m_identity.getName());

        // Passes through the shared directory map, so elements from the same directory written to
        // one stream share a single string.
        stream.writeObject(getDirectoryName(fullName.getParent()));
        stream.writeObject(fullName.getBaseName());
        stream.writeLong(m_identity.getVersion());
        stream.writeLong(m_identity.getCreationTimestamp());
        stream.writeObject(m_identity.getReleaseVersion());
        stream.writeBoolean(m_readOnly);
        stream.writeBoolean(m_deleted);
        if (!m_deleted) {
            if (m_dontWriteAttributes) {
                stream.writeBoolean(true);
                return;
            }
            stream.writeBoolean(false);
            IAttributeSet attributes = getAttributes();
            stream.writeObject(attributes.getAttribute(USER_NAME_ATTRIBUTE));
            stream.writeObject(attributes.getAttribute(USER_PASSWORD_ATTRIBUTE));
        }
    }

    /**
     * Deserialize a compacted user element from the given stream.
     *
     * @param stream The input stream.
     * @exception IOException This exception is thrown if an IO exception
     *            occurs.
     * @exception ClassNotFoundException This exception is thrown if a class
     *            is not found.
     */
    private void readUserObject(
        int type, ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Transient fields are not restored by default deserialization, so this flag is reset here
        // to match a freshly loaded element.
        doneUpdateCalled = false;

        String dirName = (String)stream.readObject();
        String baseName = (String)stream.readObject();
        // The full name is rebuilt by joining the directory and base name with a single '/'.
        String name = dirName + '/' + baseName;
        long    version = stream.readLong();
        long    creationTimestamp = stream.readLong();
        String elementType = type == EXTERNAL_USER_SERIALIZATION_VERSION ?
                                MF_EXTERNAL_USER : MF_USER;
        String releaseVersion = (String)stream.readObject();

        m_identity = new ElementIdentity(name, elementType, releaseVersion);
        m_identity.setVersion(version);
        m_identity.setCreationTimestamp(creationTimestamp);

        // Matches the empty node name set by every constructor.
        m_name = "";
        m_readOnly = stream.readBoolean();
        m_deleted = stream.readBoolean();
        // A deleted element gets an empty attribute set that takes on the stored read-only flag;
        // no attribute data follows in the stream.
        if (m_deleted) {
            m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
            m_attributes.setReadOnly(m_readOnly);
            return;
        }
        // With no attributes written, the field stays null, and since no cache exists yet,
        // getAttributes returns null until one is set.
        boolean didntWriteAttributes = stream.readBoolean();
        if (didntWriteAttributes) {
            m_attributes = null;
        }
        else {
            String user = (String)stream.readObject();
            byte[] password = (byte[])stream.readObject();
            m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, user, password);
            m_attributes.setReadOnly(m_readOnly);
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The first int decides the layout: the general form reads identity, attributes and
        // deleted flag, while the two user tags go to readUserObject.
        int version = stream.readInt();
        if (    version != SERIALIZATION_VERSION && version != EXTERNAL_USER_SERIALIZATION_VERSION
        		&& version != USER_SERIALIZATION_VERSION )
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        // In the general form, transient fields keep their default values, so the cache, the
        // skip-attributes flag and the decoded subclassing delta all start empty.
        if (version != EXTERNAL_USER_SERIALIZATION_VERSION && version != USER_SERIALIZATION_VERSION) {
            m_identity = (ElementIdentity)stream.readObject();
            m_attributes = (AttributeSet)stream.readObject();
            m_deleted = stream.readBoolean();
            doneUpdateCalled = false;
            return;
        }
        readUserObject(version, stream);
    }

    /**
     * Return the read-only flag of the element.
     *
     * @return The read-only flag of this container.
     */
    public boolean isReadOnly() {
        return m_readOnly;
    }

    /**
     * Return the deleted flag of the element.
     *
     * @return The deleted flag of the element.
     */
    public boolean isDeleted() {
        return m_deleted;
    }

    /**
     * Return the dirty flag of the element. The flag is set if there any
     * changed inside the element or if it was modified.
     *
     * @return True, if there were any changes in this element or if it was
     *         modified, or false otherwise.
     */
    public boolean isDirty() {
        // Dirty means changed or new and not yet frozen; after doneUpdate it reports false even
        // though the change flags stay set.
        return ( (m_isModified || m_isNew) && !doneUpdateCalled);
    }

	/**
	 * @see IElement#doneUpdate()
	 */
    public IBasicElement doneUpdate()
        throws ReadOnlyException {
        return doneUpdate(false);
    }

    /**
     * Fails if a super reference already exists. Otherwise it records the element's own name as
     * SUPER_REFERENCE without IS_SUBCLASSED_ELEMENT and freezes through doneUpdate(true), which
     * rejects new elements.
     */
    public IBasicElement doneUpdateForSubclassing() throws ReadOnlyException {
        String superRef = getSuperElementName();
        if (superRef != null) {
            throw new Error( m_identity.getName() +
                " is already subclassed from " + superRef + ".");
        }
        addSuperAttribute(m_identity.getName(), false); //do not create IS_SUBCLASSED_ELEMENT
        return doneUpdate(true);
    }

    /**
     * Deletes the whole nested system set, so every subclassing, template and release-version
     * attribute goes with it.
     */
    public void removeSystemAttributes() throws ReadOnlyException, ConfigException {
        //by removing these attributes there will not be any reference left to
        //the Super element and the element will not be a subclassed element.
        getAttributes().deleteAttribute(SYSTEM_ATTRIBUTES);
    }

	/**
	 * Returns the ARCHIVE_NAME string from the system set, or null when the set or the value is
	 * missing.
	 */
	public String getArchiveName()
	{
		String archiveName = null;
		IAttributeSet topSet = getAttributes();
		IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute(SYSTEM_ATTRIBUTES);
		if (systemAttrs != null)
		{
			archiveName = (String)systemAttrs.getAttribute("ARCHIVE_NAME");
		}
		return archiveName;
	}
    
    public String getSuperElementName() {
        IAttributeSet systemAttributes = (IAttributeSet)getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes != null) {
            return (String)systemAttributes.getAttribute(SUPER_REFERENCE);
        }
        return null;
    }

    /**
     * Works on the field directly rather than through getAttributes; any failure in deletion is
     * rethrown as an Error without its cause.
     */
    public void removeSuperElementName() {
        //by removing this attribute there will not be any reference left to
        //the Super element and the element will not be a subclassed element.
        IAttributeSet systemAttributes = (IAttributeSet)m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes == null) {
            return;
        }
        try {
            systemAttributes.deleteAttribute(SUPER_REFERENCE);
        }
        catch (Exception e) {
            throw new Error();
        }
    }

    public boolean isSuperElement() {
        return retrieveAttribute(IS_SUPER_ELEMENT);
    }

    public boolean isSubclassedElement() {
        return retrieveAttribute(IS_SUBCLASSED_ELEMENT);
    }

    /**
     * Returns the stored bytes for the named subclassed element, which may be an empty placeholder
     * array, or null when nothing is recorded.
     */
    public byte[] getSubclassedDelta(String subClassedName) {
        IAttributeSet systemAttributes = (IAttributeSet)getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes == null) {
            return null;
        }
        IAttributeSet subclassedItems = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
        if (subclassedItems == null) {
            return null;
        }
        return (byte[])subclassedItems.getAttribute(subClassedName);
    }

    /**
     * When the last entry is removed, SUBCLASSED_ELEMENTS and IS_SUPER_ELEMENT are deleted as
     * well, so isSuperElement then reports false.
     */
    public void removeSubclassedDelta(String subClassedName) {
        try {
            IAttributeSet systemAttributes = (IAttributeSet)m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) {
                return;
            }
            IAttributeSet subclassedItems = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedItems == null) {
                return;
            }
            subclassedItems.deleteAttribute(subClassedName);
            HashMap allAttributes = subclassedItems.getAttributes();
            if (allAttributes.isEmpty()) {
                systemAttributes.deleteAttribute(SUBCLASSED_ELEMENTS);
                systemAttributes.deleteAttribute(IS_SUPER_ELEMENT);
            }
        }
        catch (Exception e) {
            throw new Error();
        }
    }

    /**
     * Returns the key names in HashMap iteration order, not sorted; an empty array comes back when
     * either set is missing.
     */
    public String[] getSubclassedList() {
        IAttributeSet systemAttributes = (IAttributeSet)getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes == null) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        IAttributeSet subclassedItems = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
        if (subclassedItems == null) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        HashMap allItems = subclassedItems.getAttributes();
        String[] result = new String[allItems.size()];
        Iterator iterator = allItems.keySet().iterator();
        for (int i=0; iterator.hasNext(); i++) {
            result[i] = (String)iterator.next();
        }
        return result;
    }

    /**
     * Builds a throwaway element with the same identity that mirrors only which system sets exist
     * in the original, not their entries. It freezes that element, clones it as writable, adds
     * subName with an empty byte array, and freezes the clone, whose result is cast to
     * DeltaElement. Any failure becomes an Error.
     */
    public static DeltaElement addSubToSuperDelta(String subName, Element original) {
        try {
            IAttributeSet origAttributes = original.getAttributes();
            IAttributeSet origsystemAttributes = (IAttributeSet)origAttributes.getAttribute(SYSTEM_ATTRIBUTES);
            IAttributeSet origSubclassed = null;
            if (origsystemAttributes != null) {
                origSubclassed = (IAttributeSet)origsystemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            }
            Element base = new Element(original.getIdentity());
            IAttributeSet attributes = base.getAttributes();
            //create empty system attribute sets matching the original's
            IAttributeSet systemAttributes = null;
            if (origsystemAttributes != null) {
                systemAttributes = attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            if (origSubclassed != null) {
                // If origSubclassed is non-null, the original had a system set, so
                // systemAttributes was created above and is not null here.
                systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            }

            base.doneUpdate();
            Element modifiedBase = (Element)base.createWritableClone();
            attributes = modifiedBase.getAttributes();
            systemAttributes = (IAttributeSet)attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) {
                systemAttributes = attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            IAttributeSet subList = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subList == null) {
                subList = systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            }
            subList.setBytesAttribute(subName, new byte[0]);
            return (DeltaElement)modifiedBase.doneUpdate();
        }
        catch (Exception e) {
            throw new Error();
        }
    }

    /**
     * Works the same way, with the whole current list as the base. For example, list {"a","b"}
     * with itemToRemove "b" yields a delta whose only change is deleting "b".
     */
    public static DeltaElement removeSubToSuperDelta(String[] list, String itemToRemove, IElementIdentity id) {
        try {
            Element base = new Element(id);
            IAttributeSet attributes = base.getAttributes();
            IAttributeSet systemAttributes = attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            IAttributeSet subList = systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            int i=0;
            for(i=0; i<list.length; i++) {
                subList.setBytesAttribute(list[i], new byte[0]);
            }
            base.doneUpdate();
            Element modifiedBase = (Element)base.createWritableClone();
            attributes = modifiedBase.getAttributes();
            systemAttributes = (IAttributeSet)attributes.getAttribute(SYSTEM_ATTRIBUTES);
            subList = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            subList.deleteAttribute(itemToRemove);
            return (DeltaElement)modifiedBase.doneUpdate();
        }
        catch (Exception e) {
            throw new Error();
        }
    }

    /**
     * Deletes IS_TEMPLATE only when clearTamplate is set, and always deletes IS_SUPER_ELEMENT.
     * With deleteAll it drops the subclassed list; otherwise it keeps every name but overwrites
     * each stored delta with an empty byte array.
     */
    public void cleanupSuperAttributes(boolean deleteAll, boolean clearTamplate) {
        try {
            IAttributeSet systemAttributes = (IAttributeSet)m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) {
                return;
            }
			//if this element is to be subclassed from, i.e. a template
			if (clearTamplate)
				systemAttributes.deleteAttribute(IS_TEMPLATE);
            systemAttributes.deleteAttribute(IS_SUPER_ELEMENT);
            if (deleteAll) {
                systemAttributes.deleteAttribute(SUBCLASSED_ELEMENTS);
                return;
            }
            IAttributeSet subclassedItems = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedItems == null) {
                return;
            }
            Iterator iterator = subclassedItems.getAttributes().keySet().iterator();
            while(iterator.hasNext()) {
                subclassedItems.setBytesAttribute((String)iterator.next(), new byte[0]);
            }
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    /**
     * Marks the element as a super element and stores the bytes under the given name; an existing
     * entry with that name is overwritten.
     */
    public void addSubclassedElement(String subClassedName, byte[] serializedDelta) {
        try {
            IAttributeSet systemAttributes = createSystemAttributes();
            systemAttributes.setBooleanAttribute(IS_SUPER_ELEMENT, Boolean.TRUE);
            IAttributeSet subclassedItems = (IAttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedItems == null) {
                subclassedItems = systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            }
            subclassedItems.setBytesAttribute(subClassedName, serializedDelta);
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    public void addReleaseVersion(String releaseVersion) {
        try {
            IAttributeSet systemAttributes = createSystemAttributes();
            systemAttributes.setStringAttribute(RELEASE_VERSION, releaseVersion);
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    private void addSuperToSubclassFrom(String superName) {
        try {
            IAttributeSet systemAttributes = createSystemAttributes();
            // Stored as a Reference object, which getSuperToSubclassFrom unwraps back to the
            // element name.
            systemAttributes.setReferenceAttribute(SUBCLASS_FROM_THIS_SUPER, new Reference(superName));
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    public String getSuperToSubclassFrom() {
        IAttributeSet systemAttributes = (IAttributeSet)getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes != null) {
            Reference ref = (com.bradetec.mf.common.config.Reference)systemAttributes.getAttribute(SUBCLASS_FROM_THIS_SUPER);
            if (ref == null) {
                return null;
            }
            return ref.getElementName();
        }
        return null;
    }

    public final void setTemplate () {
        try {
            IAttributeSet systemAttributes = createSystemAttributes();
            systemAttributes.setBooleanAttribute(IS_TEMPLATE, Boolean.TRUE);
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    /**
     * Rewrites SUPER_REFERENCE to its replacement and renames each subclassed entry to its
     * replacement name, keeping the stored bytes, using the NoHistory setters of AttributeSet.
     */
    private void replaceSubclassingReferences(IReplaceRef replaceSrvc) {
        try {
            IAttributeSet systemAttributes = (IAttributeSet)m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) {
                return;
            }
            //change the super reference
            String superRef = (String)systemAttributes.getAttribute(SUPER_REFERENCE);
            if (superRef != null) {
                ((AttributeSet)systemAttributes).setAttributeObjectNoHistory
                    (SUPER_REFERENCE, replaceSrvc.replace(superRef));
            }
            // Reads the list through getAttributes, while the rest of this method uses the field
            // directly.
            String[] subclassedList = getSubclassedList();
            if (subclassedList.length == 0) {
                return;
            }
            //change the subclassed references
            AttributeSet subclassedItems =
                (AttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            for (int i=0; i<subclassedList.length; i++) {
                //rename the elements in the subclassedList
                subclassedItems.renameNoHistory(subclassedList[i],
                                replaceSrvc.replace(subclassedList[i]));
            }

        }
        catch (Exception e) {
            // The stack trace is printed before the failure is turned into an Error that carries
            // only the exception text.
            e.printStackTrace();
            throw new Error("Subclassing inconsistency: " + e.toString());
        }
    }

    /**
     * Decodes the stored subclassing delta, replaces references inside it, re-encodes it in place,
     * and clears the decoded copy so the next read picks up the rewritten bytes.
     */
    private void replaceSubclassingDelta(IReplaceRef replaceSrvc) {
        try {
            IAttributeSet systemAttributes = (IAttributeSet)m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) {
                return;
            }
            byte[] deltaBytes = (byte[])systemAttributes.getAttribute(SUBCLASSING_DELTA);
            if (deltaBytes == null) {
                return;
            }
            DeltaElement newDelta = DeltaElement.fromBytes(deltaBytes);
            newDelta.replaceReferences(false, replaceSrvc);
            ((AttributeSet)systemAttributes).setAttributeObjectNoHistory
                (SUBCLASSING_DELTA, newDelta.toBytes());
            m_subclassingDelta = null;
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    /**
     * Creates the system set if needed and drops the decoded copy so getSubclassingDelta decodes
     * the new bytes.
     */
    public void setSubclassingDelta(byte[] delta) {
        try {
            IAttributeSet systemAttributes = createSystemAttributes();
            ((AttributeSet)systemAttributes).setAttributeObjectNoHistory(SUBCLASSING_DELTA, delta);
            m_subclassingDelta = null;
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    public boolean isTemplate() {
        return retrieveAttribute(IS_TEMPLATE);
    }

    /**
     * Reads a Boolean flag from the system set; a missing set or a missing value both give false.
     */
    private boolean retrieveAttribute(String attributeName) {
        IAttributeSet systemAttributes = (IAttributeSet)getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes != null) {
            Boolean isTemplate = (Boolean)systemAttributes.getAttribute(attributeName);
            if (isTemplate == null) {
                return false;
            }
            return isTemplate.booleanValue();
        }
        return false;
    }


    /**
     * Hands back the cached object itself, so changes made to it by a caller, as doneUpdate does,
     * show up in later calls until the bytes are replaced.
     */
    public IDeltaElement getSubclassingDelta() {
        if (m_subclassingDelta != null) {
            return m_subclassingDelta;
        }
        IAttributeSet systemAttributes = (IAttributeSet)getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes != null) {
            byte[] deltaBytes = (byte[])systemAttributes.getAttribute(SUBCLASSING_DELTA);
            if (deltaBytes == null) {
                return null;
            }
            m_subclassingDelta = DeltaElement.fromBytes(deltaBytes);
            return m_subclassingDelta;
        }
        return null;
    }

    /**
     * A template/super element was picked.
     *
     */
    public void addSuperAttribute(String superClassName) {
        addSuperAttribute(superClassName, true);
    }

    /**
     * With addIsSubclassedTag false only SUPER_REFERENCE is set, which is how
     * doneUpdateForSubclassing marks an element without flagging it as subclassed.
     */
    public void addSuperAttribute(String superClassName, boolean addIsSubclassedTag) {
        try {
            IAttributeSet systemAttributes = createSystemAttributes();
            //add the attribute indicating that this element is being sublcassed.
            if (addIsSubclassedTag) {
                systemAttributes.setBooleanAttribute(IS_SUBCLASSED_ELEMENT, Boolean.TRUE);
            }
            systemAttributes.setStringAttribute(SUPER_REFERENCE, superClassName);
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
    }

    /**
     * Looks up or creates the system set on the field directly, so it relies on the attributes
     * being in memory.
     */
    private IAttributeSet createSystemAttributes() throws ConfigException {
        IAttributeSet systemAttributes = (IAttributeSet)m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes == null) {
            systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
        }
        return systemAttributes;
    }

    /**
     * Return the delta produced between the previous state and the new state of
     * the element.
     *
     * @return Returns a delta object which represents the delta beween the
     *         previous state and the new state of the element, or null if
     *         doneUpdate was already called; or the element itself if the element
     *         was newly created.
     */
    private IBasicElement doneUpdate( boolean forSubclassing )
        throws ReadOnlyException
    {
        // A repeated call returns null before the read-only check, so freezing twice does not
        // throw.
        if (doneUpdateCalled) {
            return null;
        }
        if (m_readOnly) {
            throw new ReadOnlyException();
        }
        IBasicElement retElement = null;
        if (isNew()) {
            if (forSubclassing) {
                throw new Error("Cannot call doneUpdateForSubclassing() on a new element.");
            }
            retElement = (IBasicElement)this;
        }
        else {
            retElement = (IBasicElement)createDelta(forSubclassing);
        }
        //adjust the subclassing delta to this modification
        DeltaElement subclassingDelta = (DeltaElement)getSubclassingDelta();
        if (!forSubclassing && subclassingDelta != null && retElement instanceof DeltaElement) {
            subclassingDelta.adjustToSubclassedModification
                ((DeltaElement)retElement);
            setSubclassingDelta(subclassingDelta.toBytes());
        }
        setReadOnly(true);
        doneUpdateCalled = true;
        return retElement;
    }

    /**
     * Notify the element that the the Node under it has been changed.
     *
     * @param attributeName           The name of the modified node; must be
     *                                the top level attribute set.
     * @param oldValueExistsNotused   Not used.
     * @param deletionnotUsed         Not used.
     */
    void markModified(String attributeName, boolean oldValueExistsNotused, boolean deletionnotUsed) {
        // Only the top-level set may report changes here; a notification from any other name is
        // treated as an internal error.
        if (!attributeName.equals(ELEMENT_ATTRIBUTES)) {
            throw new Error();
        }

        markTreeModified();
    }

    void delete() {
    }

    Object getNameFromParent(Object listItem) {
        throw new Error();
    }

    /**
     * Set the read-only flag of the element and its attributes.
     */
    public void setReadOnly(boolean readOnly) {
        // Passes the flag down to the attribute set only while it is in memory; offloaded
        // attributes are not touched.
        m_readOnly = readOnly;
        if (m_attributes != null) {
            m_attributes.setReadOnly(readOnly);
        }
    }

    public void applyDelta(IDelta delta) throws AttributeSetTypeException {
        throw new Error("This is not needed in Element and will not be implemented - use doApplyDelta");
    }

    /**
     * Marking the element new makes the next doneUpdate return the whole element instead of a
     * delta.
     */
    public void removeDeltaHistory() {
        m_attributes.removeDeltaHistory();
        m_isNew = true;
    }

    /**
     * The delta must target exactly this version. For example, element version 7 with delta
     * version 7 is applied and the element becomes version 8; delta version 6 throws
     * VersionMisMatchException with true, meaning the delta is older.
     */
    public void doApplyDelta(IDeltaElement deltaElement) throws VersionMisMatchException {
        if (deltaElement.isDeleted()) {
            throw new Error("Tried to apply a deleted delta.");
        }
        long thisVersion = m_identity.getVersion();
        long deltaVersion = deltaElement.getIdentity().getVersion();
        if (deltaVersion != thisVersion) {
            VersionMisMatchException e = new VersionMisMatchException(deltaVersion < thisVersion);
            throw e;
        }

        Object newAttributes = deltaElement.getDeltaAttributes();
        // A full attribute set replaces the current one with a copy owned by this element under
        // the top-level name; a DeltaAttributeSet is applied to the current attributes, which are
        // fetched from the cache if they were offloaded.
        if (newAttributes instanceof AttributeSet) {
            m_attributes = (AttributeSet)((AttributeSet)newAttributes).copy(this, ELEMENT_ATTRIBUTES);
            // Re-offloads the new attributes when a cache is set, keeping cached elements free of
            // in-memory attributes.
            cacheAttributes();
        }
        else {
            try {
                m_attributes = (AttributeSet)getAttributes();
                if (m_identity.getVersion() == deltaVersion) {
                        m_attributes.applyDelta((DeltaAttributeSet)newAttributes);
                }
                cacheAttributes();
            }
            catch(AttributeSetTypeException e) {
                throw new Error("Could not apply the delta attribute set: " + e.toString());
            }
        }
        m_identity.setVersion(thisVersion + 1);
    }

    /**
     * Revert the given attributes of the subclassed element subName to the
     * template values.
     */
    public void revertToTemplate(AttributeName[] attributes, String subName) {
        //restore the delta from the super attributes.
        DeltaElement subClassingDelta =
            DeltaElement.fromBytes(getSubclassedDelta(subName));
        ((DeltaAttributeSet)subClassingDelta.getDeltaAttributes()).revertToTemplate(attributes);
        //update the subclassing delta to the newest version
        ElementIdentity id = (ElementIdentity)subClassingDelta.getIdentity();
        id.setVersion(id.getVersion() + 1);
        addSubclassedElement(subName, subClassingDelta.toBytes());
    }

    /**
     * Return the delta produced between the previous state and the new state of
     * the element.
     *
     * @return Returns a delta object which represents the delta beween the
     *         previous state and the new state of the element.
     */
    public IDelta createDelta(boolean forSubclassing) {
        //the new element and the delta element has the same name,element type
        //and release version.
        if (isNew()) {
            throw new Error();
        }

        //This method will be called on subclassed elements when the user modifies
        //an attribute (i.e. with an IS_SUBCLASSED flag)
        //we need to differentiate between these two actions:
        //1. user creating an Element that's to be subclassed
        //2. user modifying an Element that's already subclassed.
        boolean isSubclassedElement = (getSuperElementName() != null);

        Object attributesDelta = null;
        if (m_attributes.isNew()) {
            attributesDelta = m_attributes;
        }
        else {
            attributesDelta = m_attributes.createDelta(forSubclassing || isSubclassedElement);
        }
        // The DeltaElement receives this element's identity object itself, not a clone.
        return new DeltaElement(m_identity, attributesDelta);
    }

    /**
     * Return the identification of the element as an Object. Internal use only.
     *
     * @return An Object containing the identificaton of the element.
     */
    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    /**
     * Return the top level AttributeSet in this Element.
     *
     * @return The AttributeSet that contains the attributes in the top level
     *         of the container.
     */
    public IAttributeSet getAttributes() {
        // Offloaded attributes are fetched from the cache but not stored back in the field, so
        // each call asks the cache again.
        AttributeSet attributes = null;
        if (m_attributes == null && m_cache != null) {
            attributes = (AttributeSet)m_cache.getAttributes(this);
        }
        else {
            attributes = m_attributes;
        }
        return attributes;
    }

    /**
     * Return a writable clone of this object.
     *
     * @return A writable Element object.
     */
    public IElement createWritableClone() {
        // setReadOnly on the clone also makes its in-memory attribute set writable.
        Element element = (Element)deepClone();
        element.setReadOnly(false);
        return element;
    }

    /**
     * The header keeps the deleted flag and a copy of the identity, but no attributes, and it is
     * read-only.
     */
    public Element createHeaderClone() {
        return new Element(m_identity.createClone(), m_deleted);
    }

    /**
     * Create a clone of this object.
     *
     * @return A clone of this object.
     */
    public IElement createClone()
    {
        // Unlike createWritableClone, the clone keeps this element's current read-only state.
        return (Element)deepClone();
    }

    /**
     * Not implemented; always throws an Error.
     */
    public IElement createWritableClone(String elementName, String typeName,
        String releaseVersion)
    {
        throw new Error("Not Implemented");
    }

    /**
     * Return the string representation of the element.
     *
     * @return The string representation of the element.
     */
    public String toString() {
        return "Element " + m_identity.toString();
    }

    /**
     * Throws for deleted elements; a name with zero components returns the whole top-level set.
     */
    public Object getAttribute(AttributeName attributeName) {
		if (isDeleted()) {
			throw new Error("The element is deleted");
		}
			if (attributeName.getComponentCount() == 0) {
				return this.getAttributes();
			}
			else {
				return this.getAttributes().getAttribute(attributeName);
			}
    }

    /**
     * Returns false when the element has no subclassing delta; otherwise the decoded delta
     * decides.
     */
    boolean checkSubclassingDelta(AttributeName name) {
        DeltaElement delta = (DeltaElement)getSubclassingDelta();
        if (delta == null) {
            return false;
        }
        return delta.inSuperElement(name);
    }

    /**
     * Requires a frozen or unchanged element; with no subclassing delta it returns an empty array.
     */
    String[] checkSubclassingDeletedAttributes(AttributeName name) {
        if (isDirty()) {
            throw new Error(m_name + " is modified. Cannot call getDeletedAttributesInThisSubclassed in a modified element.");
        }
        DeltaElement delta = (DeltaElement)getSubclassingDelta();
        if (delta == null) {
            return new String[0];
        }
        return delta.getDeletedAttributes(name);
    }

    /**
     * Returns a map from parent directory name to an ArrayList of the elements in that directory,
     * kept in input order; an unparseable name throws IllegalArgumentException through getEntity.
     */
    public static HashMap groupByParentDir(IDirElement[] elements) {
        // Group the elements by their parent directory.
        HashMap groups = new HashMap();

        for (int i = 0; i < elements.length; i++) {
			//get the parent name
			EntityName eName = getEntity(elements[i].getIdentity().getName());
			String parentName = eName.getParent();

            ArrayList group = (ArrayList)groups.get(parentName);
            if (group == null) {
                group = new ArrayList();
                groups.put(parentName, group);
            }
            group.add(elements[i]);
        }
        return groups;
    }


	/**
	 * Any parsing failure in EntityName is turned into IllegalArgumentException naming the bad
	 * input.
	 */
	private static EntityName getEntity(String name) {
		EntityName entity = null;
		try {
			entity = new EntityName(name);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(name + " is illegal.");
		}
		return entity;
	}


    // ICanReplaceRef interface =========================================

    /**
    * Replace the references in the subclassing information and in the
    * custom attributes.
    */
    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc) {
        // The subclassing delta is rewritten first, then the system references, then the custom
        // attributes; only the last step's result is returned.
        replaceSubclassingDelta(replaceSrvc);
        replaceSubclassingReferences(replaceSrvc);

        //false replaces only custom references
        return m_attributes.replaceReferences(false, replaceSrvc);
    }

    /**
    * Return the delta that removes the given subclassed element from this
    * super element, and remove its subclassing information.
    */
    public DeltaElement findSuperDelta(String subclassedName) {
        // The delta is built from the list taken before removal, because removeSubclassedDelta may
        // delete the whole subclassed set.
        String[] oldSubList = getSubclassedList();
        //get the delta before removing the subclassing information
        DeltaElement superDelta = removeSubToSuperDelta(oldSubList, subclassedName, getIdentity());
        removeSubclassedDelta(subclassedName);
        return superDelta;
    }

    /**
     * Leaves this element writable after cleaning it, and the returned clone, made by createClone,
     * is writable too.
     */
    public Element cleanupSuperElement(boolean deleteAll, boolean clearTemplate) {
        setReadOnly(false);
        cleanupSuperAttributes(deleteAll, clearTemplate);
        return (Element)createClone();
    }

}
