/*
 * Holds path-based access permissions read from one configuration element, keyed by escaped path,
 * each value being a map from principal or group name to a Permission parsed from a "scope:value"
 * string. The constructor loads the element once, and handleElementChange later applies full or
 * delta changes by adding, replacing or removing path and principal entries. hasPermission
 * resolves a principal's groups, then walks from the path up through its ancestors, asking
 * checkPermission at each level until one gives an explicit answer. handleElementChange and
 * checkPermission are synchronized on the map itself, so a single-level lookup does not interleave
 * with a change being applied.
 */
package com.bradetec.mf.framework.security;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The map itself is the store: keys are escaped paths, values are HashMaps of principal or group
 * name to Permission; entries are read and written through super, so overrides of get, put or
 * remove in a subclass are bypassed.
 */
abstract class AbstractPermissionsMap extends HashMap
{
  /**
   * Turned on by defining the system property with any value; it is read once when the class
   * loads.
   */
  private static final boolean DEBUG = System.getProperty( "com.bradetec.debugFGS" ) != null;

  AuthenticationPrincipalMap m_authenticationPrincipalMap;
  IFrameworkComponentContext m_context;

  private String m_configID;

  /**
   * Results of checkPermission; NONE means an entry decides nothing, so the search goes on to
   * other entries or to the parent path.
   */
  static final int ALLOW =  1;
  static final int DENY  = -1;
  static final int NONE  =  0;

  /* package */ AbstractPermissionsMap( IFrameworkComponentContext context,
                                        AuthenticationPrincipalMap authenticationPrincipalMap,
                                        String configID )
  {
    m_context = context;
    m_authenticationPrincipalMap = authenticationPrincipalMap;
    m_configID = configID;

    // Retrieve Permission configuration
    IElement permissions = null;
    try
    {
      permissions = context.getConfiguration( configID, true );
    }
    catch ( MFRuntimeException e )
    {
      // A missing configuration directory is tolerated and leaves the map empty; any other
      // failure, including one with no linked cause, is rethrown.
      if ( e.getLinkedException() == null ||
           !(e.getLinkedException() instanceof DirectoryDoesNotExistException))
      {
        throw e;
      }
    }

    if ( permissions == null )
    {
      return;
    }

    // Initialize Permission map
    initPermissionsMap( permissions );
  }

  /**
   * Each top-level attribute names an escaped path whose value is a set of principal attributes;
   * existing entries are not cleared first, so a repeated load adds to and overwrites what is
   * already there.
   */
  private void initPermissionsMap( IElement permissions )
  {
    IAttributeSet attributes = permissions.getAttributes();
    HashMap pathMap = attributes.getAttributes();
    Iterator pathIterator = pathMap.entrySet().iterator();
    while( pathIterator.hasNext() )
    {
      Map.Entry entry = (Map.Entry) pathIterator.next();
      addPermissions( (String) entry.getKey(), (IAttributeSet) entry.getValue() );
    }
  }

  public synchronized void handleElementChange( IElementChange elementChange )
  {
    IBasicElement element = elementChange.getElement();
    // Changes for any other configuration name are ignored.
    if ( !element.getIdentity().getName().equals( m_configID ))
    {
      return;
    }

    // Only change types 0 (full element) and 1 (delta) are handled; any other type leaves the map
    // untouched.
    switch ( elementChange.getChangeType() )
    {
      // new element
      case 0:
        initPermissionsMap( (IElement) element );
        break;

      // changed element
      case 1:
        IDeltaElement changeElement = (IDeltaElement) element;
        IDeltaAttributeSet changes = (IDeltaAttributeSet) changeElement.getDeltaAttributes();

        // Path-level changes are applied in the order new, modified, deleted.
        handleNewPermissions( changes );
        handleModifiedPermissions( changes );
        handleDeletedPermissions( changes );

        break;

      default:
        break;
    }
  }

  private void handleNewPermissions( IDeltaAttributeSet changes )
  {
    // A NotModifiedAttException for one name is printed and that name skipped; the remaining names
    // are still processed.
    String[] newPermissions = changes.getNewAttributesNames();
    for ( int i=0; i < newPermissions.length; i++ )
    {
      try
      {
        IAttributeSet pathPermissionsAttrs = (IAttributeSet) changes.getNewValue( newPermissions[i] );
        addPermissions( newPermissions[i], pathPermissionsAttrs );
      }
      catch ( NotModifiedAttException e )
      {
        e.printStackTrace();
      }
    }
  }

