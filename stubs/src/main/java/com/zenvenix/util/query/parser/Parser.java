// Stand-in for the object store's query expression parser (com.zenvenix.util.query.parser.Parser),
// written from QPT, which calls new Parser(queryExpression).parse(qpt) and folds, checks and
// compiles the tree it returns. The language is the Java expression syntax that QPT's node classes
// cover: literals, this, super, names (fields, free variables, ClassName.STATIC), method calls,
// casts, instanceof, the unary, arithmetic, shift, relational, equality, bitwise and conditional
// operators, and the pattern match operator text ~~ pattern. Names are resolved through
// QPT.Name; every error is raised through qpt.error, with 1-based character positions.
package com.zenvenix.util.query.parser;

import com.zenvenix.util.query.QPT;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Vector;

public class Parser {

    // token kinds
    private static final int EOF = 0;
    private static final int IDENT = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int FLOAT = 4;
    private static final int DOUBLE = 5;
    private static final int CHAR = 6;
    private static final int STRING = 7;
    private static final int OP = 8;

    private static final String[] OPERATORS = {
        ">>>=", "<<=", ">>=", ">>>", "~~",
        "&&", "||", "==", "!=", "<=", ">=", "<<", ">>", "++", "--",
        "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=",
        "(", ")", "[", "]", ".", ",", "+", "-", "*", "/", "%", "<", ">", "!", "~",
        "&", "|", "^", "?", ":", "=", "{", "}", ";" };

    private static final String[] PRIMITIVE_NAMES = {
        "boolean", "byte", "char", "short", "int", "long", "float", "double" };
    private static final Class[] PRIMITIVE_TYPES = {
        boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class };

    private final String m_text;
    private QPT m_qpt;

    /** The current token. */
    private int m_kind;
    private String m_image;
    private Object m_value;
    private int m_pos;
    /** Where the scanner goes on. */
    private int m_next;

    public Parser(String queryExpression) {
        m_text = queryExpression;
    }

    /**
     * Parses the whole query expression into a tree of qpt's expression nodes.
     */
    public QPT.Expr parse(QPT qpt) {
        m_qpt = qpt;
        m_next = 0;
        scan();
        QPT.Expr expr = parseExpression();
        if (m_kind != EOF) {
            syntaxError();
        }
        return expr;
    }

    //
    // expressions, lowest precedence first
    //

    private QPT.Expr parseExpression() {
        QPT.Expr expr = parseConditionalOr();
        if (isOp("?")) {
            m_qpt.operatorNotSupported(m_pos, "conditional", "?:");
        } else if (m_kind == OP && m_image.endsWith("=") && !m_image.equals("==") && !m_image.equals("!=")
                   && !m_image.equals("<=") && !m_image.equals(">=")) {
            m_qpt.operatorNotSupported(m_pos, "assignment", m_image);
        }
        return expr;
    }

    private QPT.Expr parseConditionalOr() {
        return parseConditional("||", QPT.OR);
    }

    private QPT.Expr parseConditionalAnd() {
        return parseConditional("&&", QPT.AND);
    }

    /**
     * a || b || c is one ConditionalAndOr node with three operands.
     */
    private QPT.Expr parseConditional(String op, byte logicalOp) {
        QPT.Expr first = (logicalOp == QPT.OR) ? parseConditionalAnd() : parseBitwiseOr();
        if (!isOp(op))
            return first;
        int pos = m_pos;
        Vector operands = new Vector();
        operands.addElement(first);
        while (isOp(op)) {
            scan();
            operands.addElement((logicalOp == QPT.OR) ? parseConditionalAnd() : parseBitwiseOr());
        }
        return m_qpt.new ConditionalAndOr(pos, logicalOp, operands);
    }

    private QPT.Expr parseBitwiseOr() {
        QPT.Expr expr = parseBitwiseXor();
        while (isOp("|")) {
            int pos = m_pos;
            scan();
            expr = m_qpt.new Bitwise(pos, QPT.OR, expr, parseBitwiseXor());
        }
        return expr;
    }

    private QPT.Expr parseBitwiseXor() {
        QPT.Expr expr = parseBitwiseAnd();
        while (isOp("^")) {
            int pos = m_pos;
            scan();
            expr = m_qpt.new Bitwise(pos, QPT.XOR, expr, parseBitwiseAnd());
        }
        return expr;
    }

