package com.bradetec.mf.common.license;

/**
 * A very simple, quick but not really good pseudo-random numbers 16-bit
 * generator
 */
class Random16 {
	private long seed;

	private static final long multiplier = 845431L;

	private static final long addend = 11L;

	private static final long seedBits = 18L;

	/**
	 * mask is 0x3FFFF, keeping the state at 18 bits.
	 */
	private static final long mask = seedBits != 0L ? (1L << (int) seedBits) - 1L
			: 0;

	/**
	 * This constant identifies if this class should generate informative
	 * messages, normally <b> false </b>. As such feature may relay sensitive
	 * data it SHALL BE NOT SET TO <b> TRUE </b>
	 */
	public final static boolean bTraceEvents = false;

	Random16(long seed) {
		setSeed(seed);
	}

	/**
	 * Sets the seed
	 * 
	 * @param seed
	 *            a seed
	 */
	synchronized void setSeed(long seed) {
		// setSeed already advances the state once, so the first output comes from the second step.
		this.seed = (seed * multiplier + addend) & mask;
	}

	/**
	 * Gets next prandom number of <i>bits</i> bits long
	 * 
	 * @param bits
	 *            a number of bits for a next prandom number to produce
	 */
	private synchronized int next(int bits) {
		long nextseed = (seed * multiplier + addend) & mask;
		seed = nextseed;
		// Returns the top bits of the 18-bit state; next(16) yields 0..65535.
		return (int) (nextseed >>> ((int) (seedBits - bits)));
	}

	int nextInt() {
		return next(16);
	}

}
