// Stand-in for the broker client's progress.message.jclient.api.ITopicConnectionFactory: the settings
// of a topic connection factory of the broker client (implemented by
// progress.message.jclient.TopicConnectionFactory, which says what each one does).
package progress.message.jclient.api;

public interface ITopicConnectionFactory extends javax.jms.TopicConnectionFactory
{
    public String getConnectionURLs();

    public void setSequential(boolean sequential);

    public void setLoadBalancing(boolean loadBalancing);

    public void setPersistentDelivery(boolean persistentDelivery);

    public void setInitialConnectTimeout(Integer seconds);

    public void setSocketConnectTimeout(Integer milliseconds);

    public void setPingInterval(int seconds);

    public void setMonitorInterval(Integer seconds);

    public void setFaultTolerant(Boolean faultTolerant);

    public void setFaultTolerantReconnectTimeout(Integer seconds);

    public void setFlowToDisk(Integer flowToDisk);
}