  private void handleModifiedPermissions( IDeltaAttributeSet changes )
  {
    // For a modified path the new value is itself a delta of principals, whose additions,
    // modifications and deletions are applied in that order.
    String[] modifiedPermissions = changes.getModifiedAttributesNames();
    for ( int i=0; i < modifiedPermissions.length; i++ )
    {
      try
      {
        IDeltaAttributeSet pathPermissionsAttrs = (IDeltaAttributeSet) changes.getNewValue( modifiedPermissions[i] );
        handleNewPermission( modifiedPermissions[i], pathPermissionsAttrs );
        handleModifiedPermission( modifiedPermissions[i], pathPermissionsAttrs );
        handleDeletedPermission( modifiedPermissions[i], pathPermissionsAttrs );
      }
      catch ( NotModifiedAttException e )
      {
        e.printStackTrace();
      }
    }
  }

  private void handleDeletedPermissions( IDeltaAttributeSet changes )
  {
    // Deleting a path drops all its principal entries at once.
    String[] deletedPermissions = changes.getDeletedAttributesNames();
    for ( int i=0; i < deletedPermissions.length; i++ )
    {
      deletePermissions( deletedPermissions[i] );
    }
  }

  private void handleNewPermission( String path, IDeltaAttributeSet changes )
  {
    String[] newPermissions = changes.getNewAttributesNames();
    for ( int i=0; i < newPermissions.length; i++ )
    {
      try
      {
        addPermission( path, newPermissions[i], (IAttributeSet) changes.getNewValue( newPermissions[i] ));
      }
      catch ( NotModifiedAttException e )
      {
        e.printStackTrace();
      }
    }
  }

  private void handleModifiedPermission( String path, IDeltaAttributeSet changes )
  {
    String[] modifiedPermissions = changes.getModifiedAttributesNames();
    for ( int i=0; i < modifiedPermissions.length; i++ )
    {
      try
      {
        // The value may arrive as a full attribute set or as a delta, which selects the branch
        // below.
        Object permissionAttrs = changes.getNewValue( modifiedPermissions[i] );
        if ( DEBUG )
        {
          System.out.println( "AbstractPermissionsMap.handleModifiedPermission(): [use deletePermission() & addPermission()]" );
        }
        // A modified entry given as a full attribute set is replaced by removing and re-adding it;
        // a delta replaces it only if it changes VALUE, else the permission stays as it is.
        if ( permissionAttrs instanceof IAttributeSet )
        {
          deletePermission( path, modifiedPermissions[i] );
          addPermission( path, modifiedPermissions[i], (IAttributeSet) permissionAttrs );
        }
        else
        {
          addPermission( path, modifiedPermissions[i], (IDeltaAttributeSet) permissionAttrs );
        }
      }
      catch ( NotModifiedAttException e )
      {
        e.printStackTrace();
      }
    }
  }

  private void handleDeletedPermission( String path, IDeltaAttributeSet changes )
  {
    String[] deletedPermissions = changes.getDeletedAttributesNames();
    for ( int i=0; i < deletedPermissions.length; i++ )
    {
      deletePermission( path, deletedPermissions[i] );
    }

  }

  /**
   * An empty set removes the whole path; values that are not attribute sets are skipped, and
   * principals already stored but absent from the set are kept.
   */
  private synchronized void addPermissions( String escapedPath, IAttributeSet permissionsSet )
  {
    HashMap permissionMap = permissionsSet.getAttributes();
    if ( permissionMap.isEmpty() )
    {
      super.remove( escapedPath );
      return;
    }

    Iterator permissionIterator = permissionMap.entrySet().iterator();
    while( permissionIterator.hasNext() )
    {
      Map.Entry entry = (Map.Entry) permissionIterator.next();
      Object value = entry.getValue();
      if ( value instanceof IAttributeSet )
      {
        addPermission( escapedPath, (String) entry.getKey(), (IAttributeSet) value );
      }
    }
  }

