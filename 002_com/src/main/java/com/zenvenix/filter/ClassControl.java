package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.util.ClassFileSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one class file being filtered and caches its persistence and update status; both statuses
 * start unknown and are computed once on first query, so later changes to the class do not refresh
 * them.
 */
public final class ClassControl {

  /*////////////////////////////////////////////////////////////////
   * testing
   */

  public boolean updated() { return this.classUpdated; }
  public boolean renamed() { return this.classRenamed; }

  public void noteUpdate(FilterEnv filterEnv) {
    checkClassFileFormat(filterEnv);  // check that it can be edited
    this.classUpdated=true;
  }

  public ClassFile classFile() { return this.theClass; }

  
  // a few constants to indicate the status of this
  // class.
  public static final int PersistUnknown = 0;  // unknown
  public static final int PersistCapable = 1;  // directly persist capable
  public static final int PersistAware = 2;    // persist aware
  public static final int TransientOnly = 3;   // only contains transients

  // return one of the above four constants.
  public int persistType() { return this.persistenceType; }
  public int initialPersistType() { return this.initialPersistenceType; }

  // this class contains an annotated attribute
  public boolean persistAware(FilterEnv filterEnv) {
    // The status is computed lazily and kept, so a class whose persistence cannot be decided yet
    // must not be queried early.
    if (persistenceType == PersistUnknown)
      checkPersistAware(filterEnv);
    return persistenceType == PersistCapable || persistenceType == PersistAware;
  }

  // this class contains an annotated attribute and actually declares
  // itself to be implementing com.zenvenix.IPersistent
  public boolean persistCapable(FilterEnv filterEnv) {
    if (persistenceType == PersistUnknown)
      checkPersistAware(filterEnv);
    return persistenceType == PersistCapable;
  }

  public boolean filterRequired(FilterEnv filterEnv) {
    if (updateType == UpdateUnknown)
      checkUpdateType(filterEnv);
    // A forced overwrite makes every class count as needing filtering, even one already judged up
    // to date.
    return updateType == UpdateNew
        || updateType ==  UpdateNewer 
        || filterEnv.forceOverwrite()
        ;
  }
    
  public static final int UpdateUnknown = 0;
  public static final int UpdateNew = 1;
  public static final int UpdateNewer = 2;
  public static final int UpdateNotNeeded = 3;

  private int persistenceType = PersistUnknown;
  private int initialPersistenceType = PersistUnknown;
  private boolean implicitlyPersistent = false;
  private boolean explicitlyMentioned = false;
  private int updateType = UpdateUnknown;

  public void requireUpdate() {
    updateType = UpdateNew;
  }
  
  
  public boolean annotateable(FilterEnv filterEnv) {
    // Uses the initial type, so a later setPersistType does not change whether the class is
    // annotated; promoted classes qualify as well.
    return initialPersistenceType == PersistCapable ||
      initialPersistenceType == PersistAware ||
      isImplicitlyPersistent();
    }
    
  public void setPersistType(int ptype) {
    persistenceType = ptype;
  }
      
  /**
   * Sets both fields, so the current type always starts equal to the initial one.
   */
  public void setInitialPersistType(int ptype) {
    initialPersistenceType = ptype;
    persistenceType = ptype;
  }
    
  // returns true iff class is 'promoted' to persistence capable by
  // propagate persistence to bases and derived classes.
  public boolean isImplicitlyPersistent() {
    return implicitlyPersistent;
  }
  
  public void setImplicitlyPersistent(boolean wasPromoted) {
    implicitlyPersistent = wasPromoted;
  }
  
  public boolean isExplicitlyNamed() { return explicitlyMentioned; }
  public void setExplicitlyNamed(boolean wasNamed) { 
    explicitlyMentioned = wasNamed;
  }
    
  // caches the no-annotate decision per field name, created lazily

  private Hashtable noAnnotateFieldCache;

  /**
   * Returns null both when nothing is cached for the name and when the cache was never created, so
   * null means "not decided yet".
   */
  public Boolean getNoAnnotateField(String fieldName) {
    if (noAnnotateFieldCache == null)
      return null;
    return (Boolean)noAnnotateFieldCache.get(fieldName);
  }

  public void setNoAnnotateField(String fieldName, Boolean noAnnotate) {
    if (noAnnotateFieldCache == null)
      noAnnotateFieldCache = new Hashtable(7);
    noAnnotateFieldCache.put(fieldName, noAnnotate);
  }

  
  /*////////////////////////////////////////////////////////////////
   * end directly persist/persist aware testing
   */
  
    


  /*////////////////////////////////////////////////////////////////
   * information about the class
   */
  
