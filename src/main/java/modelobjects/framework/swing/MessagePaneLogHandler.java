/*
 * Formats each log record and passes it to the MessagePane method matching its level; after close
 * the pane reference is dropped, so publish discards every later record.
 */
package modelobjects.framework.swing;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A logging handler that publishes to a MessagePane.
 */

public class MessagePaneLogHandler extends Handler{
  private MessagePane messagePane;

  /**
   * Package-private, so handlers are created only from within this package.
   */
  MessagePaneLogHandler(MessagePane messagePane){
    this.messagePane = messagePane;
    setFormatter();
  }

  private void setFormatter() {
    this.setFormatter(new SimpleFormatter());
  }
  
  public void publish(LogRecord logRecord) {
    if (this.messagePane == null) 
      return;

    int errorLevel = logRecord.getLevel().intValue();
    String message = this.getFormatter().format(logRecord);
    Throwable error = logRecord.getThrown(); //error can be null
    // Levels below INFO (FINE is 500) become status messages; a level strictly between two
    // standard ones, such as a custom 850, matches no branch and is dropped.
    if (errorLevel < Level.INFO.intValue())
      messagePane.addStatusMessage(message, error);
    else if (errorLevel == Level.INFO.intValue())
      messagePane.addInformatoryMessage(message, error);
    else if (errorLevel == Level.WARNING.intValue())
      messagePane.addWarningMessage(message, error);
    else if (errorLevel >= Level.SEVERE.intValue())
      messagePane.addErrorMessage(message, error);
  
  }
  public void close() {
     //Remove reference to the MessagePane
     this.messagePane = null;
  }
  public void flush() {
    //do nothing
  }
}
