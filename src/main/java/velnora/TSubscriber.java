/*
 * Connects to the same broker and topic as the publisher, using the same constant defaults, and
 * prints the text of each message it receives. main calls chatter, which opens a non-transacted
 * auto-acknowledge session and puts a consumer on the topic. It then registers this object as that
 * consumer's asynchronous listener and starts the connection, after which delivered messages
 * arrive in onMessage. The listener is set before start, so delivery begins only once it is in
 * place.
 */
package velnora;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class TSubscriber implements MessageListener {

  private static final String DEFAULT_BROKER_NAME = "localhost:2506";
  private static final String DEFAULT_PASSWORD = "Administrator";
  private static final String DEFAULT_USER = "Administrator";
  private static final String APP_TOPIC = "Sample.T1";

  // connection and session
  private Connection connect = null;
  private Session subSession = null;

  private void chatter( String broker, String username, String password ) {

    try {
      ConnectionFactory factory = new progress.message.jclient.ConnectionFactory(broker);
      connect = factory.createConnection(username, password);
      subSession = connect.createSession(false, Session.AUTO_ACKNOWLEDGE );
    } // end try
    catch( JMSException jmse ) {
      System.err.println("error: Cannot connect to Broker - " + broker);
      jmse.printStackTrace();
      // On a connection failure the process exits with status 1, because the topic and consumer
      // steps need subSession.
      System.exit(1);
    } // end catch

    try {
      Topic topic = subSession.createTopic( APP_TOPIC );
      MessageConsumer subscriber = subSession.createConsumer( topic );
      subscriber.setMessageListener( this );
      connect.start();
    } // end try
    catch (JMSException jmse) {
      jmse.printStackTrace();
    } // end catch

  }

  public void onMessage( Message aMessage) {
    try {
      // A message that is not a TextMessage makes this cast throw ClassCastException. The outer
      // catch prints it, and the listener keeps receiving later messages.
      TextMessage textMessage = (TextMessage)aMessage;
      try {
        String string = textMessage.getText();
        System.out.println(string);
      } // end try
      catch( JMSException jmse ) {
        jmse.printStackTrace();
      } // end catch
    }
    catch( RuntimeException rte ) {
      rte.printStackTrace();
    } // end catch

  }

  private void exit() {
    try {
      connect.close();
    } // end try
    catch (JMSException jmse) {
      jmse.printStackTrace();
    } // end catch

    System.exit(0);
  }

  public static void main (String[] argv) {

    String broker = DEFAULT_BROKER_NAME;
    String username = DEFAULT_USER;
    String password = DEFAULT_PASSWORD;

    TSubscriber chat = new TSubscriber();

    chat.chatter(broker, username, password);
  }
}
