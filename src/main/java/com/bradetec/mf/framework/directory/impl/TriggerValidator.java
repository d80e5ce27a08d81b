package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IPostCommitTrigger;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceTriggerException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceValidationException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mx.util.IEmptyArray;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Centralizes the Trigger and Validation plugin management for the
 * DirectoryService.
 * This class violoates the abstraction of the dir service, but in order to keep
 * transaction speeds, this class has to have access to the "live" dataset.
 * 
 */
final class TriggerValidator implements IValidationConstants, IDebuggingMasks  {
    
    /**
     * Validators registered for version "101" are also registered for
     * versions "100" and "99".
     */
    private static final String CONFIG_VERSION_101 = "101";
    private static final String CONFIG_VERSION_100 = "100";
    private static final String CONFIG_VERSION_99 = "99";

    
    /**
     * The validation methods indexed by type/version.
     * String is type + version (no special not-defined char)
     * Array list is IValidator object
     * If a version of "**" is stored it is a common validator
     * that validates all release versions.
     * If a version of type of "*" is stored it is a common validator
     * for that release version.
     */
    private HashMap m_validationMethodsTable;
    
    private DirectoryService m_ds;
    
    /**
     * Represents an implementation of {@link
     * com.bradetec.mf.common.config.IValidator} that is used in case a
     * plug-in fails to load. It is used for elements of transactions that
     * have no proper validator.
     */
    private IValidator m_badValidator = null;


    /**
     * Loads all plug-in information from the directory service
     *
     */
    TriggerValidator(DirectoryService ds) {
        m_ds = ds;
        m_validationMethodsTable = new HashMap();

        // look for plugins
        PluginInfo[] pluginList = getAllPlugins();
        
        for(int i=0; i<pluginList.length; i++) {                        
            IValidator validator = null;
            try{
                validator = createValidatorPlugin(pluginList[i].m_className, pluginList[i].m_classpath); 
               
                String pluginReleaseVersion = validator.getReleaseVersion();
                
                if(pluginReleaseVersion == null || pluginReleaseVersion.length() == 0) {
                	throw new Exception("The validation plugin version is missing.");
                } else if(!pluginReleaseVersion.equals(pluginList[i].m_releaseVersion)) {
					throw new Exception("Plugin version mismatch - " + pluginReleaseVersion);                	
                }
            } catch (Exception e) {
                String upgradeFlag = System.getProperty("MQ_UPGRADE");
                
                String loadingValidators = System.getProperty("loading_validators");
                String trimmedClasspath = null;
                // The first 11 characters of the classpath are dropped before matching it against
                // the loading_validators property; a classpath of 11 characters or fewer never
                // matches, so the failure is logged.
                if (pluginList[i].m_classpath != null && pluginList[i].m_classpath.length() > 11) {
                    trimmedClasspath = pluginList[i].m_classpath.substring(11);
                }
                // Logging is skipped during an upgrade (MQ_UPGRADE is "true") or when
                // loading_validators already names this archive.
                if ((upgradeFlag == null || !upgradeFlag.equals("true")) &&
                        (loadingValidators == null || trimmedClasspath == null 
                                || loadingValidators.indexOf(trimmedClasspath) == -1)) {
            		// don't try to log unless we are *not*
            		// migrating (configuration is not loaded in this case but 
            		// our tracing uses the config)
                    m_ds.logMessage("Could not load validator " + pluginList[i].m_className 
                            + " for release version " + pluginList[i].m_releaseVersion
                            + ", trace follows...", e, 2);
                }     
                // A load failure is not fatal: the plugin is skipped and a single shared
                // BadValidator is created so that validate() still has something to call for
                // unmatched elements.
                if(m_badValidator == null) {
                    m_badValidator = new BadValidator();
                    // This key is not built from a type and a version, so getModValidators and
                    // validate() never look it up; it only stores the BadValidator in the table.
                    m_validationMethodsTable.put("_MF_MISSING_VALIDATOR", m_badValidator);
                }
                continue;
            }
                     
            String[] elementTypes = validator.getElementTypesValidated();
            
            // A validator that names no element types is accepted but registered under no key, so
            // it is never selected.
            if(elementTypes == null) {
                elementTypes = IEmptyArray.EMPTY_STRING_ARRAY;
            }
            
            // register the validator under each element type + release version key

            associateTypesWithValidator(elementTypes, pluginList[i].m_releaseVersion, validator);
            
            // validators for version 101 also handle versions 100 and 99
            if (pluginList[i].m_releaseVersion.equals(CONFIG_VERSION_101)){
                associateTypesWithValidator(elementTypes, CONFIG_VERSION_100, validator);
                associateTypesWithValidator(elementTypes, CONFIG_VERSION_99, validator);
            }
        }
    }
    
