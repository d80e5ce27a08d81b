package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dv.DatatypeException;
import org.apache.xerces.impl.dv.ValidationContext;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.XSAttributeUseImpl;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * Every member is static and the constructor is private, so the class is used only through parse;
 * the static fields carry state from one builder call to the next during a parse.
 */
public class ConfigTypeDocument {
	/**
	 * Full Xerces property names formed by joining a prefix with a property name; GRAMMAR_POOL is
	 * the key parseSchema uses to attach its grammar pool to the preparser.
	 */
	public static final String 			SYMBOL_TABLE                 = Constants.XERCES_PROPERTY_PREFIX + Constants.SYMBOL_TABLE_PROPERTY;
	public static final String 			GRAMMAR_POOL                 = Constants.XERCES_PROPERTY_PREFIX + Constants.XMLGRAMMAR_POOL_PROPERTY;

	/**
	 * Feature identifiers built by joining a SAX or Xerces prefix with a feature name; parseSchema
	 * turns the first three on and schema full checking off.
	 */
	protected static final String 		NAMESPACES_FEATURE_ID          = Constants.SAX_FEATURE_PREFIX      + Constants.NAMESPACES_FEATURE;
	protected static final String 		VALIDATION_FEATURE_ID          = Constants.SAX_FEATURE_PREFIX      + Constants.VALIDATION_FEATURE;
	protected static final String 		SCHEMA_VALIDATION_FEATURE_ID   = Constants.XERCES_FEATURE_PREFIX   + Constants.SCHEMA_VALIDATION_FEATURE;
	protected static final String 		SCHEMA_FULL_CHECKING_FEATURE_ID = Constants.XERCES_FEATURE_PREFIX  + Constants.SCHEMA_FULL_CHECKING;

	/**
	 * Names matched against the schema by plain string: a config type must sit under the element
	 * named CONFIG_BEAN_ELEMENT_NAME, type derivation walks stop at ANY_TYPE_NAME, and a fixed
	 * attribute named DESCRIPTION_ATTRIBUTE becomes description text rather than a property.
	 */
	private static final String			CONFIG_BEAN_ELEMENT_NAME          = "config-bean";
	private static final String			ANY_TYPE_NAME                    =  "anyType";
	private static final String			ATTRIBUTE_MAP_TYPE_NAME          = "attributeMap";
	private static final String			ATTRIBUTE_LIST_TYPE_NAME         = "attributeList";
	private static final String			DESCRIPTION_ATTRIBUTE            = "description";

	/**
	 * Message fragments, mostly concatenated as prefix + element or type name + suffix, e.g.
	 * INV_ATTR + "timeout" + INV_ATTR_MIXED_CONTENT.
	 */
	private static final String			INV_CFG_TYPE                     = "Invalid configuration type: ";
	private static final String			INV_CFG_TYPE_SIMPLE_CONTENT      = " : simple content: configuration bean element can not contain text.";
	private static final String			INV_CFG_TYPE_MIXED_CONTENT        = " : mixed content: configuration bean element can not contain text.";
	private static final String			INV_CFG_TYPE_UNKNOWN_CONTENT      = " : unknown content type.";
	private static final String			INV_CFG_TYPE_SIMPLE_TYPE          = " : simple type: configuration bean element can not contain text.";

	private static final String			INV_ATTR_MAP                     = "Invalid attribute map type: ";
	private static final String			INV_ATTR_MAP_RPT_ELMT            = " : repeated element: attribute element can occur in attribute map at most once.";
	private static final String			INV_ATTR_MAP_OPTRPT_GRP          = " : optional or repeated all group: a group of attribute elements must occur in attribute map exactly once.";
	private static final String			INV_ATTR_MAP_SEQ_GRP             = " : sequence group: attribute elements of an attribute map must be specified within a choice group.";
	private static final String			INV_ATTR_MAP_WILD_CARD           = " : wild card: an attribute map can not contain a wild card element.";
	private static final String			INV_ATTR_MAP_CHC_GRP             = " : choice group: attribute elements of an attribute map must be specified within a choice group.";
	private static final String			INV_ATTR_MAP_EMPT_GRP            = " : empty group.";
	private static final String			INV_ATTR_MAP_UNK_GRP             = " : unknown group type.";
	
	private static final String			INV_ATTR                         = "Invalid attribute type: ";
	private static final String			INV_ATTR_MIXED_CONTENT            = " : mixed content: attribute element can not contain both text and child elements.";
	private static final String			INV_ATTR_UNK_CONTENT              = " : unknown content type.";
	
	private static final String			INV_ATTR_LIST_TYPE               = " : list simple type: list simple types for attribute values are not supported";
	private static final String			INV_ATTR_UNION_TYPE              = " : union simple type: union simple types for attribute values are not supported";
	private static final String			INV_ATTR_WILDCARD_TYPE           = " : wildcard simple type: wildcard simple types for attribute values are not supported";
	private static final String			INV_ATTR_UNK_TYPE                = " : unknown simple type.";
	
	private static final String			INV_ATTR_WILDCARD_CONTENT        = " : wild card: an attribute map can not contain a wild card element.";
	private static final String			INV_ATTR_CHOICE_CONTENT          = " : choice group: attribute elements of an attribute map must be specified within an all group.";
	private static final String			INV_ATTR_EMPTY_CONTENT           = " : empty group.";
	private static final String			INV_ATTR_UNKNOWN_CONTENT         = " : unknown group type.";
	private static final String			INV_ATTR_PROPERTY_NOT_FIXED      = " : no fixed value: user defined attribute properties must have a fixed value.";
	private static final String			INV_ATTR_DESCRIPTION_NOT_STRING  = " : description not a string: attribute description must be a string.";
	
	private static final String			INV_ATTR_UNSUPPORTED_PRIM_TYPE   = "unsupported primitive type";
	private static final String			INV_ATTR_INVALID_PRIM_TYPE       = "invalid primitive type";
	
	private static final String			INV_ATTR_LIST                    = "Invalid attribute list type: ";
	private static final String			INV_ATTR_LIST_MULT_ELEMS          = " : multiple element types: attribute lists can only contain a single type of element.";

	/**
	 * Clamping bounds for convert2Integer and convert2Long: a value outside the int or long range
	 * is pinned to the nearest end of that range before it is narrowed.
	 */
	protected static final BigDecimal	MAX_INT                        = BigDecimal.valueOf( Integer.MAX_VALUE );  
	protected static final BigDecimal	MIN_INT                        = BigDecimal.valueOf( Integer.MIN_VALUE );  
	 
	protected static final BigDecimal	MAX_LONG                       = BigDecimal.valueOf( Long.MAX_VALUE );  
	protected static final BigDecimal	MIN_LONG                       = BigDecimal.valueOf( Long.MIN_VALUE );  
	
	/**
	 * Server handed to every description, list, map and reference built here; parse sets it before
	 * any building starts, and each later parse call replaces it.
	 */
	protected static ConfigServer 		s_configServer                = null;
	
	/**
	 * Validation context with facet and extra checking off, used to turn the lexical text of a
	 * min/max facet into its actual value. With facet checking on, a bound such as maxExclusive 10
	 * would fail its own facet when the text "10" is validated against that same type.
	 */
	static final ValidationContext s_noFacetContext = new ValidationContext() {		
		public boolean useNamespaces() {return false;}
		public boolean needFacetChecking() {return false;}
		public boolean needExtraChecking() {return false;}
		public boolean needToNormalize() {return true;}
		public boolean isEntityDeclared(String name) {return false;}
		public boolean isEntityUnparsed(String name) {return false;}
		public boolean isIdDeclared(String name) {return false;}
		public void addId(String name) {}
		public void addIdRef(String name) {}
		public String getSymbol(String symbol) {return null;}
		public String getURI(String prefix) {return null;}
		public java.util.Locale getLocale() {return java.util.Locale.getDefault();}
	};
	

