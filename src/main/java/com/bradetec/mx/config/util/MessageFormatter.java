package com.bradetec.mx.config.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A MessageFormatter provides a means for formatting and reporting messages.
 */
public class MessageFormatter
{

  /** HashMap of all known message formatters */
  protected static HashMap s_messageFormatters = new HashMap();

  /** Locale to use */
  protected Locale         m_locale            = null;

  /** Resource bundle to read */
  protected ResourceBundle m_resourceBundle    = null;

  /** True to specify a load failure occured */
  protected boolean        m_loadFailed        = false;

  /**
   * @param locale
   * @param baseName - name of the ResourceBundle
   */
  public MessageFormatter(Locale locale, String baseName)
  {
    // Any MissingResourceException leaves the bundle null and sets m_loadFailed, so format then
    // returns only the key, with arguments appended.
    try
    {
      // Load the resources for the default locale (if any).
      // This will be used as our default so that if the resource cannot be
      // found for the targe locale, we can still have a message to report

      if (locale == null)
      {
        m_resourceBundle = PropertyResourceBundle.getBundle(baseName);
      }
      else
      {
        m_resourceBundle = PropertyResourceBundle.getBundle(
            baseName, locale);
        m_locale = locale;
      }
      // ResourceBundle.getBundle throws instead of returning null, so this branch is reached only
      // if that contract changes.
      if (m_resourceBundle == null)
      {
        m_resourceBundle = PropertyResourceBundle.getBundle(baseName);
      }
    }
    catch (MissingResourceException ex)
    {
      ex.printStackTrace();
      m_loadFailed = true;
    }
  }

  /**
   * Never returns null for a non-null key: falls back to the key itself, or to "key?a&b" when
   * arguments exist.
   */
  public String format(String key, Object[] args)
  {
    String message = null;
    if (!m_loadFailed)
    {
      try
    {
        // A missing key throws MissingResourceException, which the outer catch absorbs so the key
        // fallback below applies.
        message = m_resourceBundle.getString(key);
        if (args != null)
        {
      try
      {
        // On a bad pattern or argument mismatch the unformatted pattern is kept and the stack
        // trace printed.
        message = MessageFormat.format(message, args);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    }
      catch (MissingResourceException ex)
      {
      }
    }

    // If the message is null
    // Use the property key as the message
    if (message == null)
    {
      message = key;
      if (args != null && args.length > 0)
      {
        // Example: key "err.open" with args {"x", 3} gives "err.open?x&3"; a null argument prints
        // as "null".
        StringBuffer p = new StringBuffer(message);
        p.append('?');
        for (int i = 0; i < args.length; ++i)
        {
          if (i > 0)
          {
            p.append('&');
          }
          p.append(String.valueOf(args[i]));
        }
        message = p.toString();
      }
    }
    return message;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Static Methods
  // //////////////////////////////////////////////////////////////////////////

  /**
   * @param baseName - the name of resource bundle to use (ex. com.my_company.my_application.UIMessages)
   * @param key - the key to use to retrieve the message
   * @param args - the optional arguments to insert into the message
   * @return a properly formatted message
   * @exception IllegalArgumentException
   */
  static public String formatMessage(String baseName, String key, Object[] args)
      throws IllegalArgumentException
  {
    return formatMessage((Locale) null, baseName, key, args);
  }

  /**
   * @param locale - the locale to use to format the message
   * @param baseName - the name of resource bundle to use (ex. com.my_company.my_application.UIMessages)
   * @param key - the key to use to retrieve the message
   * @param args - the optional arguments to insert into the message
   * @return a properly formatted message
   * @exception IllegalArgumentException
   */
  static public String formatMessage(Locale locale, String baseName,
      String key, Object[] args) throws IllegalArgumentException
  {

    // validate
    if (baseName == null)
    {
      // Null inputs give an empty string rather than an exception, despite the declared
      // IllegalArgumentException.
      return "";
    }
    if (key == null)
    {
      return "";
    }

    // The resource to use
    MessageFormatter messageFormatter = null;

    // Check pool for existing formatter
    StringBuffer bKey = new StringBuffer();
    String key2 = null;
    if (locale == null)
    {
      // The null-locale entry is keyed by bare baseName; a locale appends its toString, e.g.
      // "UIMessagesen_US".
      key2 = baseName;
    }
    else
    {
      key2 = bKey.append(baseName).append(locale.toString()).toString();
    }
    // The cache is a plain HashMap, so get and put are done while holding its lock.
    synchronized (s_messageFormatters)
    {
      messageFormatter = (MessageFormatter) s_messageFormatters.get(key2);

      if (messageFormatter == null)
      {
        messageFormatter = new MessageFormatter(locale, baseName);
        // Failed loads are cached too, so a missing bundle is not retried for this key.
        s_messageFormatters.put(key2, messageFormatter);
      }
    }

    // Return the formatted message
    return messageFormatter.format(key, args);
  }
}
