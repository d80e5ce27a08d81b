package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IValidationDSContext;

/**
 * The directory service as a validator sees it; it also tells whether the changes come from an
 * import.
 */
final class ValidationDSContext extends TriggerDSContext implements IValidationDSContext
{
    private boolean m_isImportTransaction;

    ValidationDSContext(DirectoryService ds, boolean isImportTransaction)
    {
        super(ds);
        m_isImportTransaction = isImportTransaction;
    }

    /**
     * Only code in this package can read the flag, which is set once in the constructor and never
     * changed.
     */
    boolean isImportTransaction()
    {
        return m_isImportTransaction;
    }
}
