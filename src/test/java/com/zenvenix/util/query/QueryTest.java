package com.zenvenix.util.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Query expressions (parsed and compiled to a Methods class) evaluated over a plain collection.
 */
public class QueryTest {

    public static class Item {
        public int n;
        public long big;
        public double x;
        public String s;
        public Item next;

        public Item(int n, String s) {
            this.n = n;
            // big is n times 10^10, beyond int range for n of 1 or more, so comparisons with it
            // must be done as long. x is n / 2.
            this.big = 10000000000L * n;
            this.x = n / 2.0;
            this.s = s;
        }

        public String getS() {
            return s;
        }

        public int twice(int k) {
            return 2 * k;
        }
    }

    private static Set items() {
        Set items = new HashSet();
        Item previous = null;
        for (int i = 0; i < 10; i++) {
            // s is null for n = 0, 3, 6, 9. next points to the item with n - 1, and item 0 has
            // none.
            Item item = new Item(i, i % 3 == 0 ? null : "s" + i);
            item.next = previous;
            previous = item;
            items.add(item);
        }
        return items;
    }

    private static String select(String expression) {
        return select(expression, null, null);
    }

    private static String select(String expression, FreeVariables variables, FreeVariableBindings bindings) {
        Set found = new TreeSet();
        Query q = new Query(Item.class, expression, variables);
        Set result = (bindings == null) ? q.select(items()) : q.select(items(), bindings);
        for (Iterator it = result.iterator(); it.hasNext();)
            found.add(Integer.valueOf(((Item) it.next()).n));
        return found.toString();
    }

    @Test
    public void operatorsPrecedenceAndTypes() {
        assertEquals("[0, 1, 2, 7, 8, 9]", select("n < 3 || n > 6"));
        assertEquals("[3, 4]", select("n >= 3 && !(n > 4)"));
        assertEquals("[1, 4, 7]", select("n % 3 == 1"));
        assertEquals("[0, 1, 2, 3]", select("n + 2 * 3 < 10"));
        // "big > 5e10" means n of 6 or more, and "x >= 3.0" says the same, giving 6 to 9.
        assertEquals("[6, 7, 8, 9]", select("big > 5e10 && x >= 3.0"));
        assertEquals("[4, 5, 6, 7]", select("(n & 4) != 0 && (n | 1) <= 7"));
        // "n << 2 < 12" means n < 3, and "-n < 0" means n > 0, giving 1 and 2.
        assertEquals("[1, 2]", select("n << 2 < 12 && -n < 0"));
        // "(int) x == 1" holds for x of 1.0 and 1.5, which is n = 2 and 3.
        assertEquals("[2, 3]", select("(int) x == 1 || (long) n == 3L"));
    }

    @Test
    public void pathsMethodsNullsAndPatterns() {
        // a null along a path makes the predicate false instead of throwing
        assertEquals("[2, 3]", select("next.s.equals(\"s1\") || next.s.equals(\"s2\")"));
        assertEquals("[0, 3, 6, 9]", select("s == null"));
        // "s?" matches s1 to s8 where s is not null. "twice(n) > 7" keeps n of 4 or more, giving
        // 4, 5, 7, 8.
        assertEquals("[4, 5, 7, 8]", select("getS() ~~ \"s?\" && twice(n) > 7"));
        assertEquals("[1]", select("s ~~ \"&iS1\""));
        assertEquals("[0]", select("next == null"));
        // 2147483647 - 2147483638 = 9.
        assertEquals("[9]", select("n == Integer.MAX_VALUE - 2147483638"));
    }

    @Test
    public void nullArgumentsAndLongShiftDistances() {
        // equals(null) is false for every item, and the items whose s is null do not throw.
        assertEquals("[]", select("s.equals(null)"));
        // The shift distance is a long (big / 10^10 = n). Only 2 << 2 gives 8.
        assertEquals("[2]", select("n << (big / 10000000000L) == 8"));
    }

    @Test
    public void freeVariables() {
        FreeVariables variables = new FreeVariables();
        variables.put("low", int.class);
        variables.put("name", String.class);
        FreeVariableBindings bindings = new FreeVariableBindings();
        bindings.put("low", Integer.valueOf(5));
        bindings.put("name", "s2");
        // "s == name" matches item 2, whose s is built by concatenation, so == compares contents
        // here.
        assertEquals("[2, 5, 6, 7, 8, 9]", select("n >= low || s == name", variables, bindings));
        bindings.put("low", Integer.valueOf(8));
        bindings.put("name", "s7");
        // New bindings change the result without changing the expression: n of 8 or more, plus s7.
        assertEquals("[7, 8, 9]", select("n >= low || s == name", variables, bindings));
    }

    @Test
    public void syntaxAndTypeErrorsPointAtTheirPosition() {
        // Each bad expression is paired with a fragment its QueryException message must contain.
        String[][] bad = {
            { "n <", "Unexpected end" },
            { "n = 1", "assignment" },
            { "n > 1 ? true : false", "conditional" },
            { "s < 1", "mismatch" },
            { "nosuch == 1", "nosuch" },
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new Query(Item.class, bad[i][0]);
                fail("accepted: " + bad[i][0]);
            } catch (QueryException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(bad[i][1]) >= 0);
            }
        }
    }
}