    private QPT.Expr parseBitwiseAnd() {
        QPT.Expr expr = parseEquality();
        while (isOp("&")) {
            int pos = m_pos;
            scan();
            expr = m_qpt.new Bitwise(pos, QPT.AND, expr, parseEquality());
        }
        return expr;
    }

    private QPT.Expr parseEquality() {
        QPT.Expr expr = parseRelational();
        while (isOp("==") || isOp("!=")) {
            int pos = m_pos;
            byte op = isOp("==") ? QPT.EQ : QPT.NE;
            scan();
            expr = m_qpt.new Equality(pos, op, expr, parseRelational());
        }
        return expr;
    }

    private QPT.Expr parseRelational() {
        QPT.Expr expr = parseShift();
        for (;;) {
            int pos = m_pos;
            if (isOp("<") || isOp(">") || isOp("<=") || isOp(">=")) {
                byte op = isOp("<") ? QPT.LT : isOp(">") ? QPT.GT : isOp("<=") ? QPT.LE : QPT.GE;
                scan();
                expr = m_qpt.new Relational(pos, op, expr, parseShift());
            } else if (isOp("~~")) {
                scan();
                expr = m_qpt.new PatternMatch(pos, expr, parseShift());
            } else if (isIdent("instanceof")) {
                scan();
                expr = m_qpt.new InstanceOf(pos, expr, parseType());
            } else {
                return expr;
            }
        }
    }

    private QPT.Expr parseShift() {
        QPT.Expr expr = parseAdditive();
        while (isOp("<<") || isOp(">>") || isOp(">>>")) {
            int pos = m_pos;
            byte op = isOp("<<") ? QPT.LEFT_SHIFT : isOp(">>") ? QPT.RIGHT_SHIFT : QPT.RIGHT_UNSIGNED_SHIFT;
            scan();
            expr = m_qpt.new Shift(pos, op, expr, parseAdditive());
        }
        return expr;
    }

    private QPT.Expr parseAdditive() {
        QPT.Expr expr = parseMultiplicative();
        while (isOp("+") || isOp("-")) {
            int pos = m_pos;
            byte op = isOp("+") ? QPT.ADD : QPT.SUB;
            scan();
            expr = m_qpt.new Arithmetic(pos, op, expr, parseMultiplicative());
        }
        return expr;
    }

    private QPT.Expr parseMultiplicative() {
        QPT.Expr expr = parseUnary();
        while (isOp("*") || isOp("/") || isOp("%")) {
            int pos = m_pos;
            byte op = isOp("*") ? QPT.MUL : isOp("/") ? QPT.DIV : QPT.REM;
            scan();
            expr = m_qpt.new Arithmetic(pos, op, expr, parseUnary());
        }
        return expr;
    }

    private QPT.Expr parseUnary() {
        int pos = m_pos;
        if (isOp("-")) {
            scan();
            // A minus sign directly before a number literal is part of the literal, so the
            // smallest int and long values can be written.
            if (m_kind == INT || m_kind == LONG || m_kind == FLOAT || m_kind == DOUBLE) {
                return parsePostfix(numberLiteral(pos, true));
            }
            return m_qpt.new Unary(pos, QPT.UNARY_MINUS, parseUnary());
        }
        if (isOp("+")) {
            scan();
            return parseUnary();
        }
        if (isOp("++") || isOp("--")) {
            m_qpt.operatorNotSupported(pos, isOp("++") ? "increment" : "decrement", m_image);
        }
        return parseUnaryNotPlusMinus();
    }

    private QPT.Expr parseUnaryNotPlusMinus() {
        int pos = m_pos;
        if (isOp("!")) {
            scan();
            return m_qpt.new Unary(pos, QPT.LOGICAL_COMPLEMENT, parseUnary());
        }
        if (isOp("~")) {
            scan();
            return m_qpt.new Unary(pos, QPT.BITWISE_COMPLEMENT, parseUnary());
        }
        if (isOp("(") && isCast()) {
            scan();
            Class target = parseType();
            expectOp(")");
            QPT.Expr operand = target.isPrimitive() ? parseUnary() : parseUnaryNotPlusMinus();
            return m_qpt.new Cast(pos, target, operand);
        }
        QPT.Expr expr = parsePostfix(parsePrimary());
        if (isOp("++") || isOp("--")) {
            m_qpt.operatorNotSupported(m_pos, isOp("++") ? "increment" : "decrement", m_image);
        }
        return expr;
    }