    private static class PluginInfo {
        String m_className;
        String m_classpath;
        String m_releaseVersion;
        
        PluginInfo(String className, String classpath, String releaseVersion) {
            m_className = className;
            m_classpath = classpath;
            m_releaseVersion = releaseVersion;
        }
    }

    private PluginInfo pluginFromElement(IElement pluginElement) {
        // now build the plugin information
        String validationClass = "";
        String releaseVersion = "";
        try {
            IAttributeSet pluginAttributes = pluginElement.getAttributes();
            validationClass = ( String ) pluginAttributes.getAttribute( "VALIDATION_CLASS" );
			// An element without VALIDATION_CLASS is ignored without a log message.
			if( validationClass == null ) {
				return null;
			}
            releaseVersion = ( String ) pluginAttributes.getAttribute( "RELEASE_VERSION" );

            if (releaseVersion == null) {
                m_ds.logMessage("Element " + pluginElement.getIdentity().getName() + " does not have a release version attribute", 2);
                // A missing version becomes "?", which the loader's version check then rejects
                // unless the plugin itself reports "?".
                releaseVersion = "?";
            }

            IAttributeList libraryNames = ( IAttributeList ) pluginAttributes.getAttribute( "VALIDATOR_ARCHIVES" );
            String classpath = DirectoryService.listToClasspath(libraryNames);
            // An empty classpath is passed on as null so loadClass uses its default lookup.
            return new PluginInfo(validationClass, classpath.length() > 0 ? classpath : null, releaseVersion);
        } catch(Exception e) {
            String upgradeFlag = System.getProperty("MQ_UPGRADE");
            if (upgradeFlag == null || !upgradeFlag.equals("true")) {
            	// log only when not migrating
                m_ds.logMessage("Could not load validator " + validationClass + " for release version " 
                        + releaseVersion + ", trace follows...", e, 2);
            }
            return null;
        }
    }

    private PluginInfo[] getAllPlugins() {
        IElementIdentity[] libraryElements = null;
        try {
            libraryElements = m_ds.listElements("/_MFLibrary/validators");
        } catch(DirectoryServiceException e) {
            // If the validator folder cannot be listed, the service starts with no plugins instead
            // of failing.
            return new PluginInfo[0];
        }
        ArrayList list = new ArrayList();
        for(int i=0; i<libraryElements.length; i++) {
            IElement pluginElement = null;
            try {
                pluginElement = m_ds.getElement(libraryElements[i].getName(), false);
            } catch(DirectoryServiceException e) {
                // A listed element that then cannot be read aborts construction.
                throw new IllegalStateException(e.toString());
            }
            // Only MF_VALIDATOR elements in the folder are treated as plugins.
            if(libraryElements[i].getType().equals("MF_VALIDATOR")) {
                PluginInfo pluginInfo = pluginFromElement(pluginElement);
                if(pluginInfo != null) {
                    list.add(pluginInfo);
                }
            }
        }
        PluginInfo[] pluginList = new PluginInfo[list.size()];
        list.toArray(pluginList);
        return pluginList;
    }

    private void associateTypesWithValidator(String[] elementTypes, String releaseVersion,
                                                IValidator validator) {
        for ( int j=0; j < elementTypes.length; j++) {
            // Keys are the type and version joined with no separator, so a type "A1" with version
            // "01" and a type "A10" with version "1" share the key "A101".
            ArrayList typeValidatorList = (ArrayList)m_validationMethodsTable.get(elementTypes[j] + releaseVersion);
            if(typeValidatorList==null) {
                typeValidatorList = new ArrayList();
            }
            typeValidatorList.add(validator);
            // Several plugins may handle the same key; they are kept in load order and all of them
            // run.
            m_validationMethodsTable.put(elementTypes[j] + releaseVersion, typeValidatorList);
            m_ds.trace( 512, "Validate: "  + elementTypes[j] + "  version: " + releaseVersion + " by: " + validator.getClass().getName());
        }
    }
    
