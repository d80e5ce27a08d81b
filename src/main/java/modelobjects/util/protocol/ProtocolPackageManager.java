package modelobjects.util.protocol;

import modelobjects.util.protocol.classpath.Handler;

/** Allows adding a protocol package for classes that handle new protocols.
The new package is appended to the {@link #protocolProperty}
system property. */

public class ProtocolPackageManager
{
public static final String protocolProperty = "java.protocol.handler.pkgs";

/** Tell URL to look in this package when processing URLs. */
public static void install()
{
  addProtocolPackage("modelobjects.util.protocol");
}

/** Add <code>protocolPackage</code> to the package prefix. */
public static void addProtocolPackage(String protocolPackage)
{
  // Skipping a package already listed keeps repeated install calls from growing the property with
  // duplicate entries.
  if (protocolPackageDefined(protocolPackage))
    return;

  String value = System.getProperty(protocolProperty);

  if (value==null)
    value = protocolPackage;
  else
    value += '|'+protocolPackage;

  System.setProperty(protocolProperty, value);
}

/** Determine if <code>protocolPackage</code> is already defined
in <code>protocolProperty</code>. */

public static boolean protocolPackageDefined(String protocolPackage)
{
  String value = System.getProperty(protocolProperty);

  if (value==null)
    return false;

  int len = value.length();

  int startPos = 0;

  while (startPos < len) {
    int barPos = value.indexOf('|', startPos);

    if (barPos == -1)
      barPos = len;

    // Only exact whole entries match, so "a.b" is not found inside "a.b.c|x".
    if (protocolPackage.equals(value.substring(startPos, barPos)))
      return true;

    // Skips the bar; a trailing bar ends the loop without checking an empty entry.
    startPos = barPos + 1;
  }

  return false;
}

public Handler ignore = null;

} // end class ProtocolPackageManager
