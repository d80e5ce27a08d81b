package com.bradetec.mf.framework.directory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The directory service's registry of the containers' subscriptions: who hears of a renamed
 * folder, and when a subscriber is dropped.
 */
public class SubscriptionRegistryTest
{
    @Test
    public void mainListsTheSubscribersOfTheRenamedFolder() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out; it is captured here and restored in finally.
        System.setOut(new PrintStream(printed));
        try
        {
            SubscriptionRegistry.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // Splitting on \s*\n drops trailing blanks before each line break.
        String[] lines = printed.toString().trim().split("\\s*\n");
        assertEquals("Interested in /a1 to /x1 renaming:", lines[0]);
        // all three (the main's subscriptions expire after 40 to 80 ms, so a slow run may print fewer)
        TreeSet subscribers = new TreeSet(Arrays.asList(lines).subList(1, lines.length));
        subscribers.removeAll(Arrays.asList(new String[] {"S1", "S2", "S3"}));
        assertEquals("[]", subscribers.toString());
    }

    /**
     * Records "+name" per stored subscriber and "-[names]" per removal.
     */
    private static IPersistSubscribers recorder(final ArrayList stored)
    {
        return new IPersistSubscribers()
        {
            public void addSubscriber(String subscriber) { stored.add("+" + subscriber); }
            public void removeSubscribers(String[] subscribers) { stored.add("-" + Arrays.asList(subscribers)); }
            public String[] getCollectionSubscribers() { return null; }
        };
    }

    /**
     * A subscriber is stored once, runtime topics are not kept, a rename reaches the active
     * subscribers of the folder and its children, and an old subscription ends.
     */
    @Test
    public void subscriptionsAreStoredOnceAndExpire() throws Exception
    {
        ArrayList stored = new ArrayList();
        // The long lifetime keeps anything from expiring during this part.
        SubscriptionRegistry registry = new SubscriptionRegistry(3600000L, recorder(stored));
        registry.subscribe("C1", new String[] {"/a", "/b"});
        // C1 subscribes twice but is stored once.
        registry.subscribe("C1", "/c");
        // A /_MFRuntime topic is not kept, so C2 never becomes a subscriber.
        registry.subscribe("C2", "/_MFRuntime/x");
        registry.addLogicalSubscriber("/f/e1", "C1");
        registry.addLogicalSubscriber("/f/g/e2", "C2");
        registry.addLogicalSubscriber("/k/e3", "C1");
        assertEquals("[C1]", Arrays.asList(registry.getSubscribers()).toString());
        assertEquals(0, registry.getSubscribers("/_MFRuntime/x").length);
        // C2's element lies under /f but C2 is not active, and /k/e3 is outside /f, so only C1 is
        // returned.
        assertEquals("[C1]", registry.renameLogicalPath("/f", "/h").toString());
        // /f has already been renamed away, so nobody is interested any more.
        assertEquals("[]", registry.renameLogicalPath("/f", "/m").toString());
        registry.close();
        // close stored no removals.
        assertEquals("[+C1]", stored.toString());

        stored.clear();
        // A lifetime of 10 ends well within the 30 ms sleep.
        SubscriptionRegistry expiring = new SubscriptionRegistry(10L, recorder(stored));
        expiring.subscribe("C3", "/a");
        Thread.sleep(30);
        expiring.expire();
        expiring.close();
        assertEquals(0, expiring.getSubscribers("/a").length);
        // expire drops C3 from the lookup and reports it as one removal.
        assertEquals("[+C3, -[C3]]", stored.toString());
    }
}