  private synchronized void addPermission( String escapedPath, String principal, IAttributeSet permissionAttributes )
  {
    // The permission string is taken from the entry's VALUE attribute.
    addPermission( escapedPath, principal, (String) permissionAttributes.getAttribute( "VALUE" ));
  }

  private synchronized void addPermission( String escapedPath, String principal, IDeltaAttributeSet permissionAttributes )
    throws NotModifiedAttException
  {
    // Reads VALUE from the delta; if VALUE is unchanged the exception reaches the caller, which
    // prints it and keeps the old permission.
    addPermission( escapedPath, principal, (String) permissionAttributes.getNewValue( "VALUE" ));
  }

  private synchronized void addPermission( String escapedPath, String principal, String delimitedValue )
  {
    // The per-path map is created on first use, and a later entry for the same principal replaces
    // the earlier Permission.
    HashMap permissions = (HashMap) super.get( escapedPath );
    if ( permissions == null )
    {
      permissions = new HashMap();
      super.put( escapedPath, permissions );
    }

    Permission permission = new Permission( delimitedValue );
    permissions.put( principal, permission );
    if ( DEBUG )
    {
      System.out.println( "AbstractPermissionsMap.addPermission(): path=" + unescapePath( escapedPath ) +
          ", principal=" + principal +
          ", scope=" + permission.permissionScope +
          ", permission=" + permission.permissionValue );
    }
  }

  private synchronized void deletePermissions( String escapedPath )
  {
    super.remove( escapedPath );
    if ( DEBUG )
    {
      System.out.println( "AbstractPermissionsMap.deletePermissions(): path=" + unescapePath( escapedPath ) );
    }
  }

  private synchronized void deletePermission( String escapedPath, String principal )
  {
    // Removing the last principal leaves an empty map under the path; checkPermission treats an
    // empty map as NONE.
    HashMap permissions = (HashMap) super.get( escapedPath );
    if ( permissions == null )
    {
      return;
    }

    permissions.remove( principal );
    if ( DEBUG )
    {
      System.out.println( "AbstractPermissionsMap.deletePermission(): path=" + unescapePath( escapedPath ) +
          ", principal=" + principal );
    }
  }

  /* package */ boolean hasPermission( String principal, String path, int requiredPermission, int scope )
  {
    // Groups come from the authentication map and are passed on unchanged.
    String[] groups = m_authenticationPrincipalMap.getGroups( principal );
    return hasPermission( principal, path, groups, requiredPermission, scope );
  }

  /* package */ boolean hasPermission( String principal, String path, String[] groups,
                                       int requiredPermission, int scope )
  {
    // Walks from the given path up through its ancestors until a node gives an explicit ALLOW or
    // DENY; reaching "/" (or, for a path not starting with "/", the empty path) with only NONE
    // results is an implicit deny.
    int result = DENY;
    // Example: "/a/b/c" is checked, then "/a/b/", then "/a/", then "/", where the loop stops;
    // "a/b" goes to "a/", then to "" and stops.
    while ( true )
    {
      result = checkPermission( principal, path, groups, requiredPermission, scope );
      if ( result == ALLOW )
      {
        return true;
      }
      if ( result == DENY )
      {
        // Explicit Deny
        return false;
      }

      if ( path.equals( "/" ) || path.length() == 0 )
      {
        // Implicit Deny
        return false;
      }
      path = getParentPath( path );
    }
  }

