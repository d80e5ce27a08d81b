// Stand-in for the broker client's progress.message.crypto.SHA: the SHA-1 digest of the strings added
// (as UTF-8), made by the JDK's MessageDigest. Callers load it by name and use it as an ISHA.
package progress.message.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import progress.message.zclient.ISHA;

public class SHA implements ISHA
{
    private MessageDigest m_digest;

    public SHA() throws NoSuchAlgorithmException
    {
        m_digest = MessageDigest.getInstance("SHA-1");
    }

    public void add(String data)
    {
        m_digest.update(data.getBytes(StandardCharsets.UTF_8));
    }

    /** The digest of everything added so far; the digest starts again empty. */
    public byte[] digest()
    {
        return m_digest.digest();
    }
}