  private ClassFileSource theClassSource;
  private ClassFile theClass;
  private ClassAction classAction;
  private boolean classUpdated;
  private boolean classRenamed;

  public ClassAction action() { return this.classAction; }
  
  public ClassControl(ClassFileSource theSource, FilterEnv filterEnv) {
    this.theClassSource = theSource;
    buildTheClass(
      true,
      true,
      filterEnv.getJDK12CompilerCompatibility()
    );
    // The expected name is set from the parsed class so a file whose path disagrees with its
    // contents can be noticed by the source.
    this.theClassSource.setExpectedClassName(className());
    classAction = new ClassAction(this);
  }

  public ClassControl(ClassFileSource theSource, ClassFile theFile, FilterEnv filterEnv) {
    this.theClassSource = theSource;
    this.theClass = theFile;
    this.theClassSource.setExpectedClassName(className());
    classAction = new ClassAction(this);
  }

  public void scan1(FilterEnv filterEnv) {
    // Classes that neither are annotateable nor implement IPersistent are skipped without a
    // message.
    if (annotateable(filterEnv) ||
         implementsIPersistent(filterEnv))
      filterEnv.message("scanning "+userClassName());
    else 
      return; // not annotateable, not persistent

    classAction.scan1(filterEnv,filterRequired(filterEnv));
  }

  public void scan2(FilterEnv filterEnv) {
    if (annotateable(filterEnv)) {
      filterEnv.message("computing annotations for "+userClassName());
      classAction.scan2(filterEnv,filterRequired(filterEnv));
    }
  }
    
  public void augmentInterfaces(FilterEnv filterEnv) {
    if (annotateable(filterEnv)) { classAction.augmentInterfaces(filterEnv, filterRequired(filterEnv)); }
  }

  public void retarget(FilterEnv filterEnv, Hashtable classTranslations) {
    // Records the rename before retargeting, since className() may return the new name afterwards.
    if (classTranslations.get(className())!=null)
      classRenamed = true;
    filterEnv.message("retargetting class references for "+userClassName());
    classAction.retarget(filterEnv,classTranslations,filterRequired(filterEnv));      
    // Refreshes the expected name because retargeting may have renamed this class.
    this.theClassSource.setExpectedClassName(className());
  }

  public void annotate(FilterEnv filterEnv) {
    if (annotateable(filterEnv)) {
      if (filterRequired(filterEnv)) {
	filterEnv.message("doing annotations for "+userClassName());
	classAction.annotate(filterEnv);
      } else
	filterEnv.message("skipping "+userClassName()+
			  " because it is already up to date.");

    }
  }

  /*////////////////////////////////////////////////////////////////
   * various ways of naming this class.
   */
  
  public String className() {
    ConstClass cname = theClass.className();
    return cname==null ? null : cname.asString();
  }
  
  public String userClassName() {
    return userClassFromVMClass(className());
  }
  
  public static String userClassFromVMClass(String vm) {
    return vm.replace('/','.');
  }
  
  public static String vmClassFromUserClass(String user) {
    return user.replace('.','/');
  }  
  
  public String pkg() { return packageOf(className()); }

  public static String packageOf(String vmClass) {
    int lastSlash = vmClass.lastIndexOf('/');
    if (lastSlash < 0)
      return "";
    else
      return vmClass.substring(0,lastSlash);
  }

  public String unpackagedName() {
    return unpackagedNameOf(className());
  }

  public static String unpackagedNameOf(String vmClass) {
    int lastSlash = vmClass.lastIndexOf('/');
    if (lastSlash < 0)
      return vmClass;
    else
      return vmClass.substring(lastSlash+1);
  }

  public String sourceName() { 
    return this.theClassSource.containingFilePath();
  }
    
  public ClassFileSource source() { return this.theClassSource; }

  /*////////////////////////////////////////////////////////////////
   * determine if the class as a whole implements IPersistent either
   * directly or indirectly through a base class
   */
  public boolean implementsIPersistent(FilterEnv filterEnv) {
    return implementsInterface("com/zenvenix/IPersistent", null, filterEnv);
  }
      

  /*////////////////////////////////////////////////////////////////
   * determine if IPersistentHooks is implemented or the hooks are
   * provided by a base class
   */

  public boolean hasIPersistentHooksProvided(FilterEnv filterEnv) {
    return implementsInterface("com/zenvenix/IPersistentHooks",
	  new Checker() {
	    boolean 
            checkClass(ClassControl aClass) {
	      // The class itself does not count as providing hooks; only a base class whose action
	      // declares the hooks does.
	      return aClass != ClassControl.this &&
		     aClass.action().getImplementsPersistenceHooks();
	    }
	  }, 
          filterEnv
    );
  }


