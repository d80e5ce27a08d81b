package com.zenvenix.imp;

/**
 *  Provides a convenince method for getting primes
 *  from a fixed table.
 **/

public class Primes
{

    /**
     * Sorted ascending, which the binary search needs. Larger entries grow by about a tenth each
     * step, ending at 9315109.
     */
    private static int[] hashPrimes = {2, 3, 5, 7, 11, 13, 17, 19, 23,
                                          29, 37, 41, 47, 53, 59, 67,
                                          79, 89, 101, 113, 127, 149,
                                          167, 191, 211, 233, 257, 283,
                                          313, 347, 383, 431, 479, 541,
                                          599, 659, 727, 809, 907,
                                          1009, 1117, 1231, 1361,
                                          1499, 1657, 1823, 2017,
                                          2221, 2447, 2707, 2999,
                                          3301, 3659, 4027, 4451,
                                          4919, 5431, 6011, 6673,
                                          7369, 8167, 9029, 10009,
                                          11093, 12281, 13513, 14983,
                                          16493, 18313, 20147, 22193,
                                          24631, 27127, 29881, 32971,
                                          36319, 40013, 44101, 48623,
                                          53629, 59149, 65269, 72043,
                                          79493, 87721, 96769, 106823,
                                          117911, 130147, 143719,
                                          158581, 175081, 193327,
                                          213461, 235699, 260231,
                                          287333, 317269, 350293,
                                          386809, 427181, 471769,
                                          521023, 575441, 635567,
                                          701969, 775309, 856249,
                                          945701, 1044529, 1153687,
                                          1274249, 1407397, 1554529,
                                          1717099, 1896647, 2095021,
                                          2314097, 2556041, 2823389,
                                          3118673, 3444851, 3805057,
                                          4203019, 4642549, 5128037,
                                          5664401, 6256951, 6911447,
                                          7634387, 8432923, 9315109};

    /**
     *  Returns the smallest listed prime that is not less than a certain guess.
     *  If the guess is greater than the largest prime
     *  in the list, then the original guess is returned.
     *
     *  @param guess the lower bound.
     *  @return the smallest listed prime not less than "guess."
     */
    public static int nextPrime(int guess)
    {
        // For example, 100 gives 101, 101 gives 101, any guess up to 2 gives 2, and 10000000 is
        // returned unchanged even though it is not prime.
        int lo = 0;
        int hi = hashPrimes.length - 1;

        // Perform a binary search over hashPrimes
        while (lo < hi)
        {
            // When mid equals lo, hi can drop below lo, and that also ends the loop.
            int mid = (lo + hi) >> 1;
            int s = hashPrimes[mid];
            if (s < guess)
                lo = mid + 1;
            else if (s > guess)
                hi = mid - 1;
            else
                return s;
        }

        // Inside the loop lo never passes the last index, so this read is in range. Only the step
        // after it can reach the length.
        if (hashPrimes[lo] < guess)
            lo++;

        // The guess lies above the last table entry.
        if (lo >= hashPrimes.length)
            return guess;

        return hashPrimes[lo];
    }

}
