package com.zenvenix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.ExternalReference;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.DuplicateKeyException;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.FreeVariableBindings;
import com.zenvenix.util.query.FreeVariables;
import com.zenvenix.util.query.Query;

/**
 * A database made through the object store API (a session, a root OSTreeSet of persons with an
 * index on age), queried, then checked and shown by the CheckDB and ShowDB programs.
 */
public class ObjectStoreToolsTest {

    /**
     * One folder for the whole class. people.odb is made once and read by several tests, including
     * the child-JVM tools.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static String s_path;

    /** A persistent class written the way the class-file post-processor writes them. */
    public static class Person extends Persistent {
        /**
         * getStringField and getIntField use field numbers 1 and 2 in the order listed here.
         * Reordering this array breaks initializeContents and flushContents.
         */
        private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic(
            "com.zenvenix.tools.ObjectStoreToolsTest$Person",
            new Field[] { Field.createString("name"), Field.createInt("age") }));

        public String name;
        public int age;

        public Person(ClassInfo ignored) {
        }

        public Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        /**
         * fetch loads a hollow instance before the field is read. Reading name directly skips
         * that.
         */
        public String getName() {
            ObjectStore.fetch(this);
            return name;
        }

        /** Stable across sessions, since the set finds its elements by hash code. */
        public int hashCode() {
            return getName().hashCode();
        }

        public void initializeContents(GenericObject g) {
            name = g.getStringField(1, classinfo);
            age = g.getIntField(2, classinfo);
        }

        public void flushContents(GenericObject g) {
            g.setStringField(1, name, classinfo);
            g.setIntField(2, age, classinfo);
        }

