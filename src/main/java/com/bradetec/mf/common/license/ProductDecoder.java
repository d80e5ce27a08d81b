/*
 * Holds license values for a version and control number: count, serial, product code and index,
 * plus evaluation settings. The constructor only stores the two strings. The abstract validate
 * takes a LicenseDecoder, and until a subclass sets the protected fields, the getters return -1 or
 * false.
 */
package com.bradetec.mf.common.license;

public abstract class ProductDecoder {

    protected int m_count = -1;
    protected int m_serial = -1;
    protected int m_productCode = -1;
    protected int m_productIndex = -1;

    private String m_controlNumber;
    private String m_version;


    protected boolean  m_eval = false;    
    protected int      m_evalPeriod = -1;
    

    public ProductDecoder(String version, String controlNumber) throws Exception {
        m_controlNumber  = controlNumber;
        m_version = version;
    }

    abstract protected void validate(LicenseDecoder decoder);
    abstract public String getProductName();
    abstract public String[] getFeatureList();
    abstract public String getFeatureValue(String key);

    /**
     * Returns -1 unless a subclass sets m_evalPeriod.
     */
    public int getEvaluationPeriod() {
    	return m_evalPeriod;
    }
    
    /**
     * Returns serial decoded from the Control-Code string.
     * @return int SerialValue
     */
    final public int getSerialNumber() {
    	return m_serial;
    }

    /**
     * Returns number of licenced accounts decoded from the Control-Code string
     * @return int countValue
     */
    final public int getCount() {
    	return m_count;
    }

    final public int    getProductCode()   {return m_productCode;};

    /**
     * This is false while m_productIndex keeps its initial -1. It is true once a subclass sets an
     * index of zero or more.
     */
    final public boolean checkProductCode(){return m_productIndex >=0;};

    final public String getControlNumber() {return m_controlNumber;};

    final public String getVersion() {return m_version;};

}