	/**
	 * Turns every warning, error and fatal error into an XNIException, so the first diagnostic of
	 * any severity aborts preparsing; parse wraps that exception as a "parse-failed"
	 * ConfigServiceException.
	 */
	static class ErrorHandler
    	implements XMLErrorHandler {

    	//
    	// Public methods
    	//

    	// XMLErrorHandler methods

    	/** Warning. */
    	public void warning(String domain, String key,
    						XMLParseException ex) throws XNIException {
    		// Warnings are not tolerated here: they throw exactly as errors do.
    		error(domain, key, ex);
    	} // warning(String,String,XMLParseException)

    	/** Fatal error. */
    	public void fatalError(String domain, String key,
    						   XMLParseException ex) throws XNIException {
    		error(domain, key, ex);
    	} // fatalError(String,String,XMLParseException)

    	/** Error. */
    	public void error(String domain, String key,
    					  XMLParseException ex) throws XNIException {
    		// The message has the form path:line:column, text; the line reported is one more than
    		// the number the exception gives, and the scheme is cut from the system id.
    		throw new XNIException(stripScheme(ex.getExpandedSystemId()) + ":" + 
    		                       (ex.getLineNumber()+1) + ":" + ex.getColumnNumber() + ", " +
    		                       ex.getMessage() + " See W3C Recommendation '" + 
    		                       domain + "'", ex);
    		
    	} // error(String,String,XMLParseException)

        /**
         * Drops everything up to and including the first colon, e.g. "file:/cfg/app.xsd" becomes
         * "/cfg/app.xsd"; an id with no colon is returned as it is.
         */
        private String stripScheme(String systemId) {
            int schemeEnd = systemId.indexOf(":");
            if (schemeEnd >= 0) {
                return systemId.substring(schemeEnd + 1);   // +1 for the ':'
            }
            else {
                return systemId;
            }
        }

    } // class ErrorHandler		
	
	
	/**
	 * Percent-encodes only spaces, e.g. "my cfg/a.xsd" becomes "my%20cfg/a.xsd"; every other
	 * character is copied unchanged.
	 */
	private static String quoteSpaces( String systemId ) {
		StringBuffer quotedSystemId = new StringBuffer();
		for( int i = 0; i < systemId.length(); i++ ) {
			char ch = systemId.charAt( i );
			if( ch == ' ' )	quotedSystemId.append( "%20" );
			else quotedSystemId.append( ch );
		}
		return quotedSystemId.toString();	
	}

   	/**
   	 * Holds the XSModel built from one schema grammar together with the version and location
   	 * recorded for the whole document; every element in it reports that same version.
   	 */
   	static class ConfigSchema {
		
		protected XSModel xsModel = null;
		protected String version = null;
		protected String location = null;
		
		/**
		 * The XSModel is built once here from the grammar; the getters below query it by component
		 * kind.
		 */
		public ConfigSchema( SchemaGrammar grammar, String version, String location ) {
			xsModel = grammar.toXSModel();
			this.version = version;
			this.location = location;
		}
		
		public XSNamedMap getGlobalAttrDecls() { return xsModel.getComponents( XSConstants.ATTRIBUTE_DECLARATION ); }
		public XSNamedMap getGlobalAttrGrpDecls() { return xsModel.getComponents( XSConstants.ATTRIBUTE_GROUP ); }
		public XSNamedMap getGlobalElemDecls() { return xsModel.getComponents( XSConstants.ELEMENT_DECLARATION  ); }
		public XSNamedMap getGlobalGroupDecls() { return xsModel.getComponents( XSConstants.MODEL_GROUP_DEFINITION ); }
		public XSNamedMap getGlobalNotationDecls() { return xsModel.getComponents( XSConstants.NOTATION_DECLARATION ); }
		public XSNamedMap getGlobalIDConstraintDecls() { return xsModel.getComponents( XSConstants.IDENTITY_CONSTRAINT ); }
		public XSNamedMap getGlobalTypeDecls() { return xsModel.getComponents( XSConstants.TYPE_DEFINITION ); }
		
		/**
		 * elemName is ignored: the version belongs to the document, not to each element.
		 */
		public String getElementVersion( String elemName ) { return version; }
		public String getElementDocumentLocation( String elemName ) { return getLocation( elemName ); }
		
		/**
		 * Maps three special element names to a sibling schema file, chosen by whether the
		 * normalised location contains a "/mf/" segment; any other name gets the location itself.
		 * Example: "C:\cfg\app\X.xsd" is first rewritten to "C:/cfg/app/X.xsd", which has no
		 * "/mf/", so MF_COMPONENT yields "../mf/Component.xsd".
		 */
		private String getLocation( String elemName ) {
			// Backslashes are replaced in the stored field itself, so the rewritten location also
			// holds for later calls and for other element names.
			location = location.replace( '\\', '/' );
			if( elemName.equals( "MF_COMPONENT" ) ) {
				if( location.indexOf( "/mf/" ) == -1 ) return "../mf/Component.xsd";
				else return "./Component.xsd";
			}
			else if( elemName.equals( "MF_APPLICATION_COMPONENT" ) ) {
				if( location.indexOf( "/mf/" ) == -1 ) return "../mf/ApplicationComponent.xsd";
				else return ( "./ApplicationComponent.xsd" );
			}
			else if( elemName.equals( "MF_FRAMEWORK_COMPONENT" ) ) {
				if( location.indexOf( "/mf/" ) == -1 ) return "../mf/FrameworkComponent.xsd";
				else return ( "./FrameworkComponent.xsd" );
			}
			else return location;
		}
		
	}

	/**
	 * Preparses one schema document into a SchemaGrammar and wraps it; a null grammar from the
	 * preparser yields a null result, which parse treats as nothing to import. Failure to open or
	 * read the document becomes a ConfigServiceException, while schema errors surface as
	 * XNIException from ErrorHandler.
	 */
	private static ConfigSchema parseSchema( String namespaceURI, String schemaDocURL ) throws ConfigServiceException { 

        // step 1: parse the schema document and generate grammars
        
        SymbolTable symbolTable = new SymbolTable();
        // Both strings go into the symbol table the preparser shares, and schemaDocURL is replaced
        // by the string the table returns for it.
        symbolTable.addSymbol( namespaceURI );
        schemaDocURL = symbolTable.addSymbol( schemaDocURL );      	

        // Only the XML Schema grammar type is registered, so preparseGrammar below can only
        // produce schema grammars.
        XMLGrammarPreparser preparser = new XMLGrammarPreparser( symbolTable );
        preparser.registerPreparser( XMLGrammarDescription.XML_SCHEMA, null );
        XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
        XMLEntityManager entityManager = new XMLEntityManager(); 
        preparser.setErrorHandler( new ErrorHandler() );
        preparser.setEntityResolver( entityManager );
        // The grammar pool is created per call, so grammars from one parse are not reused by the
        // next.
        preparser.setProperty( GRAMMAR_POOL, grammarPool );
    	preparser.setFeature( NAMESPACES_FEATURE_ID, true );
    	preparser.setFeature( VALIDATION_FEATURE_ID, true );
    	preparser.setFeature( SCHEMA_VALIDATION_FEATURE_ID, true );
	preparser.setFeature( SCHEMA_FULL_CHECKING_FEATURE_ID, false );

		// Kept before "file:" may be prepended below, so the location hint stored on each type has
		// no added prefix.
		String originalUrl = schemaDocURL;
		String version = ConfigBeanDocument.parseVersion( schemaDocURL );
		
		XMLInputSource is = null;
		try {
			// A URL not already starting with "file:" is treated as a file path, e.g.
			// "/cfg/app.xsd" becomes "file:/cfg/app.xsd".
			if( schemaDocURL.startsWith( "file:" ) == false ) schemaDocURL = "file:" + schemaDocURL;
			URL basePath = new URL( schemaDocURL );
            is = new XMLInputSource( null, schemaDocURL, null, basePath.openStream(), null );
		}
		catch( IOException ioe ) {
			// Covers both a malformed URL and a failure to open the stream, since
			// MalformedURLException is an IOException.
			throw new ConfigServiceException( "cant-open-schema-document", new Object[] { schemaDocURL }, ioe );
		}
		
        SchemaGrammar grammar = null;
		try {
        	grammar =
            	(SchemaGrammar)preparser.preparseGrammar( XMLGrammarDescription.XML_SCHEMA, is );
		}
		catch( IOException ioe ) {
			throw new ConfigServiceException( "parse-failed", new Object[] { schemaDocURL }, ioe );
		}
        

        // step 2: create the schema object that queries these grammars
        ConfigSchema configSchema = null;
		if( grammar != null ) configSchema = new ConfigSchema( grammar, version, originalUrl );
		
        return configSchema;
    }	
	
