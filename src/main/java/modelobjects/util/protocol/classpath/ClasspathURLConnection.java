package modelobjects.util.protocol.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

/** Overridden URLConnection to get an InputStream using
ClasspathURLConnection.getClass().getClassLoader().getResourceAsStream
(file) where <code>file</code> is the path of the classpath: URL
without its leading forward slash.

<p>Examples:
<ol>
<li><code>classpath:/com/blah/stuff.gif</code> yields an InputStream using
<code>getClass().getClassLoader().getResourceAsStream("com/blah/stuff.gif")</code>
</ol>
*/

public class ClasspathURLConnection extends URLConnection
{
public ClasspathURLConnection(URL url)
{
  super(url);
  doInput = true;
  doOutput = false;
}

/** Only marks the connection as connected. */

public void connect()
{
  connected = true;
}

public InputStream getInputStream() throws IOException
{
  // Drops the leading slash that Handler requires, so "classpath:/a/b.gif" looks up "a/b.gif"
  // relative to the class loader root.
  String file = url.getFile().substring(1);

  ClassLoader classLoader = getClass().getClassLoader();

  // Note: getResourceAsStream does not throw FileNotFoundException, just
  // returns null if it cannot find it.

  InputStream stream = classLoader.getResourceAsStream(file);
  if (stream == null)
    throw new FileNotFoundException(url.toString());
  return stream;
}

public OutputStream getOutputStream() throws IOException
{
  // Only input is supported, matching doOutput being false in the constructor.
  throw new UnknownServiceException("classpath protocol does not support output");
}

}
