package com.bradetec.security.ssl;

/**
 * Maps the cipher suite names of the RSA SSL library, e.g. "RSA_With_RC4_128_MD5" or
 * "DHE_RSA_With_3DES_EDE_CBC_SHA", to the standard JSSE names, e.g. "SSL_RSA_WITH_RC4_128_MD5"
 * or "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA".
 */
public final class CipherSuiteUtil
{
    /** The JSSE cipher suites the configuration knows. */
    private static final String[] JSSE_CIPHER_SUITES =
    {
        "SSL_RSA_WITH_RC4_128_MD5",
        "SSL_RSA_WITH_RC4_128_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_RSA_WITH_NULL_MD5",
        "SSL_RSA_WITH_NULL_SHA",
        "TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "SSL_DH_anon_WITH_RC4_128_MD5",
        "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_anon_WITH_DES_CBC_SHA",
        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"
    };

    private CipherSuiteUtil()
    {
    }

    /**
     * @param rsaCipherSuite a cipher suite name in the RSA library's form (case does not matter)
     * @return the JSSE name of the same suite, or null when the name is no RSA library name of a
     *         known suite (e.g. it is a JSSE name already)
     */
    public static String getJSSECipherSuiteFromRSA(String rsaCipherSuite)
    {
        if (rsaCipherSuite == null)
            return null;
        // Trimming and upper-casing make the match ignore case and surrounding spaces, e.g. "
        // rsa_with_rc4_128_md5 ".
        String name = rsaCipherSuite.trim().toUpperCase();
        // A name that already carries a JSSE prefix is not converted, so null is returned.
        if (name.startsWith("SSL_") || name.startsWith("TLS_"))
            return null;

        // Both prefixes are four characters long, so substring(4) strips either one. The first
        // match wins.
        for (int i = 0; i < JSSE_CIPHER_SUITES.length; i++)
        {
            // the RSA name is the JSSE name without its protocol prefix
            String unprefixed = JSSE_CIPHER_SUITES[i].substring(4).toUpperCase();
            // Both sides are upper-case, so the mixed-case "anon" entries still match, e.g.
            // "DH_ANON_WITH_RC4_128_MD5".
            if (unprefixed.equals(name))
                return JSSE_CIPHER_SUITES[i];
        }
        // No table entry matched, e.g. an unknown or misspelt name.
        return null;
    }
}