	/**
	 * Walks the substitution-group heads starting above decl, so the config-bean element itself
	 * does not count while a member at any depth under it does. Example: with B in A's group and A
	 * in config-bean's group, B and A give true and config-bean gives false.
	 */
	private static boolean isConfigBeanDecl( XSElementDeclaration decl ) {
		XSElementDeclaration parent = decl.getSubstitutionGroupAffiliation();
		while( parent != null && ! parent.getName().equals( CONFIG_BEAN_ELEMENT_NAME ) ) {
			parent = parent.getSubstitutionGroupAffiliation();
		}
		return ( parent != null );
	}
	
	/**
	 * Starts from the base of the element's type, not the type itself, and stops at the type named
	 * anyType; true only if some type on that chain is named attributeMap.
	 */
	private static boolean isAttributeMapDecl( XSElementDeclaration decl ) {
		XSTypeDefinition baseType = decl.getTypeDefinition().getBaseType();
		while( ! baseType.getName().equals( ANY_TYPE_NAME ) ) {
			if( baseType.getName().equals( ATTRIBUTE_MAP_TYPE_NAME ) ) return true;
			baseType = baseType.getBaseType();
		}
		return false;
	}
	
	/**
	 * Same walk as isAttributeMapDecl, matching the name attributeList instead.
	 */
	private static boolean isAttributeListDecl( XSElementDecl elemDecl ) {

		XSTypeDefinition baseType = elemDecl.getTypeDefinition().getBaseType();
		while( ! baseType.getName().equals( ANY_TYPE_NAME ) ) {
			if( baseType.getName().equals( ATTRIBUTE_LIST_TYPE_NAME ) ) return true;
			baseType = baseType.getBaseType();
		}
		return false;
	}
	
    /**
     * Fills cfgType from a config-bean element: its type is always IAttributeMap, the element's
     * nillable flag, fixed or default value and schema names become properties, and the content
     * must be a complex type whose particle is an all model group. The group's elements are then
     * described one by one into cfgType's attribute description map.
     */
    public static void buildConfigType( ConfigTypeImpl cfgType, XSElementDeclaration cfgDecl ) throws ConfigServiceException {

    	// Class objects are looked up by name on first use and cached in the static field for
    	// later calls.
    	cfgType.setType( ( iAttributeMapClass == null ? iAttributeMapClass = classForName( "com.bradetec.mx.config.IAttributeMap" ) : iAttributeMapClass ) );

		cfgType.setProperty( "mx.config.nillable", new Boolean( cfgDecl.getNillable() ) );
		
		// Fixed and default are tested separately; a declaration carries at most one of the two
		// constraint types, so at most one of these properties is set.
		if( cfgDecl.getConstraintType() == XSConstants.VC_FIXED ) {
			cfgType.setProperty( "mx.config.fixed", convertValue( ((XSElementDecl)cfgDecl).fDefault.actualValue, cfgDecl.getTypeDefinition() ) );
		}
		
		if ( cfgDecl.getConstraintType() == XSConstants.VC_DEFAULT ) {
			Object value = convertValue( ((XSElementDecl)cfgDecl).fDefault.actualValue, cfgDecl.getTypeDefinition() );
			// The converted default is also echoed to standard error for each config type that
			// declares one.
			System.err.println( "ConfigType: name = " + cfgDecl.getName() + ": " + "mx.config.default" + " = " + value );
			cfgType.setProperty( "mx.config.default", value );
		}
		
		// Unlike addElementProperties, the namespace stored here is the element's own namespace,
		// not its type's.
		cfgType.setProperty( "mx.config.schemaTypeName", cfgDecl.getTypeDefinition().getName() );
		cfgType.setProperty( "mx.config.schemaNamespace", cfgDecl.getNamespace() );

		// A simple-typed config element could only hold text, which a config type may not contain.
		if( cfgDecl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE ) {
			throw new ConfigServiceException( INV_CFG_TYPE_SIMPLE_CONTENT +
											  cfgDecl.getName() + INV_CFG_TYPE_SIMPLE_TYPE );
		}
		
		XSComplexTypeDefinition cType = (XSComplexTypeDefinition)cfgDecl.getTypeDefinition();
		// The particle's term must be a model group; a wildcard or a lone element term is rejected
		// here.
		if( cType.getParticle().getTerm() instanceof XSModelGroup == false )
			throw new ConfigServiceException( INV_CFG_TYPE + cfgDecl.getName() + ':' + " the element declaring this config type does not contain model group" + ": " +
											  "the item in a config type must be declared within a model group." );
		XSModelGroup cgroup = (XSModelGroup)cType.getParticle().getTerm();
		// Only an all group is accepted for a config type; sequence and choice groups are
		// rejected, although composite attributes allow them.
		if( cgroup.getCompositor() != XSModelGroup.COMPOSITOR_ALL )
			throw new ConfigServiceException( INV_CFG_TYPE + cfgDecl.getName() + ':' + " the element declaring this config type does not contain sequence model group" + ": " +
											  "the items in a config type must be declared within an all model group." );

		// Recursion starts here: each element of the group becomes one attribute description, and
		// composite ones descend further.
		buildAttributeMapDescription( cfgType.getAttributeDescriptions(), cgroup );
	}
	
	//
	// attribute map type
	//

	static Class iAttributeMapClass = null;
	
	/**
	 * Entry for enumerated maps: the group must be an all group, and each element in it may occur
	 * at most once.
	 */
	private static void buildAttributeMapDescription( AttributeDescriptionMapImpl ad, XSModelGroup cfgGroup ) throws ConfigServiceException {
		if( cfgGroup.getCompositor() != XSModelGroup.COMPOSITOR_ALL )
			throw new ConfigServiceException( INV_ATTR_LIST + ": element declaration's type does not contain sequence model group" + ": " +
											  "the items in an attribute map type must be declared within an all model group." );
		
		_buildAttributeMapDescription( ad, cfgGroup, true );
	}
	
	/**
	 * Entry for unenumerated maps: the group must be a choice group, and no per-element occurrence
	 * limit is applied, so a choice member may repeat.
	 */
	private static void buildUnenumAttributeMapDescription( AttributeDescriptionMapImpl ad, XSModelGroup cfgGroup ) throws ConfigServiceException {
		if( cfgGroup.getCompositor() != XSModelGroup.COMPOSITOR_CHOICE )
			throw new ConfigServiceException( INV_ATTR_LIST + ": element declaration's type does not contain sequence model group" + ": " +
											  "the items in an attribute map type must be declared within an all model group." );
		
		_buildAttributeMapDescription( ad, cfgGroup, false );
	}	
	