    /**
     * Run all the "onCreate" triggers
     * @param transactionModList - the active transactions modlist
     */
    void runOnCreateTriggers(ArrayList transactionModList) throws DirectoryServiceException  {
        
        // build a list of triggers and their create elements
        HashMap validationGroups = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            // if this is a create item, find the correct validators
            if((modItem.getChangeType()== 0)) {
                ArrayList modValidators = getModValidators(modItem, false);
                
                if(!modValidators.isEmpty()) {
                    prepareCreateTriggers(modItem, modValidators, 
                            validators, validationGroups);
                }  
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            IValidator validator = (IValidator)validators.get(validatorID);
        
            IDirElement [] newImages = new IDirElement[vGroup.size()];
            vGroup.toArray(newImages);
            try{
                validator.onCreate(new TriggerDSContext(m_ds), newImages);
            }
            catch(Throwable t) {
                throw new DirectoryServiceTriggerException(validatorID, t);
            }
        }
    }
        
    /**
     * Run all the "afterCreate" triggers
     * @param transactionModList - the active transactions modlist
     */
    void runAfterCreateTriggers(ArrayList transactionModList) throws DirectoryServiceException {
        
        // build a list of triggers and their create elements
        HashMap validationGroups = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            // if this is a create item, find the correct validators
            if((modItem.getChangeType()== 0)) {
                ArrayList modValidators = getModValidators(modItem, true);
                if(!modValidators.isEmpty()) {
                    prepareCreateTriggers(modItem, modValidators, 
                            validators, validationGroups);
                }  
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            // The cast is safe only because getModValidators was asked for post commit triggers
            // only.
            IPostCommitTrigger validator = (IPostCommitTrigger)validators.get(validatorID);
        
            IDirElement [] newImages = new IDirElement[vGroup.size()];
            vGroup.toArray(newImages);
            try {
                validator.afterCreate(new TriggerDSContext(m_ds), newImages);
            }
            catch(Throwable t) {
                throw new DirectoryServiceTriggerException(validatorID, t);
            }
        }
    }
    
    /**
     * Run all the "onUpdate" triggers
     * @param transactionModList - the active transactions modlist
     */
    void runOnUpdateTriggers(ArrayList transactionModList) throws DirectoryServiceException {
        
        // build a list of triggers and their update elements
        HashMap validationGroups = new HashMap();
        HashMap validationGroupsAfter = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            // if this is an update item, find the correct validators
            if((modItem.getChangeType()== 1)) {
                ArrayList modValidators = getModValidators(modItem, false);
                
                if(!modValidators.isEmpty()) {
                    prepareUpdateTriggers(modItem, modValidators, 
                            validators, validationGroups, validationGroupsAfter);
                }  
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            // afterGroup is never null here because prepareUpdateTriggers creates both groups for
            // every ID together.
            ArrayList afterGroup = (ArrayList)validationGroupsAfter.get(validatorID);
            IValidator validator = (IValidator)validators.get(validatorID);
        
            IDirElement [] beforeImages = new IDirElement[vGroup.size()];
            IDeltaElement[] afterImages = new IDeltaElement[afterGroup.size()];
            vGroup.toArray(beforeImages);
            afterGroup.toArray(afterImages);

            try{
                validator.onUpdate(new TriggerDSContext(m_ds), beforeImages, afterImages);
            }
            catch(Throwable t) {
                throw new DirectoryServiceTriggerException(validatorID, t);
            }
        }
    }
    