  /*////////////////////////////////////////////////////////////////
   * semi-generic way of testing the inheritance tree
   */
  abstract class Checker { abstract boolean checkClass(ClassControl aClass); };

  /**
   * Walks this class and its superclasses, descending into every interface they list; an interface
   * that cannot be found is reported as an error and ends the search with false. A missing
   * superclass just ends the walk with false.
   */
  boolean implementsInterface(String implementClassName, Checker ccChecker, FilterEnv filterEnv) {
    String currClassName = className();  // our name
    for (;;) {
      if (currClassName == null)
	break;
      ClassControl cc = filterEnv.findClass(currClassName);
      if (cc == null)
	break;
      ClassFile cf = cc.classFile();
      {
        // check through each interface
        Enumeration interfaces = cf.interfaces().elements();
        while (interfaces.hasMoreElements()) {
  	  ConstClass i = (ConstClass)interfaces.nextElement();
	  String interfaceName = i.asString();
	  ClassControl icc = filterEnv.findClass(interfaceName);
	  if (icc == null) {
	    filterEnv.error("Class " + interfaceName + " could not be found.");
	    return false;
          }
	  if (interfaceName.equals(implementClassName)) return true;
          if (icc.implementsInterface(implementClassName, ccChecker, filterEnv)) return true;
        }
        // check ourselves if there's a checker function
        if (ccChecker != null && ccChecker.checkClass(cc)) return true;
      }
      // get next base class
      ConstClass superClass = cf.superName();
      if (superClass == null)
        break;
      currClassName = superClass.asString();
    }
    return false;
  }

  /**
   * Compares names along the superclass chain, starting with this class itself, so a class
   * inherits from its own name.
   */
  boolean inherits(String inheritClassName, FilterEnv filterEnv) {
    String currClassName = className();
    for (;;) {
      if (currClassName == null)
	break;
      if (currClassName.equals(inheritClassName))
        return true;
      ClassControl cc = filterEnv.findClass(currClassName);
      if (cc == null)
	break;
      ClassFile cf = cc.classFile();
      ConstClass superClass = cf.superName();
      if (superClass == null)
        break;
      currClassName = superClass.asString();
    }
    return false;
  }

  ClassControl findMethodClass(FilterEnv filterEnv,
			String findMethodName, String findMethodSig) {
    String currClassName = className();  // our name		    		      
    for (;;) {
      if (currClassName == null)
	break;
      ClassControl cc = filterEnv.findClass(currClassName);
      if (cc == null)
	break;
      ClassFile cf = cc.classFile();
      if (cf.findMethod(findMethodName,findMethodSig) != null)
	return cc;
      ConstClass superClass = cf.superName();      
      // Reaching the root without a match returns null silently; only an unfindable class on the
      // way reports an error.
      if (superClass == null)
        return null;
      currClassName = superClass.asString();
    }
    filterEnv.error("Class " + userClassFromVMClass(currClassName) + " could not be found while trying to locate method " + findMethodName);
    return null;
  }

  /**
   * Returns the persist-capable class nearest the root, since each match further up overwrites the
   * earlier one; null if none is persist capable or a class on the chain is missing.
   */
  ClassControl findBasestPersistCapable(FilterEnv filterEnv) {
    String currClassName = className(); // our name
    ClassControl ret = null;
    for (;;) {
      if (currClassName == null)
	break;
      ClassControl cc = filterEnv.findClass(currClassName);
      if (cc == null)
	break;
      if (cc.persistCapable(filterEnv))
	ret = cc;
      ConstClass superClass = cc.classFile().superName();
      if (superClass == null)
        return ret;
      currClassName = superClass.asString();
    }
    filterEnv.error("Class " + userClassFromVMClass(currClassName) + " could not be found while trying to locate Base class.");
    return null;
  }

  void write(File destFile) throws IOException,
  					   FileNotFoundException {
    DataOutputStream dos = this.theClassSource.getOutputStream(destFile);
    theClass.write(dos);
    // The stream is not closed if writing fails.
    dos.close();
  }
  

  
  /*////////////////////////////////////////////////////////////////
   * implementation
   */

  private void checkClassFileFormat(FilterEnv filterEnv) {
    int major = theClass.getMajorVersion();
    int minor = theClass.getMinorVersion();
    // increment the cases of successful checks whenever the format of
    // the classfiles changes:
    if ((major == 45) && (minor == 3) ||
        (major == 46) && (minor == 0) ||
        (major == 47) && (minor == 0) ||
        (major == 48) && (minor == 0)
        )
      return;
    filterEnv.error(   "The format of class '"
                     + theClass.className().asString()
                     + "' is of type "
                     + theClass.getClassFormatVersionString()
                     + ".  Classes of this format cannot be currently annotated.");
  }