    /**
     * At "(": a cast if a primitive type follows, or a dotted name (with any [] pairs) and ")"
     * followed by something that can start an operand other than + or -.
     */
    private boolean isCast() {
        int save = m_next;
        int kind = m_kind;
        String image = m_image;
        Object value = m_value;
        int pos = m_pos;
        try {
            scan();
            if (m_kind != IDENT || isKeywordLiteral())
                return false;
            boolean primitive = primitiveType(m_image) != null;
            scan();
            while (!primitive && isOp(".")) {
                scan();
                if (m_kind != IDENT)
                    return false;
                scan();
            }
            while (isOp("[")) {
                scan();
                if (!isOp("]"))
                    return false;
                scan();
            }
            if (!isOp(")"))
                return false;
            if (primitive)
                return true;
            scan();
            return m_kind == IDENT || m_kind == INT || m_kind == LONG || m_kind == FLOAT || m_kind == DOUBLE
                || m_kind == CHAR || m_kind == STRING || isOp("(") || isOp("!") || isOp("~");
        } finally {
            m_next = save;
            m_kind = kind;
            m_image = image;
            m_value = value;
            m_pos = pos;
        }
    }

    /**
     * A primitive type or a class name, with any number of [] pairs.
     */
    private Class parseType() {
        int pos = m_pos;
        if (m_kind != IDENT)
            syntaxError();
        Class type = primitiveType(m_image);
        if (type != null) {
            scan();
        } else {
            QPT.Name name = m_qpt.new Name(pos, m_image);
            scan();
            while (isOp(".")) {
                scan();
                if (m_kind != IDENT)
                    syntaxError();
                name.select(m_image);
                scan();
            }
            type = name.resolveToType();
        }
        while (isOp("[")) {
            scan();
            expectOp("]");
            type = Array.newInstance(type, 0).getClass();
        }
        return type;
    }

    private QPT.Expr parsePrimary() {
        int pos = m_pos;
        switch (m_kind) {
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
            return numberLiteral(pos, false);
        case CHAR:
        case STRING: {
            Object value = m_value;
            scan();
            return m_qpt.new Literal(pos, value);
        }
        case IDENT:
            if (m_image.equals("true") || m_image.equals("false")) {
                Boolean value = Boolean.valueOf(m_image);
                scan();
                return m_qpt.new Literal(pos, value);
            }
            if (m_image.equals("null")) {
                scan();
                return m_qpt.new Literal(pos, null);
            }
            if (m_image.equals("this")) {
                scan();
                return m_qpt.new ThisRef(pos);
            }
            if (m_image.equals("super")) {
                scan();
                if (!isOp("."))
                    syntaxError();
                return m_qpt.new SuperRef(pos);
            }
            if (m_image.equals("new")) {
                m_qpt.notSupported("object creation (new) in a query expression");
            }
            if (primitiveType(m_image) != null) {
                syntaxError();
            }
            return parseName();
        case OP:
            if (isOp("(")) {
                scan();
                QPT.Expr expr = parseExpression();
                expectOp(")");
                return expr;
            }
            break;
        }
        syntaxError();
        return null;
    }

    /**
     * A dotted name, resolved as a field path, a method call, ClassName.class or ClassName.this.
     */
    private QPT.Expr parseName() {
        int pos = m_pos;
        QPT.Name name = m_qpt.new Name(pos, m_image);
        scan();
        while (isOp(".")) {
            scan();
            if (isIdent("class")) {
                scan();
                return m_qpt.new Literal(pos, name.resolveToType());
            }
            if (isIdent("this")) {
                scan();
                return m_qpt.new DeclaringThisRef(pos, name.resolveToType());
            }
            if (m_kind != IDENT)
                syntaxError();
            name.select(m_image);
            scan();
        }
        if (isOp("(")) {
            return name.resolveToMethod(parseArguments());
        }
        return name.resolveToField();
    }

    /**
     * Member selections and calls on the result of a primary expression.
     */
    private QPT.Expr parsePostfix(QPT.Expr expr) {
        for (;;) {
            if (isOp(".")) {
                int pos = m_pos;
                scan();
                if (m_kind != IDENT)
                    syntaxError();
                String member = m_image;
                scan();
                if (!(expr instanceof QPT.Lvalue)) {
                    m_qpt.error(pos, "Members can only be selected from a field, a method result, a cast, this or super.");
                }
                QPT.Name name = m_qpt.new Name((QPT.Lvalue) expr, member);
                expr = isOp("(") ? (QPT.Expr) name.resolveToMethod(parseArguments()) : name.resolveToField();
            } else if (isOp("[")) {
                m_qpt.notSupported("array element access in a query expression");
            } else {
                return expr;
            }
        }
    }