        public void clearContents() {
            name = null;
            age = 0;
        }
    }

    @BeforeClass
    public static void makeDatabase() {
        s_path = new File(s_folder.getRoot(), "people.odb").getPath();
        // Every test joins its own session and terminates it in finally, so a failing assertion
        // does not leave the thread joined.
        Session session = Session.create(null, null);
        session.join();
        try {
            // 0644 is an octal file mode.
            Database db = Database.create(s_path, 0644);
            Transaction t = Transaction.begin(Transaction.update);
            OSTreeSet people = new OSTreeSet(db);
            people.addIndex(Person.class, "age", true, true);
            String[] names = { "ann", "bob", "carl", "dora", "eve", "fred" };
            for (int i = 0; i < names.length; i++)
                people.add(new Person(names[i], 20 + 7 * i));
            db.createRoot("people", people);
            t.commit();
            db.close();
        } finally {
            session.terminate();
        }
    }

    /** A persistent class with an embedded string of at most 10 characters. */
    public static class Tag extends Persistent {
        private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic(
            "com.zenvenix.tools.ObjectStoreToolsTest$Tag",
            new Field[] { Field.createEmbeddedString("code", 10) }));

        public String code;

        public Tag(ClassInfo ignored) {
        }

        public Tag(String code) {
            this.code = code;
        }

        public void initializeContents(GenericObject g) {
            code = g.getEmbeddedStringField(1, classinfo);
        }

        public void flushContents(GenericObject g) {
            g.setEmbeddedStringField(1, code, classinfo);
        }

        public void clearContents() {
            code = null;
        }
    }

    /**
     * Names are collected into a TreeSet so results compare regardless of the set's iteration
     * order.
     */
    private static Set names(Set persons) {
        Set result = new TreeSet();
        for (Iterator it = persons.iterator(); it.hasNext();)
            result.add(((Person) it.next()).getName());
        return result;
    }

    @Test
    public void queryReturnsExactlyTheMatchingObjects() {
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.open(s_path, ObjectStore.OPEN_READONLY);
            Transaction t = Transaction.begin(Transaction.readOnly);
            Set people = (Set) db.getRoot("people");
            assertEquals(6, people.size());

            // by the age index, with a free variable and a pattern
            FreeVariables variables = new FreeVariables();
            variables.put("minAge", int.class);
            // With minAge 30 the age bound leaves dora, eve and fred. "*e*" drops dora, leaving
            // eve (48) and fred (55).
            Query byAge = new Query(Person.class, "age >= minAge && name ~~ \"*e*\"", variables);
            FreeVariableBindings bindings = new FreeVariableBindings();
            bindings.put("minAge", Integer.valueOf(30));
            assertEquals(new TreeSet(java.util.Arrays.asList(new String[] { "eve", "fred" })),
                         names(byAge.select(people, bindings)));

            // an exclusive and an inclusive bound on the same value exclude it
            Query bounds = new Query(Person.class, "age > 27 && age >= 27 && age < 41");
            assertEquals(new TreeSet(java.util.Arrays.asList(new String[] { "carl" })),
                         names(bounds.select(people)));

            // by scanning, with a method call, an or and arithmetic
            Query byName = new Query(Person.class, "getName().startsWith(\"c\") || age * 2 < 41");
            assertEquals(new TreeSet(java.util.Arrays.asList(new String[] { "ann", "carl" })),
                         names(byName.select(people)));
            t.commit();
            db.close();
        } finally {
            session.terminate();
        }
    }

    @Test
    public void uniqueIndexRefusesElementsSharingAKey() {
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.create(new File(s_folder.getRoot(), "unique.odb").getPath(), 0644);
            Transaction t = Transaction.begin(Transaction.update);
            OSTreeSet set = new OSTreeSet(db);
            set.add(new Person("ann", 30));
            set.add(new Person("bob", 30));
            try {
                // This call differs from the index at makeDatabase only in the last argument. ann
                // and bob share age 30.
                set.addIndex(Person.class, "age", true, false);
                fail("unique index over two persons aged 30");
            } catch (DuplicateKeyException e) {
            }
            // Aborted so nothing of this set is committed.
            t.abort();
            db.close();
        } finally {
            session.terminate();
        }
    }

    @Test
    public void externalReferenceKeepsClusterOfSegmentZero() {
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.open(s_path, ObjectStore.OPEN_READONLY);
            // The round trip through toString must keep segment 0, cluster 2 and location 42.
            ExternalReference ref = ExternalReference.fromString(
                new ExternalReference(db, 0, 2, 42).toString());
            assertEquals(0, ref.getSegmentId());
            assertEquals(2, ref.getClusterId());
            assertEquals(42, ref.getLocation());
            db.close();
        } finally {
            session.terminate();
        }
    }

    @Test
    public void evictAllRetainingTransientObjects() {
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.create(new File(s_folder.getRoot(), "transient.odb").getPath(), 0644);
            Transaction t = Transaction.begin(Transaction.update);
            Person person = new Person("gus", 30);
            db.createRoot("gus", person);
            // The name is read straight from the field, without fetch, after eviction.
            ObjectStore.evictAll(ObjectStore.RETAIN_TRANSIENT);
            assertEquals("gus", person.name);
            t.commit();
            db.close();
        } finally {
            session.terminate();
        }
    }

    @Test
    public void embeddedStringLongerThanAShortIsRefused() {
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.create(new File(s_folder.getRoot(), "tags.odb").getPath(), 0644);
            Transaction t = Transaction.begin(Transaction.update);
            // 40000 'x' characters exceed both the field's 10 and the range of a short. The store
            // refuses them at commit, not at createRoot.
            db.createRoot("tag", new Tag(new String(new char[40000]).replace('\0', 'x')));
            try {
                t.commit();
                fail("a string of 40000 characters was stored in a field of 10");
            } catch (ObjectStoreException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("string length:40000 exceeds"));
            }
        } finally {
            session.terminate();
        }
    }

    @Test
    public void exhaustedIteratorFindsObjectsOfALaterTransaction() {
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.create(new File(s_folder.getRoot(), "iterate.odb").getPath(), 0644);
            Transaction t = Transaction.begin(Transaction.update);
            db.createRoot("hal", new Person("hal", 40));
            t.commit();
            t = Transaction.begin(Transaction.update);
            // This iterator comes from the first update transaction and is exhausted before ida
            // exists. The test requires that it still returns ida in a later transaction.
            Iterator persons = db.getDefaultSegment().getObjects(Person.class);
            assertEquals("hal", ((Person) persons.next()).getName());
            assertTrue(!persons.hasNext());
            db.createRoot("ida", new Person("ida", 41));
            t.commit();
            t = Transaction.begin(Transaction.readOnly);
            assertEquals("ida", ((Person) persons.next()).getName());
            t.commit();
            db.close();
        } finally {
            session.terminate();
        }
    }

    /**
     * Runs a tool in a child JVM with this test's classpath and the inherited working directory.
     * It reads all output before waitFor so a full pipe cannot block the child. A wrong exit code
     * fails with the output as the message.
     */
    private static String run(String mainClass, String[] args, int expectedExit) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line = in.readLine(); line != null; line = in.readLine())
            out.append(line).append('\n');
        assertEquals(out.toString(), expectedExit, p.waitFor());
        return out.toString();
    }

    @Test
    public void checkDBFindsNoProblem() throws Exception {
        // CheckDB prints nothing for a database with no problems.
        assertEquals("", run("com.zenvenix.tools.CheckDB", new String[] { s_path }, 0));
    }

    @Test
    public void showDBListsRootsAndObjects() throws Exception {
        String out = run("com.zenvenix.tools.ShowDB", new String[] { "-showObjs", s_path }, 0);
        assertTrue(out, out.contains("Name: people\n  Type: com.zenvenix.util.OSTreeSet"));
        // The object listing must have a line with count 6 for Person.
        assertTrue(out, out.matches("(?s).*\\n +6 +102 +com\\.zenvenix\\.tools\\.ObjectStoreToolsTest\\$Person\\n.*"));
    }
}