    /**
     * Run all the "afterUpdate" triggers
     * @param transactionModList - the active transactions modlist
     */
    void runAfterUpdateTriggers(ArrayList transactionModList)  throws DirectoryServiceException {
        
        // build a list of triggers and their update elements
        HashMap validationGroups = new HashMap();
        HashMap validationGroupsAfter = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            // if this is an update item, find the correct validators
            if((modItem.getChangeType()== 1)) {
                ArrayList modValidators = getModValidators(modItem, true);

                if(!modValidators.isEmpty()) {
                    prepareUpdateTriggers(modItem, modValidators, 
                            validators, validationGroups, validationGroupsAfter);
                }  
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            ArrayList afterGroup = (ArrayList)validationGroupsAfter.get(validatorID);
            IPostCommitTrigger validator = (IPostCommitTrigger)validators.get(validatorID);
      
            IDirElement [] beforeImages = new IDirElement[vGroup.size()];
            IDeltaElement[] afterImages = new IDeltaElement[afterGroup.size()];
            vGroup.toArray(beforeImages);
            afterGroup.toArray(afterImages);
            
            try {
                validator.afterUpdate(new TriggerDSContext(m_ds), beforeImages, afterImages);
            }
            catch(Throwable t) {
                throw new DirectoryServiceTriggerException(validatorID, t);
            }
        }
    }

    
    /**
     * Run all the "onDelete" triggers
     * @param transactionModList - the active transactions modlist
     */
    void runOnDeleteTriggers(ArrayList transactionModList) throws DirectoryServiceException {
        
        // build a list of triggers and their delete elements
        HashMap validationGroups = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            // if this is a delete item, find the correct validators
            if((modItem.getChangeType()== 2)) {
                ArrayList modValidators = getModValidators(modItem, false);

                if(!modValidators.isEmpty()) {
                    prepareDeleteTriggers(modItem, modValidators, 
                            validators, validationGroups);
                }  
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            IValidator validator = (IValidator)validators.get(validatorID);
        
            IDirElement [] beforeImages = new IDirElement[vGroup.size()];
            vGroup.toArray(beforeImages);
            try{
                validator.onDelete(new TriggerDSContext(m_ds), beforeImages);
            }
            catch(Throwable t) {
                throw new DirectoryServiceTriggerException(validatorID, t);
            }
        }
    }
    
    /**
     * Run all the "afterDelete" triggers
     * @param transactionModList - the active transactions modlist
     */
    void runAfterDeleteTriggers(ArrayList transactionModList) throws DirectoryServiceException {
        
        // build a list of triggers and their delete elements
        HashMap validationGroups = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            // if this is a delete item, find the correct validators
            if((modItem.getChangeType()== 2)) {
                ArrayList modValidators = getModValidators(modItem, true);

                if(!modValidators.isEmpty()) {
                    prepareDeleteTriggers(modItem, modValidators, 
                            validators, validationGroups);
                }  
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            IPostCommitTrigger validator = (IPostCommitTrigger)validators.get(validatorID);
  
            IDirElement [] beforeImages = new IDirElement[vGroup.size()];
            vGroup.toArray(beforeImages);
            try {
                validator.afterDelete(new TriggerDSContext(m_ds), beforeImages);
            }
            catch(Throwable t) {
                throw new DirectoryServiceTriggerException(validatorID, t);
            }
        }
    }

    /**
     * Collects the validators that apply to the given modification.
     * @param modItem the modification
     * @param postCommitTriggersOnly keep only validators that are post commit triggers
     * @return the matching validators
     */
    private ArrayList getModValidators(ModificationItem modItem, boolean postCommitTriggersOnly) {
        ArrayList modValidators = new ArrayList();
                
        // get the validators by element type / version
        IElementIdentity modID = modItem.getModificationID();
        // Four lookups are merged in this order: exact type+version, "**" for all, "*"+version,
        // then type+"*". A validator stored under more than one of these keys is listed once per
        // key.
        String validatorID=modID.getType() + modID.getReleaseVersion();
        
        ArrayList validatorsAL = (ArrayList)m_validationMethodsTable.get(validatorID);
        if(validatorsAL!=null) {
            modValidators.addAll(validatorsAL);
        }
        
        // get the validators by element type ** (all)	
        validatorsAL = (ArrayList)m_validationMethodsTable.get("**");
        if(validatorsAL!=null) {
            modValidators.addAll(validatorsAL);
        }
        
        // get the validators by * > element version        
        validatorsAL = (ArrayList)m_validationMethodsTable.get("*" + modID.getReleaseVersion());
        if(validatorsAL!=null) {
            modValidators.addAll(validatorsAL);
        }
        
        // get the validators by global for that element type        
        validatorsAL = (ArrayList)m_validationMethodsTable.get(modID.getType() + "*" );
        if(validatorsAL!=null) {
            modValidators.addAll(validatorsAL);
        }
        
        // The after* runners pass true, so only IPostCommitTrigger plugins fire after commit; the
        // on* runners pass false and also include post commit triggers.
        if (postCommitTriggersOnly){
            // keep only post commit triggers
            Iterator iterator = modValidators.iterator();
            while (iterator.hasNext()){
                IValidator validator = (IValidator)iterator.next();
                if (! (validator instanceof IPostCommitTrigger)){
                    iterator.remove();
                }
            }
        }
        return modValidators;
    }
    