  /* package */ synchronized int checkPermission( String principal, String path, String[] groups,
                                     int requiredPermission, int scope )
  {
    // The principal's own entry wins when it decides; otherwise any group ALLOW beats a group
    // DENY. The groups array must not be null whenever the path has a non-empty entry, since its
    // length is read.
    int result = NONE;
    try
    {
      // Stored keys are escaped, so the plain path is escaped before the lookup.
      HashMap permissions = (HashMap) super.get( escapePath( path ));
      if ( permissions == null || permissions.isEmpty())
      {
        return result;
      }

      Permission permission = null;
      // Check permission for principal
      permission = (Permission) permissions.get( principal );
      if ( permission != null )
      {
        result = checkPermission( permission, scope, requiredPermission );
        if ( result != NONE )
        {
          return result;
        }
      }

      boolean foundDeny = false;
      for ( int i=0; i < groups.length; i++ )
      {
        permission = (Permission) permissions.get( groups[i] );
        if ( permission != null )
        {
          result = checkPermission( permission, scope, requiredPermission );
          if ( result == ALLOW )
          {
            return ALLOW;
          }
          if ( result == DENY )
          {
            foundDeny = true;
          }
        }
      }

      // With no group deciding, result is NONE here, so the caller moves on to the parent path.
      if ( !foundDeny )
      {
        return result;
      }
      return DENY;
    }
    finally
    {
      // Each lookup is logged in debug mode, whichever return was taken.
      if ( DEBUG )
      {
        System.out.println( "AbstractPermissionsMap.checkPermission(): principal=" + principal +
            ", path=" + path + ", requiredPermission=" + requiredPermission +
            ", scope=" + scope + ", result=" + result );
      }
    }
  }

  /* package */ int checkPermission( Permission permission, int scope, int requiredPermission )
  {
    // The entry applies only if its scope bits include every requested scope bit: scope 3 with
    // request 2 gives 3&2=2 and matches, request 4 gives 0 and yields NONE.
    if (( permission.permissionScope & scope ) != scope )
    {
      return NONE;
    }

    // The allow bit is requiredPermission itself and is tested before the deny bit, so an entry
    // with both bits set allows.
    if (( permission.permissionValue & requiredPermission ) > 0 )
    {
      return ALLOW;
    }

    // The deny bit sits one place above the allow bit: with requiredPermission 1 and value 2,
    // 2&1=0 but 2&2=2, so the result is DENY.
    if (( permission.permissionValue & (requiredPermission << 1)) > 0 )
    {
      return DENY;
    }

    return NONE;
  }

  /* package */ String getParentPath( String path )
  {
    // Strip trailing "/" if any
    if ( path.endsWith( "/" ))
    {
      path = path.substring( 0, path.length()-1 );
    }

    return path.substring( 0, path.lastIndexOf( '/' ) + 1 );
  }

  /**
   * Parsed from "scope:value", e.g. "3:5" gives scope 3 and value 5; both are bitmasks read by
   * checkPermission.
   */
  final class Permission
  {
    int permissionValue;
    int permissionScope;

    private Permission( String delimitedValue )
    {
      StringTokenizer tokenizer = new StringTokenizer( delimitedValue, ":" );
      try
      {
        // A non-numeric token leaves the field at 0; a scope of 0 then matches only requests with
        // scope 0, and a value of 0 never decides.
        permissionScope = Integer.parseInt( tokenizer.nextToken());
      }
      catch ( NumberFormatException e )
      {}
      try
      {
        // With fewer than two tokens, nextToken throws NoSuchElementException, which is not caught
        // here and leaves the constructor.
        permissionValue = Integer.parseInt( tokenizer.nextToken());
      }
      catch ( NumberFormatException e )
      {}
    }
  }

  /**
   * Asks the context for the configuration with the flag false, tolerating a missing directory as
   * the constructor does, and then empties every path entry.
   */
  void cleanup()
  {
    try
    {
      m_context.getConfiguration( m_configID, false );
    }
    catch ( MFRuntimeException e )
    {
      if ( e.getLinkedException() == null ||
           !(e.getLinkedException() instanceof DirectoryDoesNotExistException))
      {
        throw e;
      }
    }
    // Any other configuration failure is rethrown before this point, so the map is cleared only
    // when that call succeeds or the directory is missing.
    super.clear();
  }

  /**
   * Example: "/a b/" becomes "_0x2F_a_0x20_b_0x2F_", matching the escaped keys stored from
   * configuration; the patterns hold no regex metacharacters, so replaceAll matches them
   * literally.
   */
  private String escapePath( String path )
  {
    path = path.replaceAll( "/", "_0x2F_" );
    path = path.replaceAll( " ", "_0x20_" );
    return path;
  }

  /**
   * Reverses escapePath and is used only in debug output.
   */
  private String unescapePath( String escapedPath )
  {
    escapedPath = escapedPath.replaceAll( "_0x2F_", "/" );
    escapedPath = escapedPath.replaceAll( "_0x20_", " " );
    return escapedPath;
  }
}
