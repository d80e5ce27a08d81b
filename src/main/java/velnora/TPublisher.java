/*
 * Connects to a JMS broker with constant host, port and login, publishes a long run of identical
 * text messages to one topic, then exits. main passes the constant defaults into chatter. chatter
 * opens a non-transacted auto-acknowledge session, creates a producer on the topic, starts the
 * connection, sends NUM_MESSAGES messages and finally calls exit. The connect, pubSession and
 * publisher fields are filled in that order by chatter and read by the later steps, so exit
 * depends on connect having been set.
 */
package velnora;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class TPublisher {
  // Private constants for the broker connection
  private static final String DEFAULT_BROKER_NAME = "localhost:2506";
  private static final String DEFAULT_PASSWORD = "Administrator";
  private static final String DEFAULT_USER = "Administrator";
  private static final String APP_TOPIC = "Sample.T1";
  /**
   * Each pass of the send loop creates and sends one new message, so this is the total number of
   * sends.
   */
  private static final int NUM_MESSAGES = 1000000;

  // connection and session
  private Connection connect = null;
  private Session pubSession = null;

  // messaging components
  private MessageProducer publisher = null;


  private void chatter( String broker, String username, String password ) {

    try {
      ConnectionFactory factory = new progress.message.jclient.ConnectionFactory(broker);
      connect = factory.createConnection(username, password);
      pubSession = connect.createSession(false, Session.AUTO_ACKNOWLEDGE );
    } // end try
    catch( JMSException jmse ) {
      // A failed connection or session ends the process with status 1, since every later step
      // needs pubSession.
      System.err.println("error: Cannot connect to Broker - " + broker);
      jmse.printStackTrace();
      System.exit(1);
    } // end catch

    try {
      Topic topic = pubSession.createTopic( APP_TOPIC );
      publisher = pubSession.createProducer( topic );
      // The connection starts only once the producer exists; errors in this block are just printed
      // and the method still goes on to the send loop.
      connect.start();
    } // end try
    catch (JMSException jmse) {
      jmse.printStackTrace();
    } // end catch

    // send messages
    try {
      for (int i=0;i<NUM_MESSAGES;i++) {
        TextMessage msg = pubSession.createTextMessage();
        msg.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");


        publisher.send(msg);
      }
    }
    catch (JMSException jmse) {
      // An exception stops the loop at the failing message, so the messages after it are never
      // sent; exit still runs afterwards.
      jmse.printStackTrace();
    }
    exit();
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

    TPublisher chat = new TPublisher();

    chat.chatter(broker, username, password);
  }
}