    private Vector parseArguments() {
        expectOp("(");
        Vector args = new Vector();
        if (!isOp(")")) {
            args.addElement(parseExpression());
            while (isOp(",")) {
                scan();
                args.addElement(parseExpression());
            }
        }
        expectOp(")");
        return args;
    }

    private QPT.Expr numberLiteral(int pos, boolean negate) {
        String digits = m_image;
        int kind = m_kind;
        int tokenPos = m_pos;
        scan();
        Object value;
        try {
            if (kind == FLOAT || kind == DOUBLE) {
                String text = digits;
                char last = text.charAt(text.length() - 1);
                if (last == 'f' || last == 'F' || last == 'd' || last == 'D')
                    text = text.substring(0, text.length() - 1);
                if (negate)
                    text = "-" + text;
                value = (kind == FLOAT) ? (Object) Float.valueOf(text) : (Object) Double.valueOf(text);
            } else {
                String text = digits;
                if (kind == LONG)
                    text = text.substring(0, text.length() - 1);
                int radix = 10;
                if (text.length() > 1 && (text.startsWith("0x") || text.startsWith("0X"))) {
                    radix = 16;
                    text = text.substring(2);
                } else if (text.length() > 1 && text.startsWith("0")) {
                    radix = 8;
                    text = text.substring(1);
                }
                BigInteger big = new BigInteger(text, radix);
                if (negate)
                    big = big.negate();
                if (kind == LONG) {
                    // hex and octal literals may use all 64 bits
                    if (big.bitLength() > 64 || (radix == 10 && big.bitLength() > 63 && big.signum() > 0))
                        m_qpt.error(tokenPos, "Long literal out of range: " + digits);
                    value = Long.valueOf(big.longValue());
                } else {
                    if (big.bitLength() > 32 || (radix == 10 && big.bitLength() > 31 && big.signum() > 0))
                        m_qpt.error(tokenPos, "Integer literal out of range: " + digits);
                    value = Integer.valueOf(big.intValue());
                }
            }
        } catch (NumberFormatException e) {
            m_qpt.error(tokenPos, "Invalid number: " + digits);
            return null;
        }
        return m_qpt.new Literal(pos, value);
    }

    //
    // tokens
    //

    private boolean isOp(String op) {
        return m_kind == OP && m_image.equals(op);
    }

    private boolean isIdent(String word) {
        return m_kind == IDENT && m_image.equals(word);
    }

    private boolean isKeywordLiteral() {
        return isIdent("true") || isIdent("false") || isIdent("null") || isIdent("this") || isIdent("super");
    }

    private static Class primitiveType(String word) {
        for (int i = 0; i < PRIMITIVE_NAMES.length; i++) {
            if (PRIMITIVE_NAMES[i].equals(word))
                return PRIMITIVE_TYPES[i];
        }
        return null;
    }

    private void expectOp(String op) {
        if (!isOp(op)) {
            m_qpt.error(m_pos, "Expected " + QPT.quote(op) + (m_kind == EOF ? " at the end of the expression." : " but found " + QPT.quote(m_image)));
        }
        scan();
    }

    private void syntaxError() {
        if (m_kind == EOF)
            m_qpt.error(m_pos, "Unexpected end of the query expression.");
        m_qpt.error(m_pos, "Syntax error at " + QPT.quote(m_image));
    }

