// Stand-in for the broker client's progress.message.zclient.ISHA: a SHA digest fed with strings
// (implemented by progress.message.crypto.SHA).
package progress.message.zclient;

public interface ISHA
{
    public void add(String data);

    public byte[] digest();
}
