package com.bradetec.mf.common.view.impl;

/**
 * Names and codes of the view element (/_MFSchema/view): its root folder set, the set of each
 * folder and link, and the lists that define and hold their meta attributes.
 */
final class ViewConstants
{
    /**
     * Holds constants only and is never instantiated.
     */
    private ViewConstants()
    {
    }

    /** Name of the directory service element that holds the view. */
    static final String VIEW_ELEMENT = "/_MFSchema/view";

    /** Attribute set of the root folder, in the top attribute set of the view element. */
    static final String ROOT_FOLDER = "_MFRootFolder";

    /** Lists of the meta attribute names defined for folders and for links. */
    static final String FOLDER_ATTRIBUTESSETTYPE = "_MFFolderAttributes";
    static final String LINK_ATTRIBUTESSETTYPE = "_MFLinkAttributes";

    /** Integer attribute of a folder or link set telling which it is. */
    static final String TYPE_ATTR = "_MFType";
    /**
     * These are distinct objects from boxed literals, so compare type values with equals, not ==.
     */
    static final Integer FOLDER_TYPE = new Integer(0);
    static final Integer LINK_TYPE = new Integer(1);

    /** Name as given by the user; folder and link sets are keyed by the lower case name. */
    static final String ORIGINAL_NAME = "ORIGINAL_NAME";

    /** Storage name a link points to. */
    static final String ATTR_LINKOBJECT = "_MFLinkObject";

    /** List of the meta attribute values of a folder or link. */
    static final String ATTRS_VALUES = "_MFAttributesValues";

    /** Folder and link names may not start with this prefix nor hold these characters. */
    static final String MF_PREFIX = "_MF";
    /**
     * Two characters, slash and backslash; the backslash is escaped in the literal.
     */
    static final String RESERVED_CHARACTERS = "/\\";
}