  /**
   * Annotated attributes make the class persist capable when it also has the ClassInfo static and
   * implements IPersistent, otherwise persist aware. Without them, implementing IPersistent or
   * being an interface makes it persist capable, and anything else is transient only.
   */
  private void checkPersistAware(FilterEnv filterEnv) {
    if (persistenceType == PersistUnknown)
      if (action().hasAnnotatedAttribute(filterEnv))
        // do we contain any annotated attributes?
	if (action().hasClassInfoStatic() &&
	    implementsIPersistent(filterEnv))
 	  // do we have the ClassInfo static, and
	  // do we implement com.zenvenix.IPersistent?
	  persistenceType = PersistCapable;
	else    // we are persistent
	  persistenceType = PersistAware;
        // if we have annotations, then we are persistent
      else if (!implementsIPersistent(filterEnv) &&
	       !this.classFile().isInterface())
	persistenceType = TransientOnly;
      else
	// we are persistent because we implement com/zenvenix/IPersistent
	// or are an interface
	persistenceType = PersistCapable;
  }

  private void checkUpdateType(FilterEnv filterEnv) {
    if (updateType != UpdateUnknown) { return; }
    // check to see if the annotated class can be found
    String pkg= pkg();
    // A package translation maps the destination name; an empty translation puts the class in the
    // unnamed package, so "a/b/C" with translation "" is looked up as "C".
    String xlat = (String)filterEnv.translations.get(pkg);
    String lookupName;
    if (xlat != null)
      if (xlat.length() == 0)
	lookupName = unpackagedName();
      else
        lookupName = xlat+"/"+unpackagedName();
    else
      lookupName = className();

    ClassFileSource annotatedSource;
    // Updating in place compares the class with itself, except for zipped sources, which are
    // always compared with the destination copy.
    if (filterEnv.updateInPlace() && !theClassSource.isZipped())
      annotatedSource = theClassSource;
    else
      annotatedSource = filterEnv.lookupDestClass(lookupName);

    if (annotatedSource == null) {
      updateType = UpdateNew;
    } else {
      try {
	// do a date comparison 
        long annModDate = annotatedSource.modificationDate();
	long srcModDate = source().modificationDate();
	// An annotated copy older than its source must be rebuilt.
	if (annModDate < srcModDate) {
	  updateType = UpdateNewer;
        } else if (
            annotatedSource != theClassSource
            || action().hasAnnotatedAttribute(filterEnv)) {
          // if the class is named 'xyz', check to see if the
          // generated class 'xyzClassInfo' exists as well.
	  if (persistType() == PersistCapable &&
	      !classInfoExists(filterEnv, lookupName))
            // if not, deliver the annotations again.
	    updateType = UpdateNewer;
          else
            // the annotated version is up to date, so no update
            // is required.
            updateType = UpdateNotNeeded;
	} else {
          // An in-place class with no annotations yet still needs updating if it is persistent.
          if (persistType()==PersistCapable || persistType()==PersistAware) {
            // we have to update because the class is not yet annotated
            // for persistence.
            updateType = UpdateNewer;
          } else {
            updateType = UpdateNotNeeded;
          }
        }
      } catch (FileNotFoundException e) {
        // treat a missing file as a new class
	updateType = UpdateNew;
      }
    }
  }

  private boolean classInfoExists(FilterEnv filterEnv, String myName) {
    // The companion class name is the looked-up name with "ClassInfo" appended, e.g. "a/b/C" gives
    // "a/b/CClassInfo".
    String classInfoName = myName + "ClassInfo";
    if (filterEnv.canFindClass(classInfoName))
      // it can be found in our classpath. we'll assume that it is okay.
      return true;
    if (filterEnv.lookupDestClass(classInfoName)!=null)
      // we wish we could check the date, but at least it exists in the destpath
      return true;
    return false;
  }

  private void buildTheClass(boolean allowJDK12ClassFiles,
			     boolean allowJDK13ClassFiles,
  		             boolean jdk12CompilerCompatibility) {
    try {
      DataInputStream dis;
      try { 
        dis = this.theClassSource.classFileContents();
      } 
      catch(FileNotFoundException e) { throw new FilterError("The file " + sourceName() + " wasn't found"); }
      theClass = new ClassFile(dis, allowJDK12ClassFiles, allowJDK13ClassFiles);
      // Moving the enclosing pointer happens before the input is closed but after parsing, so the
      // in-memory class is changed, not the source.
      if (jdk12CompilerCompatibility)
        theClass.moveEnclosingPointerToFront();
      dis.close();
    } catch (IOException e) { throw new FilterError("I/O error while reading " + sourceName());  }
  }

}