	/**
	 * Shared body of both map builders: for each particle in group order it requires an element
	 * term, builds that element's description recursively and records the particle's minOccurs and
	 * maxOccurs as Long properties, storing the description under the element's local name.
	 * checkCnt true rejects any particle allowed to occur more than once.
	 */
	private static void _buildAttributeMapDescription( AttributeDescriptionMapImpl ad, XSModelGroup cfgGroup, boolean checkCnt ) throws ConfigServiceException {
		XSObjectList particles = cfgGroup.getParticles();
		for( int i=0; i<particles.getLength(); i++ ) {
			XSParticle particle = (XSParticle)particles.item( i );
			// Example: in an all group, an element with maxOccurs 2 fails here while one with
			// maxOccurs 1 passes.
			if ( checkCnt == true && particle.getMaxOccurs() > 1 )
				throw new ConfigServiceException( INV_ATTR_MAP + INV_ATTR_MAP_RPT_ELMT );
			if ( particle.getTerm() instanceof XSElementDeclaration == false ) {
				throw new ConfigServiceException( INV_ATTR_LIST + ": " + 
                                                  "model group contains non-element particle" + ": " +
												  "the items in an attribute map type must be declared " +
                                                  "as elements directly within an all model group." );
			}
			XSElementDeclaration elemDecl = (XSElementDeclaration)particle.getTerm(); 
			// Each child description is created with the server stored by parse.
			AttributeDescriptionImpl mapped = new AttributeDescriptionImpl( s_configServer );
			// Recursion point: a composite child fills its own nested map or list before it is
			// stored in ad.
			buildAttributeDescription( mapped, elemDecl );
			mapped.setProperty( "mx.config.minOccurs", new Long( particle.getMinOccurs() ) );
			mapped.setProperty( "mx.config.maxOccurs", new Long( particle.getMaxOccurs() ) );
			ad.setAttributeDescription( elemDecl.getName(), mapped );
		}
	}
	
	//
	// attribute description
	//

	private static void buildAttributeDescription( AttributeDescriptionImpl ad, XSElementDeclaration elemDecl ) throws ConfigServiceException {
		
		// Complex types are dispatched on content type: empty content becomes a bare map or list,
		// simple content an atomic value, and element-only content a nested list or map; mixed and
		// unknown content are rejected.
		if( elemDecl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE ) {
			switch( ((XSComplexTypeDefinition)elemDecl.getTypeDefinition()).getContentType() ) {
				case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
					buildEmptyAttributeDescription( ad, elemDecl );
					break;
				case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
					buildAtomicAttributeDescription( ad, elemDecl );
					break;
				case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
					buildCompositeAttributeDescription( ad, elemDecl );
					break;
				case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
					throw new ConfigServiceException( INV_ATTR + elemDecl.getName() + INV_ATTR_MIXED_CONTENT );
				default:
					throw new ConfigServiceException( INV_ATTR + elemDecl.getName() + INV_ATTR_UNK_CONTENT );
			}
		}
		else {
			// A simple-typed element has no attributes, so only the atomic type is described and
			// no user-defined properties are read.
			buildAtomicAttributeDescription( ad, (XSSimpleTypeDefinition)elemDecl.getTypeDefinition() );
		}
		// Element-level properties are added last, for every content kind that did not throw.
		addElementProperties( ad, elemDecl );
	}
	
	/**
	 * Records nillable, the fixed or default value converted through convertValue, and the element
	 * type's name and namespace; the type name is null for an anonymous type.
	 */
	private static void addElementProperties( IAttributeDescription ad, XSElementDeclaration elemDecl ) throws ConfigServiceException {
		
		// nillable
		((AttributeDescriptionImpl)ad).setProperty( "mx.config.nillable", new Boolean( elemDecl.getNillable() ) );
		
		// default or fixed value 
		if( elemDecl.getConstraintType() == XSConstants.VC_FIXED ) {
			((AttributeDescriptionImpl)ad).setProperty( "mx.config.fixed", convertValue( (( XSElementDecl )elemDecl ).fDefault.actualValue, elemDecl.getTypeDefinition() ) );
		}
		else if( elemDecl.getConstraintType() == XSConstants.VC_DEFAULT ) {
			// Default values are converted exactly as fixed ones are, e.g. a default of "30" on an
			// int-derived type becomes Integer 30.
			Object value = convertValue( (( XSElementDecl )elemDecl ).fDefault.actualValue, elemDecl.getTypeDefinition() );
			((AttributeDescriptionImpl)ad).setProperty( "mx.config.default", value );
		}
		
		// type and namespace
		((AttributeDescriptionImpl)ad).setProperty( "mx.config.schemaTypeName", elemDecl.getTypeDefinition().getName() );
		((AttributeDescriptionImpl)ad).setProperty( "mx.config.schemaNamespace", elemDecl.getTypeDefinition().getNamespace() );
	}
	
	//
	// add user defined properties to an attribute description
	//
	
	private static void addUserDefinedAttributeProperties( AttributeDescriptionImpl ad, XSElementDeclaration elemDecl ) throws ConfigServiceException {
		// Reads each attribute use of the element's complex type; only attributes with a fixed
		// value contribute.
		XSObjectList attrMap = ((XSComplexTypeDefinition)elemDecl.getTypeDefinition()).getAttributeUses();
		for( int i=0; i<attrMap.getLength(); i++ ) {
			XSAttributeUse attributeUse = (XSAttributeUse)attrMap.item( i );
			XSAttributeDeclaration userDefAttr = attributeUse.getAttrDeclaration();
			Object value = null;
			// The fixed value on the use is checked first, so it wins over a fixed value on the
			// attribute declaration it refers to.
			if( attributeUse.getConstraintType() == XSConstants.VC_FIXED ) {
				value = convertValue( ((XSAttributeUseImpl)attributeUse).fDefault.actualValue, userDefAttr.getTypeDefinition() );
			}
			else if( userDefAttr.getConstraintType() == XSConstants.VC_FIXED ) {
				value = convertValue( ( ( XSAttributeDecl )userDefAttr ).getValInfo().actualValue, userDefAttr.getTypeDefinition() );
			}
			else { // not fixed
				// Attributes with only a default or no value constraint are skipped without error.
				continue;
			}
			
			// A fixed description attribute must convert to a String and sets the description
			// text; any other fixed attribute becomes a property named after the attribute, e.g.
			// units fixed to "ms" gives property units = "ms".
			if( userDefAttr.getName().equals( DESCRIPTION_ATTRIBUTE ) ) {
				if( value instanceof String == false )
					throw new ConfigServiceException( INV_ATTR + elemDecl.getName() + INV_ATTR_DESCRIPTION_NOT_STRING );
				ad.setDescription( (String)value );
			}
			else {
				ad.setProperty( userDefAttr.getName(), value );
			}
		}		
	}
	
	//
	// empty attribute description
	//
	
	static Class iAttributeListClass = null;
	
	/**
	 * Empty content: the element becomes a map if its type derives from a type named attributeMap,
	 * otherwise a list, and its fixed attributes become properties.
	 */
	private static void buildEmptyAttributeDescription( AttributeDescriptionImpl ad, XSElementDeclaration elemDecl ) throws ConfigServiceException {
		if( isAttributeMapDecl( elemDecl ) ) {
			ad.setType( ( iAttributeMapClass == null ? iAttributeMapClass = classForName( "com.bradetec.mx.config.IAttributeMap" ) : iAttributeMapClass ) );
		}
		else {
			ad.setType( ( iAttributeListClass == null ? iAttributeListClass = classForName( "com.bradetec.mx.config.IAttributeList" ) : iAttributeListClass ) );
		}
		addUserDefinedAttributeProperties( ad, elemDecl );
	}
	
	//
	// atomic attribute type
	//
	
	private static void buildAtomicAttributeDescription( AttributeDescriptionImpl ad, XSElementDeclaration elemDecl ) throws ConfigServiceException {
		// Simple content: only atomic simple types are accepted; list, union and absent varieties
		// raise ConfigServiceException, and any other variety raises Error.
		XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)elemDecl.getTypeDefinition();
		