    /**
     * Reads the next token into m_kind, m_image, m_value and m_pos.
     */
    private void scan() {
        String s = m_text;
        int n = s.length();
        while (m_next < n && Character.isWhitespace(s.charAt(m_next)))
            m_next++;
        int start = m_next;
        m_pos = start + 1;
        m_value = null;
        if (start >= n) {
            m_kind = EOF;
            m_image = "";
            return;
        }
        char c = s.charAt(start);
        if (Character.isJavaIdentifierStart(c)) {
            int i = start + 1;
            while (i < n && Character.isJavaIdentifierPart(s.charAt(i)))
                i++;
            m_kind = IDENT;
            m_image = s.substring(start, i);
            m_next = i;
            return;
        }
        if (Character.isDigit(c) || (c == '.' && start + 1 < n && Character.isDigit(s.charAt(start + 1)))) {
            scanNumber(start);
            return;
        }
        if (c == '"') {
            StringBuffer buf = new StringBuffer();
            int i = start + 1;
            while (i < n && s.charAt(i) != '"') {
                i = scanChar(i, buf);
            }
            if (i >= n)
                m_qpt.error(m_pos, "Unterminated string literal.");
            m_kind = STRING;
            m_image = s.substring(start, i + 1);
            m_value = buf.toString();
            m_next = i + 1;
            return;
        }
        if (c == '\'') {
            StringBuffer buf = new StringBuffer();
            int i = start + 1;
            if (i < n && s.charAt(i) != '\'')
                i = scanChar(i, buf);
            if (i >= n || s.charAt(i) != '\'' || buf.length() != 1)
                m_qpt.error(m_pos, "Invalid character literal.");
            m_kind = CHAR;
            m_image = s.substring(start, i + 1);
            m_value = Character.valueOf(buf.charAt(0));
            m_next = i + 1;
            return;
        }
        for (int k = 0; k < OPERATORS.length; k++) {
            if (s.startsWith(OPERATORS[k], start)) {
                m_kind = OP;
                m_image = OPERATORS[k];
                m_next = start + m_image.length();
                return;
            }
        }
        m_qpt.error(m_pos, "Unexpected character " + QPT.quote(String.valueOf(c)));
    }

    private void scanNumber(int start) {
        String s = m_text;
        int n = s.length();
        int i = start;
        boolean floating = false;
        if (s.startsWith("0x", start) || s.startsWith("0X", start)) {
            i += 2;
            while (i < n && Character.digit(s.charAt(i), 16) >= 0)
                i++;
        } else {
            while (i < n && Character.isDigit(s.charAt(i)))
                i++;
            if (i < n && s.charAt(i) == '.' && !(i + 1 < n && Character.isJavaIdentifierStart(s.charAt(i + 1)))) {
                floating = true;
                i++;
                while (i < n && Character.isDigit(s.charAt(i)))
                    i++;
            }
            if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                floating = true;
                i++;
                if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
                    i++;
                while (i < n && Character.isDigit(s.charAt(i)))
                    i++;
            }
        }
        m_kind = floating ? DOUBLE : INT;
        if (i < n) {
            char suffix = s.charAt(i);
            if (suffix == 'l' || suffix == 'L') {
                m_kind = LONG;
                i++;
            } else if (suffix == 'f' || suffix == 'F') {
                m_kind = FLOAT;
                i++;
            } else if (suffix == 'd' || suffix == 'D') {
                m_kind = DOUBLE;
                i++;
            }
        }
        m_image = s.substring(start, i);
        m_next = i;
    }

    /**
     * Reads one character of a string or character literal, with Java's escapes, into buf;
     * returns the index after it.
     */
    private int scanChar(int i, StringBuffer buf) {
        String s = m_text;
        char c = s.charAt(i);
        if (c != '\\') {
            buf.append(c);
            return i + 1;
        }
        if (i + 1 >= s.length())
            m_qpt.error(i + 1, "Invalid escape sequence.");
        char e = s.charAt(i + 1);
        switch (e) {
        case 'b': buf.append('\b'); return i + 2;
        case 't': buf.append('\t'); return i + 2;
        case 'n': buf.append('\n'); return i + 2;
        case 'f': buf.append('\f'); return i + 2;
        case 'r': buf.append('\r'); return i + 2;
        case '"': buf.append('"'); return i + 2;
        case '\'': buf.append('\''); return i + 2;
        case '\\': buf.append('\\'); return i + 2;
        case 'u': {
            int j = i + 2;
            while (j < s.length() && s.charAt(j) == 'u')
                j++;
            if (j + 4 > s.length())
                m_qpt.error(i + 1, "Invalid unicode escape.");
            try {
                buf.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
            } catch (NumberFormatException ex) {
                m_qpt.error(i + 1, "Invalid unicode escape.");
            }
            return j + 4;
        }
        default:
            if (e >= '0' && e <= '7') {
                int j = i + 1;
                int value = 0;
                int max = (e <= '3') ? 3 : 2;
                while (j < s.length() && j < i + 1 + max && s.charAt(j) >= '0' && s.charAt(j) <= '7') {
                    value = value * 8 + (s.charAt(j) - '0');
                    j++;
                }
                buf.append((char) value);
                return j;
            }
            m_qpt.error(i + 1, "Invalid escape sequence.");
            return i + 2;
        }
    }
}
