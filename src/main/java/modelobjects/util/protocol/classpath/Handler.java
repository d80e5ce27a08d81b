package modelobjects.util.protocol.classpath;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Overridden URLStreamHandler to get an InputStream using
<code>classpath:</code> style URLs.  Used to find files on the class
path.

<p>Note: In order to use this protocol, the URL package handler must
be configured to find this class.  This is usually derived from the
java.protocol.handler.pkgs system property.  If so, the property must
contain <code>modelobjects.util.protocol</code>.  Calling
{@link modelobjects.util.protocol.ProtocolPackageManager#install}() adds it.

<p>The URL path must begin with a forward slash.
*/

public class Handler extends URLStreamHandler
{
/** Make connection. */
public URLConnection openConnection(URL url) throws IOException
{
  String file = url.getFile();

  // The slash check happens when the connection is opened, so a relative path is rejected before
  // the connection strips its first character.
  if (!file.startsWith("/"))
    throw new IOException("classpath protocol url path must be an absolute path beginning with a forward slash");

  return new ClasspathURLConnection(url);
}

} // end class Handler
