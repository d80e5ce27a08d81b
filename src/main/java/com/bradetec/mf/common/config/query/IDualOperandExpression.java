package com.bradetec.mf.common.config.query;

/**
 * A where-clause expression of two operands: the first is the AttributeName tested, the second
 * the value it is tested against.
 */
public interface IDualOperandExpression
{
    /**
     * Both operands are typed Object, so callers cast them to what they expect.
     */
    public Object getFirstOperand();

    public Object getSecondOperand();
}
