package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Properties;

public class MetricsAnalysis {

	String m_pattern;
	Properties m_oldFiltered;
	Properties m_filtered;
	
	Properties m_incremental;
	Properties m_oldIncremental;
	
	/**
	 * @param metricsPattern substring that a metric name must contain to pass the filter
	 */
    public MetricsAnalysis(String metricsPattern) {

    	m_pattern = metricsPattern;
    }
  
    /**
     * Each call moves the last result to m_oldFiltered, giving getIncremental a baseline. Keys
     * match on a plain substring test.
     */
    public Properties filterMetrics(Properties props) {
    	m_oldFiltered = m_filtered;
    	m_filtered = new Properties();
    	
    	Enumeration propKeys = props.propertyNames();
    	while(propKeys.hasMoreElements()) {
    		String key = (String)propKeys.nextElement();
    		if(key.indexOf(m_pattern) != -1) {
    			m_filtered.setProperty(key, props.getProperty(key));
    		}
    	}
    	return m_filtered;
    }
  	
    public Properties getIncremental() {
    	
    	m_oldIncremental = m_oldIncremental;
    	m_incremental = new Properties();
    	
    	// On the first call the absolute values are returned as they stand, since there is no
    	// earlier sample.
    	if(m_oldFiltered == null) {
    		// first call: there is no baseline yet
    		return m_filtered;
    	}
    	
    	Enumeration propKeys = m_filtered.propertyNames();
    	while(propKeys.hasMoreElements()) {
    		String key = (String)propKeys.nextElement();
    		// Values must parse as longs. A key missing from the previous sample is counted
    		// from zero, so its absolute value is returned, as on the first call.
    		Long newValue = new Long(m_filtered.getProperty(key));
    		Long oldValue = new Long(m_oldFiltered.getProperty(key, "0"));

    		m_incremental.setProperty(key, 
    				new Long(newValue.longValue()-oldValue.longValue()).toString());
    	}
    	return m_incremental;
    } 
	
    // Not in use at present.
    public Properties getPrecentIncrease() {
    	Properties precnetIncrease = new Properties();
    	if(m_oldIncremental == null)
    		return new Properties();
    	
    	Enumeration propKeys = m_incremental.propertyNames();
    	while(propKeys.hasMoreElements()) {
    		String key = (String)propKeys.nextElement();
    		Long newValue = new Long(m_incremental.getProperty(key));
    		// Reads the same map for both values and divides by it, so a zero value throws
    		// ArithmeticException; results go into m_incremental while the empty precnetIncrease
    		// is returned.
    		Long oldValue = new Long(m_incremental.getProperty(key));

    		m_incremental.setProperty(key, 
    				new Float(newValue.longValue()*100/oldValue.longValue()).toString());
    	}
    	return precnetIncrease;
    } 

    
}