    private void prepareDeleteTriggers(ModificationItem modItem, 
                                ArrayList modValidators, HashMap validators, HashMap validationGroups) { 

        Iterator validatorsIt = modValidators.iterator();
        // turn the validator List into a validator HashMap
        while(validatorsIt.hasNext()) {
            IValidator validator = (IValidator)(validatorsIt.next());
            String validatorID = constructValidatorID(validator);
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            if(vGroup==null) {
                vGroup = new ArrayList();
                validationGroups.put(validatorID, vGroup);
                validators.put(validatorID, validator);
            }
            IDirElement beforeImage = (IDirElement)modItem.getBeforeImage();
            if (beforeImage != null) {
                vGroup.add(beforeImage);
            }
        }
    }

    private void prepareCreateTriggers(ModificationItem modItem, 
                                ArrayList modValidators, HashMap validators, HashMap validationGroups) { 
        Iterator validatorsIt = modValidators.iterator();
        // turn the validator List into a validator HashMap
        while(validatorsIt.hasNext()) {
            IValidator validator = (IValidator)(validatorsIt.next());
            String validatorID = constructValidatorID(validator);
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            if(vGroup==null) {
                vGroup = new ArrayList();
                validationGroups.put(validatorID, vGroup);
                validators.put(validatorID, validator);
            }
            IDirElement newImage = (IDirElement)modItem.getModification();
            if (newImage != null) {
                vGroup.add(newImage);
            }
        }
    }    
        
    private void prepareUpdateTriggers(ModificationItem modItem, 
            ArrayList modValidators, HashMap validators, HashMap validationGroupsBefore,
            HashMap validationGroupAfter) { 
    	Iterator validatorsIt = modValidators.iterator();
    	// turn the validator List into a validator HashMap
    	while(validatorsIt.hasNext()) {
    		IValidator validator = (IValidator)(validatorsIt.next());
    		String validatorID = constructValidatorID(validator);
    		ArrayList vGroup = (ArrayList)validationGroupsBefore.get(validatorID);
    		if(vGroup==null) {
    			vGroup = new ArrayList();
    			validationGroupsBefore.put(validatorID, vGroup);
    			validators.put(validatorID, validator);
    		}
    		// A null before or after image is skipped independently, so the before and after
    		// arrays handed to onUpdate can differ in length and need not line up index by index.
    		IDirElement beforeImage = (IDirElement)modItem.getBeforeImage();
    		if (beforeImage != null){
    			vGroup.add(beforeImage);
    		}

    		// The after group is keyed exactly like the before group, so the trigger runners can
    		// look it up by the same ID; the put on line 580 repeats the one on 569.
    		ArrayList after = (ArrayList)validationGroupAfter.get(validatorID);
    		if(after==null) {
    			after = new ArrayList();
    			validationGroupAfter.put(validatorID, after);
    			validators.put(validatorID, validator);
    		}
    		IBasicElement afterImage = modItem.getModification();
    		if (afterImage != null){
    			after.add(afterImage);
    		}
    	}
    }

    
    /**
     * Runs the validations for the given transaction's modifications.
     * 
     * First we loop through the validations and group them by plug-in
     * Keep a hashmap of IValidators
     * For each group fire the validation and provide it with the Modifications
     */
    void validate(ArrayList transactionModList, boolean isImportTransaction)  throws DirectoryServiceException {

        // build a list of validators and their elements
        HashMap validationGroups = new HashMap();
        HashMap validators = new HashMap();
        for(int i=0; i<transactionModList.size(); i++ ){
            ModificationItem modItem = (ModificationItem)transactionModList.get(i);
            IElementIdentity modID = modItem.getModificationID();
            String validatorID=modID.getType() + modID.getReleaseVersion();

            ArrayList modValidators = new ArrayList();
            
            // get the validators by element type / version
            ArrayList validatorsAL = (ArrayList)m_validationMethodsTable.get(validatorID);
            if(validatorsAL!=null) {
                modValidators.addAll(validatorsAL);
            }
            
            // get the validators by element type ** (all)
            validatorsAL = (ArrayList)m_validationMethodsTable.get("**");
            if(validatorsAL!=null) {
                modValidators.addAll(validatorsAL);
            }
            
            // get the validators by * > element version
            validatorsAL = (ArrayList)m_validationMethodsTable.get("*" + modID.getReleaseVersion());
            if(validatorsAL!=null) {
                modValidators.addAll(validatorsAL);
            }
            
            // get the validators by global for that element type
            validatorsAL = (ArrayList)m_validationMethodsTable.get(modID.getType() + "*" );
            if(validatorsAL!=null) {
                modValidators.addAll(validatorsAL);
            }
            
            // now turn this into a group of validations of modItems
            if(modValidators.isEmpty()) {
                // check to see if modValidators is empty, would happen if
                // there were no plug-ins capable of handling this element type
                if(m_badValidator!=null) {
                    // add a fake validator
                    modValidators.add(m_badValidator);
                } else {
                    continue;
                }
            }
                
            Iterator validatorsIt = modValidators.iterator();
            // turn the validator List into a validator HashMap
            while(validatorsIt.hasNext()) {
                IValidator validator = (IValidator)(validatorsIt.next());
                // Reusing validatorID for the group key is safe because the type+version key is
                // only needed for the table lookups above.
                validatorID = constructValidatorID(validator);
                ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
                if(vGroup==null) {
                    vGroup = new ArrayList();
                    validationGroups.put(validatorID, vGroup);
                    validators.put(validatorID, validator);
                }
                vGroup.add(modItem);
            }
        }
        
        // build array from each group and fire
        Iterator iterator = validationGroups.keySet().iterator();
        while(iterator.hasNext()) {
            String validatorID = (String)iterator.next();
            ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
            IValidator validator = (IValidator)validators.get(validatorID);
            // Only a null map lookup reaches here, and every key put in validationGroups also gets
            // a validator, so the fallback guards a state the grouping loop never produces.
            if(validator==null){
                // never found a validator so fall back to the bad validator
                validator = m_badValidator;
                if(validator == null) {
                    //This would really be an unrecoverable object creation failure
                    throw new DirectoryServiceValidationException(validatorID, new Exception("No validator is available."));                
                }
            }
        
            ModificationItem [] modifications = new ModificationItem[vGroup.size()];
            vGroup.toArray(modifications);
            try{
                validator.validate(new ValidationDSContext(m_ds, isImportTransaction), modifications);
            }
            catch(Throwable t) {
                t.printStackTrace();
                throw new DirectoryServiceValidationException(validatorID, t);
            }
        }
    }
    