		switch( complexType.getSimpleType().getVariety() ) {
			case XSSimpleTypeDefinition.VARIETY_ATOMIC:
				buildAtomicAttributeDescription( ad, complexType.getSimpleType() );
				// User-defined properties are read only after the atomic type is set, and only on
				// this complex-type path.
				addUserDefinedAttributeProperties( ad, elemDecl );
				break;
			case XSSimpleTypeDefinition.VARIETY_LIST:
				throw new ConfigServiceException( INV_ATTR + complexType.getName() + INV_ATTR_LIST_TYPE );
			case XSSimpleTypeDefinition.VARIETY_UNION:
				throw new ConfigServiceException( INV_ATTR + complexType.getName() + INV_ATTR_UNION_TYPE );
			case XSSimpleTypeDefinition.VARIETY_ABSENT:
				throw new ConfigServiceException( INV_ATTR + complexType.getName() + INV_ATTR_WILDCARD_TYPE );
			default:
				throw new Error( INV_ATTR + complexType.getName() + INV_ATTR_UNK_TYPE );
		}
	}
	
	/**
	 * Sets the Java class and primitive type name, then stores each facet whose bit is set in the
	 * defined-facets mask as an mx.config property. Length and digit facets become Long values
	 * parsed from their lexical text, pattern and enumeration become lists, and the four bounds
	 * are validated to actual values and converted like element values.
	 */
	private static void buildAtomicAttributeDescription( AttributeDescriptionImpl ad, XSSimpleTypeDefinition atomicType ) throws ConfigServiceException {

		// Must run before getSimpleTypeName: unsupported kinds such as double are rejected here
		// first.
		ad.setType( getAtomicClassType( atomicType ) );
		ad.setProperty( "mx.config.simpleTypeName", getSimpleTypeName( ((XSSimpleType)atomicType).getPrimitiveKind() ) );

		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_WHITESPACE) != 0 ) {
			
			try {
				// The numeric whitespace code returned by the Xerces simple type is stored, not a
				// facet name.
				ad.setProperty( "mx.config.whiteSpace", new Long( ((XSSimpleType)atomicType).getWhitespace() ) );
			}
			catch( DatatypeException de ) {
				// DatatypeException is rewrapped as ConfigTypeException with the same key and
				// arguments.
				throw new ConfigTypeException( de.getKey(), de.getArgs(), de );
			}
		}

		// length
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_LENGTH) != 0 ) {
			// A null lexical value is stored as 0, e.g. length "8" gives Long 8 and a missing text
			// gives Long 0; the other length and digit facets below follow the same rule.
			ad.setProperty( "mx.config.length", new Long( atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_LENGTH ) == null ? "0" : atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_LENGTH ) ) );
		}
		
		// minLength
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MINLENGTH) != 0 ) {
			ad.setProperty( "mx.config.minLength", new Long( atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MINLENGTH ) == null ? "0" : atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MINLENGTH ) ) );
		}
		
		// maxLength
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MAXLENGTH) != 0 ) {
			ad.setProperty( "mx.config.maxLength", new Long( atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MAXLENGTH ) == null ? "0" : atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MAXLENGTH ) ) );
		}
		
		// totalDigits
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_TOTALDIGITS) != 0 ) {
			ad.setProperty( "mx.config.totalDigits", new Long( atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_TOTALDIGITS ) == null ? "0" : atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_TOTALDIGITS ) ) );
		}

		// fractionDigits
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_FRACTIONDIGITS) != 0 ) {
			ad.setProperty( "mx.config.fractionDigits", new Long( atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_FRACTIONDIGITS ) == null ? "0" : atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_FRACTIONDIGITS ) ) );
		}
		
		// pattern, enumeration, min/max values
		
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_PATTERN) != 0 ) {
			// Each pattern string is compiled with the Xerces regular expression class and stored
			// as a map of pattern and options; an empty pattern list adds no property.
			StringList patterns = atomicType.getLexicalPattern();
			if( patterns.getLength() > 0 ) {
				ad.setProperty( "mx.config.pattern", buildPatternDescription( patterns ) );
			}
		}
		
		// Enumeration values are kept as their lexical strings, not converted to the type's Java
		// class.
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_ENUMERATION) != 0 ) {
			ad.setProperty( "mx.config.enumeration", buildEnumerationDescription( atomicType.getLexicalEnumeration() ) );
		}
		
		// The facet text is validated without facet checks to get the actual value, then passed
		// through convertValue; e.g. maxInclusive "100" on a type derived from int becomes Integer
		// 100.
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MAXINCLUSIVE) != 0 ) {
			try {
				String value =  atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MAXINCLUSIVE ); 
				ad.setProperty( "mx.config.maxInclusive", 
				convertValue( ((XSSimpleType)atomicType).validate( value, s_noFacetContext, null ), atomicType ) );

			}
			catch( DatatypeException de ) {
				throw new ConfigTypeException( de.getKey(), de.getArgs(), de );
			}
		}
		
		// Same conversion as maxInclusive; turning facet checks off matters most for the exclusive
		// bounds, whose own value lies outside the allowed range.
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE) != 0 ) {
			try {
				String lexicalValue = atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE ); 
				ad.setProperty( "mx.config.maxExclusive", 
				convertValue( ((XSSimpleType)atomicType).validate( lexicalValue, s_noFacetContext, null ), atomicType ) );
			}
			catch( DatatypeException de ) {
				throw new ConfigTypeException( de.getKey(), de.getArgs(), de );
			}
		}
		
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MINEXCLUSIVE) != 0 ) {
			try {
				String lexicalValue = atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MINEXCLUSIVE ); 
				ad.setProperty( "mx.config.minExclusive", 
				convertValue( ((XSSimpleType)atomicType).validate( lexicalValue, s_noFacetContext, null ), atomicType ) );
			}
			catch( DatatypeException de ) {
				throw new ConfigTypeException( de.getKey(), de.getArgs(), de );
			}
		}
		
		if( (atomicType.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MININCLUSIVE) != 0 ) {
			try {
				String lexicalValue = atomicType.getLexicalFacetValue( XSSimpleTypeDefinition.FACET_MININCLUSIVE );
				ad.setProperty( "mx.config.minInclusive", 
				convertValue( ((XSSimpleType)atomicType).validate( lexicalValue, s_noFacetContext, null ), atomicType ) );
			}
			catch( DatatypeException de ) {
				throw new ConfigTypeException( de.getKey(), de.getArgs(), de );
			}
		}

	}
	
	//
	// attribute list type
	//
	
	private static void buildAttributeListDescription( AttributeDescriptionMapImpl ad, XSModelGroup cfgGroup ) throws ConfigServiceException {
		// A list item must come from a sequence holding exactly one particle whose term is an
		// element; its description is stored under the element's name with the particle's
		// occurrence bounds. Example: a sequence of one item element with maxOccurs 10 gives one
		// description whose mx.config.maxOccurs is 10.
		if( cfgGroup.getCompositor() != XSModelGroup.COMPOSITOR_SEQUENCE )
			throw new ConfigServiceException( INV_ATTR_LIST + ": element declaration's type does not contain sequence model group" + ": " +
											  "the item in an attribute list must be declared within a sequence model group." );
		if( cfgGroup.getParticles().getLength() != 1 )
			throw new ConfigServiceException( INV_ATTR_LIST + ": element declaration's type does not contain single particle " + ": " +
											  "an attribute list type must be declared with a single list item." );
		XSParticle particle = (XSParticle)cfgGroup.getParticles().item( 0 );
		if( particle.getTerm() instanceof XSElementDeclaration == false )
			throw new ConfigServiceException( INV_ATTR_LIST + ": element declaration's type does not contain element declaration " + ": " +
											  "the type of list item in an attribute list must be declared using a single element declaration." );
		XSElementDeclaration elemDecl = (XSElementDeclaration)particle.getTerm();
		AttributeDescriptionImpl mapped = new AttributeDescriptionImpl( s_configServer );
		buildAttributeDescription( mapped, elemDecl );
		mapped.setProperty( "mx.config.minOccurs", new Long( particle.getMinOccurs() ) );
		mapped.setProperty( "mx.config.maxOccurs", new Long( particle.getMaxOccurs() ) );
		ad.setAttributeDescription( elemDecl.getName(), mapped );	
	}
	
	//
	// composite attribute type
	//
	
	private static void buildCompositeAttributeDescription( AttributeDescriptionImpl ad, XSElementDeclaration elemDecl ) throws ConfigServiceException {
		if( elemDecl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE )
			throw new ConfigServiceException(
				INV_ATTR + elemDecl.getName() + ": " +
				"element declaration is a simple type"+ ": " +
				"composite attribute type must be declared using a complex element type." );
		XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)elemDecl.getTypeDefinition();
		if( complexType.getParticle().getTerm() instanceof XSModelGroup == false )
			throw new ConfigServiceException(
				INV_ATTR + elemDecl.getName() + ": " +
				"element declaration's type does not contain model group"+ ": " +
				"the item in a composite attribute type must be declared within a model group." );
		// The compositor decides the kind: sequence gives a list, choice an unenumerated map, and
		// all an enumerated map; any other compositor is rejected.
		XSModelGroup cfgGroup = (XSModelGroup)complexType.getParticle().getTerm();
		
		switch( cfgGroup.getCompositor() ) {
			case XSModelGroup.COMPOSITOR_SEQUENCE:
				ad.setType( ( iAttributeListClass == null ? iAttributeListClass = classForName( "com.bradetec.mx.config.IAttributeList" ) : iAttributeListClass ) );
				buildAttributeListDescription( ad.getAttributeDescriptions(), cfgGroup );
				break;
			case XSModelGroup.COMPOSITOR_CHOICE:
				ad.setType( ( iAttributeMapClass == null ? iAttributeMapClass = classForName( "com.bradetec.mx.config.IAttributeMap" ) : iAttributeMapClass ) );
				buildUnenumAttributeMapDescription( ad.getAttributeDescriptions(), cfgGroup );
				// Marks maps built from a choice group, the only kind built without the
				// at-most-once occurrence check.
				ad.setProperty( "mx.config.unenumMap", new Boolean( true ) );
				break;
			case XSModelGroup.COMPOSITOR_ALL:
				ad.setType( ( iAttributeMapClass == null ? iAttributeMapClass = classForName( "com.bradetec.mx.config.IAttributeMap" ) : iAttributeMapClass ) );
				buildAttributeMapDescription( ad.getAttributeDescriptions(), cfgGroup );
				break;
			default:
				throw new ConfigServiceException(
					INV_ATTR_LIST + elemDecl.getName() + ": " +
					"element declaration's type contains unknown model group type" + ": " +
					"the item in a composite attribute type must be declared within a model group." );
		}
		// Fixed attributes on the composite element itself are added after its nested
		// descriptions.
		addUserDefinedAttributeProperties( ad, elemDecl );
	}

	//
	// enumeration description: an attribute list containing atomic values supported by a type
	//
	
	private static AttributeListImpl buildEnumerationDescription( StringList enumerationElements ) throws ConfigServiceException {
		// One entry per lexical value, in the order the StringList gives them.
		AttributeListImpl list = new AttributeListImpl( s_configServer );

		for(int i=0; i<enumerationElements.getLength(); i++ ) {
			list.addAttribute( enumerationElements.item( i ) );
		}
		return list;
	}
	
	//
	// pattern description: an attribute list each entry of which is an AttributeMap with pattern string and options
	//
	
	private static AttributeListImpl buildPatternDescription( StringList patterns ) throws ConfigServiceException {
		// One map per pattern, in the order the StringList gives them.
		AttributeListImpl patternList = new AttributeListImpl( s_configServer );
		
		for(int i=0; i<patterns.getLength(); i++ ) {
			patternList.addAttribute( buildRegexDescription( new RegularExpression( patterns.item( i ) )  ) );
		}
		return patternList;
	}
	
	/**
	 * Stores the pattern text and the options string reported by the compiled RegularExpression.
	 */
	private static AttributeMapImpl buildRegexDescription( RegularExpression regex ) throws ConfigServiceException {
		IAttributeMap regexMap = null;
		AttributeMapImpl pattern = new AttributeMapImpl( s_configServer );
		pattern.setAttribute( "mx.config.regex.pattern", regex.getPattern() );
		pattern.setAttribute( "mx.config.regex.options", regex.getOptions() );
		return pattern;
	}
	
	//
	// miscelenious
	//
	
	static Class stringClass = null;
	/**
	 * Lazily filled caches for the Java classes getAtomicClassType returns, each set by
	 * classForName on first use.
	 */
	static Class booleanClass = null;
	static Class integerClass = null;
	static Class longClass = null;
	static Class bigDecimalClass = null;
	static Class dateClass = null;
	static Class byteArrayClass = null;
	static Class iConfigElementClass = null;	
	
	/**
	 * Maps an atomic type's primitive kind to the Java class used for its values: string, boolean,
	 * dateTime, hexBinary and anyURI have fixed classes, decimal splits by derivation, thirteen
	 * other kinds are rejected as unsupported, and unknown kinds raise Error.
	 */
	private static Class getAtomicClassType( XSSimpleTypeDefinition atomicType ) throws ConfigServiceException {
		
		switch( ((XSSimpleType)atomicType).getPrimitiveKind() ) {
			// handled primitive types
			case XSSimpleType.PRIMITIVE_STRING:		
				return ( stringClass == null ? stringClass = classForName( "java.lang.String" ) : stringClass );
			case XSSimpleType.PRIMITIVE_BOOLEAN:
				return ( booleanClass == null ? booleanClass = classForName( "java.lang.Boolean" ) : booleanClass );
			// The int test must precede the long test because every type derived from int also
			// derives from integer. Examples: short, byte and unsignedShort give Integer; long,
			// nonNegativeInteger and unsignedLong give Long; decimal itself gives BigDecimal.
			case XSSimpleType.PRIMITIVE_DECIMAL:
				// for XML Schema "int" and "integer" we will use pojo classes Integer and Long respectively
				if( isIntType( atomicType ) ) {
					return ( integerClass == null ? integerClass = classForName( "java.lang.Integer" ) : integerClass );
				}
				else if( isLongType( atomicType ) ) {
					return ( longClass == null ? longClass = classForName( "java.lang.Long" ) : longClass );
				}
				return ( bigDecimalClass == null ? bigDecimalClass = classForName( "java.math.BigDecimal" ) : bigDecimalClass );
			case XSSimpleType.PRIMITIVE_DATETIME:
				return ( dateClass == null ? dateClass = classForName( "java.util.Date" ) : dateClass );				
			case XSSimpleType.PRIMITIVE_HEXBINARY:
				// hexBinary values are described as byte arrays, matching the conversion in
				// convertValue.
				return ( byteArrayClass == null ? byteArrayClass = classForName( "[B" ) : byteArrayClass );
			case XSSimpleType.PRIMITIVE_ANYURI:
				// anyURI values are described as config elements; convertValue wraps such values
				// in ConfigReference.
				return ( iConfigElementClass == null ? iConfigElementClass = classForName( "com.bradetec.mx.config.IConfigElement" ) : iConfigElementClass );
				
			// unhandled primitive types
			case XSSimpleType.PRIMITIVE_DOUBLE:
			case XSSimpleType.PRIMITIVE_FLOAT:
			case XSSimpleType.PRIMITIVE_DURATION:
			case XSSimpleType.PRIMITIVE_TIME:
			case XSSimpleType.PRIMITIVE_DATE:
			case XSSimpleType.PRIMITIVE_GYEARMONTH:
			case XSSimpleType.PRIMITIVE_GYEAR:
			case XSSimpleType.PRIMITIVE_GMONTHDAY:
			case XSSimpleType.PRIMITIVE_GDAY:
			case XSSimpleType.PRIMITIVE_GMONTH:
			case XSSimpleType.PRIMITIVE_BASE64BINARY:
			case XSSimpleType.PRIMITIVE_QNAME:
			case XSSimpleType.PRIMITIVE_NOTATION:
				throw new ConfigServiceException( INV_ATTR + INV_ATTR_UNSUPPORTED_PRIM_TYPE );
			
			// unknown primitive types
			default: 
				throw new Error( INV_ATTR + INV_ATTR_INVALID_PRIM_TYPE );
		}
	}
	
	/**
	 * Returns the schema name of a primitive kind; double has a name here, but
	 * buildAtomicAttributeDescription never reaches this call for double because
	 * getAtomicClassType has already thrown.
	 */
	private static String getSimpleTypeName( short primitiveKind ) throws ConfigServiceException {
		
		switch( primitiveKind ) {
			// handled primitive types	
			case XSSimpleType.PRIMITIVE_STRING:		
				return( "string" );
				
			case XSSimpleType.PRIMITIVE_BOOLEAN:
				return( "boolean" );
				
			case XSSimpleType.PRIMITIVE_DECIMAL:
				return( "decimal" );
				
			case XSSimpleType.PRIMITIVE_DOUBLE:
				return( "double" );
				
			case XSSimpleType.PRIMITIVE_DATETIME:
				return( "dateTime" );
				
			case XSSimpleType.PRIMITIVE_HEXBINARY:
				return( "hexBinary" );
				
			case XSSimpleType.PRIMITIVE_ANYURI:
				return( "anyURI" );
				
			// unhandled primitive types			
			case XSSimpleType.PRIMITIVE_FLOAT:
			case XSSimpleType.PRIMITIVE_DURATION:
			case XSSimpleType.PRIMITIVE_TIME:
			case XSSimpleType.PRIMITIVE_DATE:
			case XSSimpleType.PRIMITIVE_GYEARMONTH:
			case XSSimpleType.PRIMITIVE_GYEAR:
			case XSSimpleType.PRIMITIVE_GMONTHDAY:
			case XSSimpleType.PRIMITIVE_GDAY:
			case XSSimpleType.PRIMITIVE_GMONTH:
			case XSSimpleType.PRIMITIVE_BASE64BINARY:
			case XSSimpleType.PRIMITIVE_QNAME:
			case XSSimpleType.PRIMITIVE_NOTATION:
				throw new ConfigServiceException( INV_ATTR + INV_ATTR_UNSUPPORTED_PRIM_TYPE );
			
			// unknown primitive types
			default: 
				throw new Error( INV_ATTR + INV_ATTR_INVALID_PRIM_TYPE );
		}
		
	}

	/**
	 * Converts a Xerces actual value to the Java form the descriptions use. The tests run in a
	 * fixed order, int-derived before integer-derived, since an int type matches both. anyURI
	 * values become ConfigReference objects bound to the current server, hexBinary values become
	 * the bytes of their string form in the platform default charset, and any other value is
	 * returned unchanged.
	 */
	private static Object convertValue( Object value, XSTypeDefinition type ) {
		
		if( isIntType( type ) ) {
			return convert2Integer( value );
		}
		else if( isLongType( type ) ) {
			return convert2Long( value );
		}
		else if ( isReferenceType( type ) ) {
			String refValue = value.toString();
			return new ConfigReference( refValue, s_configServer );
		}		
		else if( isByteArrayType( type ) ) {
			return value.toString().getBytes();
		}
		else { // no conversion for other types
			return value;
		}
	}
	
	/**
	 * Parses the value's string form as a BigDecimal, clamps it to the int range and narrows it,
	 * dropping any fraction. Example: 3000000000 from an unsignedInt becomes 2147483647, and
	 * -5000000000 becomes -2147483648.
	 */
	private static Integer convert2Integer( Object value ) {
		BigDecimal num = new BigDecimal( value.toString() );
		BigDecimal intValue = MAX_INT.min( num );
		intValue = MIN_INT.max( intValue );
		
		return new Integer( intValue.intValue() );
	}

	/**
	 * Same clamping with the long range, e.g. 10^20 becomes 9223372036854775807.
	 */
	private static Long convert2Long( Object value ) {
		BigDecimal num = new BigDecimal( value.toString() );
		BigDecimal longValue = MAX_LONG.min( num );
		longValue = MIN_LONG.max( longValue );
		return new Long( longValue.longValue() );
	}
	
	/**
	 * Walks the base-type chain from type itself, skipping anonymous types but continuing past
	 * them, and stops at anyType; true when a type named int or unsignedInt is met. Example: an
	 * anonymous restriction of short passes through short and then int, so it returns true.
	 */
	static boolean isIntType( XSTypeDefinition type ) {
		XSTypeDefinition xsType = type;
		while( xsType != null ) {
			if( xsType.getName() != null ) {
				if( xsType.getName().equals( "anyType" ) )
					break;
				if( xsType.getName().equals( "int" ) || 
				    xsType.getName().equals( "unsignedInt" ) )
				  return true;
			}
			xsType = xsType.getBaseType();
		}
		return false;
	}

	/**
	 * Same walk, matching integer; true for int-derived types as well, which is why callers test
	 * isIntType first.
	 */
	static boolean isLongType( XSTypeDefinition type ) {
		XSTypeDefinition xsType = type;
		while( xsType != null ) {
			if( xsType.getName() != null ) {
				if( xsType.getName().equals( "anyType" ) )
					break;
				if( xsType.getName().equals( "integer" ) )
					return true;
			}
			xsType = xsType.getBaseType();
		}
		return false;
	}

	/**
	 * Same walk, matching anyURI.
	 */
	static boolean isReferenceType( XSTypeDefinition type ) {
		XSTypeDefinition xsType = type;
		while( xsType != null ) {
			if( xsType.getName() != null ) {
				if( xsType.getName().equals( "anyType" ) )
					break;
				if( xsType.getName().equals( "anyURI" ) ) 
					return true;
			}
			xsType = xsType.getBaseType();
		}
		return false;
	}

	
	/**
	 * Same walk, matching hexBinary.
	 */
	static boolean isByteArrayType( XSTypeDefinition type ) {
		XSTypeDefinition xsType = type;
		while( xsType != null ) {
			if( xsType.getName() != null ) {
				if( xsType.getName().equals( "anyType" ) )
					break;
				if( xsType.getName().equals( "hexBinary" ) )
					return true;
			}
			xsType = xsType.getBaseType();
		}
		return false;
	}

	
	/**
	 * Same walk, matching decimal; true for every integer-derived type as well.
	 */
	static boolean isDecimalType( XSTypeDefinition type ) {
		XSTypeDefinition xsType = type;
		while( xsType != null ) {
			if( xsType.getName() != null ) {
				if( xsType.getName().equals( "anyType" ) )
					break;
				if( xsType.getName().equals( "decimal" ) )
					return true;
			}
			xsType = xsType.getBaseType();
		}
		return false;
	}
	
	/**
	 * Keeps, in map order, only the global elements that belong to the config-bean substitution
	 * group; each item is cast to the Xerces XSElementDecl implementation.
	 */
	private static Collection stripNonBeanDecl( XSNamedMap declMap ) {
		List beanDecls = new ArrayList();
		for( int i=0; i<declMap.getLength(); i++ ) {
			XSElementDecl decl = (XSElementDecl)declMap.item( i );
			if (isConfigBeanDecl( decl )) {
				beanDecls.add( decl );
			}
		}
		return beanDecls;
			
	}
	
	/**
	 * Sorts a copy so that a substitution-group head comes before its members. Each element here
	 * has a head, since stripNonBeanDecl kept only such elements, so the head lookups below do not
	 * return null.
	 */
	private static Collection orderElements( Collection elems ) {
		ArrayList orderedList = new ArrayList( elems );
		Collections.sort( orderedList, new Comparator() {
			public int compare(Object obj1, Object obj2) {				
				XSElementDecl elem1 = ( XSElementDecl )obj1;
				XSElementDecl elem2 = ( XSElementDecl )obj2;
				XSElementDeclaration subGroup1 = elem2.getSubstitutionGroupAffiliation();
				// Example: if elem2 is in elem1's group, elem1 sorts first with -1; the reverse
				// case below gives 1. Elements are matched by local name only.
				if( ( subGroup1.getName()).equals( elem1.getName() ) ) return -1;
				XSElementDeclaration subGroup2 = elem1.getSubstitutionGroupAffiliation();
				if( ( subGroup2.getName()).equals( elem2.getName() ) ) return 1;
				// When neither element is the direct head of the other, the elements are ordered
				// by the depth of their substitution-group chain, so heads come first.
				return substitutionDepth( elem1 ) - substitutionDepth( elem2 );
			}
			public boolean equals(Object obj) {
				return false;
			}
		});
		return orderedList;
	}

	/**
	 * Counts the heads above decl, e.g. 1 for a direct member of config-bean and 2 for a member of
	 * that member's group.
	 */
	private static int substitutionDepth( XSElementDeclaration decl ) {
		int depth = 0;
		for( XSElementDeclaration p = decl.getSubstitutionGroupAffiliation(); p != null; p = p.getSubstitutionGroupAffiliation() ) depth++;
		return depth;
	}

    private ConfigTypeDocument() { /* empty ctor */ }

	/**
	 * Validates the arguments, stores configServer in the shared static field and returns a new
	 * list of config types built from the schema, heads before their substitution-group members.
	 * Types whose name and version are already in the server's type cache are skipped, so the list
	 * can be empty. Any XNIException is wrapped as "parse-failed"; namespaceURI is only added to
	 * the symbol table.
	 */
	public static Collection parse( String namespaceURI, String schemaDocURL, ConfigServer configServer, String annotationHome ) throws ConfigServiceException {
		if( namespaceURI == null )
			throw new IllegalArgumentException( "namespaceURI is null" );
		if( schemaDocURL == null )
			throw new IllegalArgumentException( "schemaDocURL is null" );
		if( configServer == null )
			throw new IllegalArgumentException( "configServer is null" );
		
		// Must be set before any description is built, since every builder reads this field.
		s_configServer = configServer;

		ArrayList configTypes = new ArrayList();
	
    	// Do parse schema document and create Schema object for service...    	
    	try {    		
            ConfigSchema schema = parseSchema( namespaceURI, schemaDocURL );
            
            if( schema != null ) {
    			// get configuration type decls
    			XSNamedMap elems = schema.getGlobalElemDecls();
    			Collection cfgDecls = stripNonBeanDecl( elems );
    			// Heads come before members, so a head type is built and returned ahead of the
    			// types in its group.
    			cfgDecls = orderElements( cfgDecls );
    			Iterator decls = ( cfgDecls != null ? ( cfgDecls.iterator() ) : ( Collections.EMPTY_LIST.iterator() ) );
    			XSElementDecl decl = null;
    			while( decls.hasNext() ) {
					decl = ( XSElementDecl ) decls.next();
					// Both values come from the schema document, not the element: every element
					// shares the document version, and only the three special names get a
					// different location.
					String version = schema.getElementVersion( decl.fName );
					String location = schema.getElementDocumentLocation( decl.fName );
					// A schema from which no version was parsed aborts the whole import at its
					// first config-bean element.
					if( version == null ) throw new ConfigServiceException( "Element declaration '" + decl.fName + "' does not have a version." );
					
					// Lookup is by element name and version, so importing the same schema version
					// again adds nothing.
					if( configServer.getTypeCache().lookup( decl.fName, version ) != null  )
						continue;
					
					configServer.debugPrintln( "Importing type : " + decl.getName() + " v" + 
											   version + ", location = " + location );
						
					// A ConfigServiceException from building propagates out of parse, so no list
					// is returned for that call.
					ConfigTypeImpl cfgType = new ConfigTypeImpl( decl.getName(), version, s_configServer );	
					ConfigTypeDocument.buildConfigType( cfgType, decl );
					// Annotations are applied after the descriptions exist, since they are matched
					// to attribute paths.
					if( annotationHome != null ) buildAnnotations( cfgType, annotationHome );
					cfgType.setProperty( "mx.config.schemaLocationHint", location );
					
					configTypes.add( cfgType );
				}
			}    		
		} catch( XNIException e ) {
			// Schema errors raised through ErrorHandler arrive here.
			throw new ConfigServiceException( "parse-failed", new Object[] { schemaDocURL }, e );
		}

		return configTypes;
  	}	

	/**
	 * Loads <pathName>/<type name>.properties and copies each entry onto the attribute description
	 * at the path named by its key. Any failure to open or load the file prints a warning and
	 * leaves the type untouched; keys naming no description are ignored, as are
	 * ConfigServiceExceptions from setting a property.
	 */
	private static void buildAnnotations( ConfigTypeImpl cfgType, String pathName ) {
		// Example: path "/docs" and type "Server" give "/docs/Server.properties" where the
		// separator is "/".
		String fullName = pathName + File.separator + cfgType.getName() + ".properties";
		FileInputStream istream = null;
		Properties props = null;
		try {
			istream = new FileInputStream( new File( fullName ) );
			props = new Properties();
			props.load( istream );
			istream.close();
		}
		catch( Exception fnfe ) {
			System.err.println( "WARNING: Can't find property file for " + cfgType.getName() + " type in the specified path " + pathName );
		}
		
		if( props == null ) return;

		// scan the property names looking for annotations
		Enumeration pkeys = props.propertyNames();
		// Progress lines go to standard output, while the missing-file warning goes to standard
		// error.
		System.out.println( "Imported javadocs ..." );
		while( pkeys.hasMoreElements() ) {
			String apath = ( String )pkeys.nextElement();
			String value = null;
			// A key ending in "tooltip" loses its last segment to form the attribute path. Its
			// value is read with the original key before that.
			value = props.getProperty( apath );
			boolean tooltip = apath.endsWith( "tooltip" ); 
			// Example: key "pool.size.tooltip" becomes path "pool.size" and sets
			// mx.config.tooltipAnnotation, while key "pool.size" sets mx.config.schemaAnnotation.
			if( tooltip ) apath = apath.substring( 0, apath.lastIndexOf( "." ) );
			// ConfigPathImpl parses the key into a path; the result is cast to
			// AttributeDescriptionImpl to reach setProperty.
			AttributeDescriptionImpl attrDesc = ( AttributeDescriptionImpl )cfgType.getAttributeDescription( new ConfigPathImpl( apath ) );
			try {
				if( attrDesc != null ) {
					if( tooltip ) attrDesc.setProperty( "mx.config.tooltipAnnotation", value );
					else attrDesc.setProperty( "mx.config.schemaAnnotation", value );
				}
			}
			catch( ConfigServiceException cse ) {}
		}
		System.out.println( "    type = " + cfgType.getName() + " version = " + cfgType.getVersion() );	
	}

	/**
	 * Resolves a class by name; a missing class is rethrown as NoClassDefFoundError with the
	 * ClassNotFoundException as its cause, so callers need no checked handling.
	 */
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