    /**
     * Create a unique common name for the given validator,
     * this involves making sure that the unique name is the combination of
     * type + version + classname - this is necessary because one
     * or more validators in can handle more than one element-version type
     */
    private String constructValidatorID(IValidator validator) {
        String[] types = validator.getElementTypesValidated();
        String ID="";
        if(types!=null) {
            for(int i=0; i<types.length; i++) {
                ID += types[i];
            }
        }
        ID += validator.getReleaseVersion();
        // Appends the Class object's toString ("class " plus the name), which keeps IDs of
        // different classes with equal types and version apart.
        ID += validator.getClass();
        
        return ID;
    }
    
    private IValidator createValidatorPlugin(String className, String classpath) throws Exception {
	    Class validatorClass = m_ds.loadClass(className, classpath);

	    Constructor validatorContructor = null;
    
	    try {
		    // A constructor taking ITriggerDSContext is preferred; without one the class must have
		    // a public no-arg constructor.
		    validatorContructor = validatorClass.getConstructor(new Class[] {ITriggerDSContext.class});
	    } catch(NoSuchMethodException e) {
	    	// ignore
	    }
    
	    Object validator = (validatorContructor == null) ?
	    		validatorClass.newInstance() : 
			    validatorContructor.newInstance(new Object[]{new TriggerDSContext(m_ds)});

	    // The instance is created before the type check, so a class of the wrong type has its
	    // constructor run before it is rejected.
	    if(!(validator instanceof IValidator) ) {
	    	throw new Exception(className + " must implement the 'IValidator' interface.");
		}
		
		return (IValidator)validator;
    }
    
	/**
	 * BadValidator class is used if there is no validator capable of handling 
	 * element of specific type. All of its methods do nothing.
	 */
	static class BadValidator implements IValidator{

		@Override
		public String getReleaseVersion() {
			// "0" is a version under which no plugin is registered, so this validator is only ever
			// used through the validate() fallback.
			return "0";
		}

		@Override
		public void validate(
			IValidationDSContext dsContext,
			IValidationElementChange[] changes)
			throws Exception 
		{
		}

        
        @Override
        public String[] getElementTypesValidated() {
            return null;
        }

        @Override
        public void onDelete(ITriggerDSContext dsContext, IDirElement[] changes)
                throws DirectoryServiceException {
        }

        @Override
        public void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages)
                throws DirectoryServiceException {
        }

        @Override
        public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages)
                throws DirectoryServiceException {
        }

	}


}
