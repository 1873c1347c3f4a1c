/*
 * Turns JSON values into text and truth values, and evaluates UI expressions in two stages.
 * evaluate splits the string into typed tokens with one regex, then a private recursive-descent
 * Parser walks them with one method per precedence level, each calling the next tighter level for
 * its operands. References are looked up through the caller's function only when the parser
 * reaches them. Whole numeric results are stored as longs, so 1 + 2 reads as "3" rather than
 * "3.0". Every syntax or type problem surfaces as IllegalArgumentException.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value rules of UI definitions: how a value reads as text or as a condition, and the
 * parenthesised expressions such as "(not #visible and ($a + 1) > 2)".
 */
final class UiExpression {

    /**
     * Alternatives are tried left to right, and inside the operator group two-character forms come
     * before one-character ones, so "<=" is never split into "<" and "=". A reference keeps an
     * optional "|default" suffix in its token text, which is what the references function
     * receives. The words and, or, not, true and false have no group of their own; they arrive as
     * "word" tokens. Numbers carry no sign; a leading minus is the unary operator.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:(?<number>[0-9]+(?:\\.[0-9]+)?)|'(?<quoted>[^']*)'|\"(?<double>[^\"]*)\"|(?<reference>[#$][A-Za-z_][A-Za-z0-9_]*(?:\\|default)?)"
            + "|(?<word>[A-Za-z_]+)|(?<operator><=|>=|==|!=|&&|\\|\\||[-+*/%()=<>!]))"
    );
    /**
     * Must match the whole left operand of *, so "%.3s" qualifies but "x%.3s" does not.
     */
    private static final Pattern TRUNCATE = Pattern.compile("%\\.([0-9]+)s");

    private UiExpression() {
    }

    /**
     * Null and JSON null read as "", primitives as their plain text, anything else as its JSON.
     */
    static String text(final JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Booleans as they are, numbers when not 0, strings when not "", "false" or a zero number;
     * null and JSON null are false, arrays and objects true.
     */
    static boolean truth(final JsonElement value) {
        // Example: the text " 0.0 " trims to "0.0", parses to 0 and is false, while "abc" does not
        // parse and is true.
        if (value == null || value.isJsonNull()) return false;
        if (!value.isJsonPrimitive()) return true;
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsDouble() != 0;
        final String text = primitive.getAsString().trim();
        if (text.isEmpty() || text.equalsIgnoreCase("false")) return false;
        final Double number = number(text);
        return number == null || number != 0;
    }

    /**
     * Evaluates an expression; every "#name" and "$name" is read through references. Operators, by
     * rising precedence: or (||), and (&&), = == != < > <= >=, + -, * / %, not (!) and unary minus.
     * + joins text unless both sides are numbers, - on text removes every occurrence of the right
     * side, and '%.Ns' * x keeps the first N characters of x. Malformed input throws
     * IllegalArgumentException.
     */
    static JsonElement evaluate(final String expression, final Function<String, JsonElement> references) {
        final List<String[]> tokens = new ArrayList<>();
        final Matcher matcher = TOKEN.matcher(expression);
        int position = 0;
        while (position < expression.length()) {
            // The pattern cannot match whitespace alone, so trailing blanks have to end the loop
            // here instead of throwing.
            if (expression.substring(position).isBlank()) break;
            // find from the current position plus the start check anchors each token where the
            // previous one ended; any character no group accepts, such as "@", throws.
            if (!matcher.find(position) || matcher.start() != position) {
                throw new IllegalArgumentException("Invalid UI expression " + expression);
            }
            for (final String kind : List.of("number", "quoted", "double", "reference", "word", "operator")) {
                if (matcher.group(kind) != null) {
                    // Double-quoted text is stored as "quoted", so the parser treats both quote
                    // styles the same.
                    tokens.add(new String[]{kind.equals("double") ? "quoted" : kind, matcher.group(kind)});
                    break;
                }
            }
            position = matcher.end();
        }
        final Parser parser = new Parser(tokens, references);
        final JsonElement result = parser.or();
        // The parser stops at the first token it cannot use; for "1 2" it returns 1 with index 1
        // of 2 tokens, and this check rejects the rest.
        if (parser.index != tokens.size()) throw new IllegalArgumentException("Invalid UI expression " + expression);
        return result;
    }

    private static Double number(final String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (final NumberFormatException notNumber) {
            return null;
        }
    }

    private static Double number(final JsonElement value) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) return null;
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsDouble();
        // Booleans count as 1 and 0, so "true == 1" compares as numbers and is true.
        if (primitive.isBoolean()) return primitive.getAsBoolean() ? 1D : 0D;
        return number(primitive.getAsString());
    }

    private static JsonPrimitive numeric(final double value) {
        // Whole values under 1e15 become longs; fractions stay doubles. NaN and infinities also
        // stay doubles, since NaN fails the equality and infinity fails the size test.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? new JsonPrimitive((long) value) : new JsonPrimitive(value);
    }

    private static final class Parser {
        private final List<String[]> tokens;
        private final Function<String, JsonElement> references;
        /**
         * Cursor shared by all levels; evaluate reads it afterwards to confirm every token was
         * consumed.
         */
        private int index;

        private Parser(final List<String[]> tokens, final Function<String, JsonElement> references) {
            this.tokens = tokens;
            this.references = references;
        }

        /**
         * Only operator and word tokens can match, so a quoted 'and' is never taken as an
         * operator. The cursor advances only on a match.
         */
        private boolean accept(final String... operators) {
            if (this.index >= this.tokens.size()) return false;
            final String[] token = this.tokens.get(this.index);
            if (!token[0].equals("operator") && !token[0].equals("word")) return false;
            for (final String operator : operators) {
                if (token[1].equals(operator)) {
                    this.index++;
                    return true;
                }
            }
            return false;
        }

        private String previous() {
            return this.tokens.get(this.index - 1)[1];
        }

        private JsonElement or() {
            JsonElement left = this.and();
            // Both sides are always evaluated, so a reference on the right is still looked up when
            // the left is already true.
            while (this.accept("or", "||")) {
                final JsonElement right = this.and();
                left = new JsonPrimitive(truth(left) || truth(right));
            }
            return left;
        }

        private JsonElement and() {
            JsonElement left = this.comparison();
            while (this.accept("and", "&&")) {
                final JsonElement right = this.comparison();
                left = new JsonPrimitive(truth(left) && truth(right));
            }
            return left;
        }

        /**
         * Sides compare as numbers whenever both coerce, numeric text included, so '1' == 1.0 is
         * true; otherwise as text. Ordering operators throw without numbers. Chains fold left: 1 <
         * 2 < 3 becomes true < 3, which is 1 < 3.
         */
        private JsonElement comparison() {
            JsonElement left = this.additive();
            while (this.accept("=", "==", "!=", "<", ">", "<=", ">=")) {
                final String operator = this.previous();
                final JsonElement right = this.additive();
                final Double a = number(left), b = number(right);
                final boolean numbers = a != null && b != null;
                left = new JsonPrimitive(switch (operator) {
                    case "=", "==" -> numbers ? a.doubleValue() == b : text(left).equals(text(right));
                    case "!=" -> numbers ? a.doubleValue() != b : !text(left).equals(text(right));
                    default -> {
                        if (!numbers) throw new IllegalArgumentException("UI comparison needs numbers");
                        yield switch (operator) {
                            case "<" -> a < b;
                            case ">" -> a > b;
                            case "<=" -> a <= b;
                            default -> a >= b;
                        };
                    }
                });
            }
            return left;
        }

        private JsonElement additive() {
            JsonElement left = this.multiplicative();
            while (this.accept("+", "-")) {
                final String operator = this.previous();
                final JsonElement right = this.multiplicative();
                // numberOperand refuses string primitives, so '1' + 2 gives "12" while 1 + 2 gives
                // 3.
                final Double a = numberOperand(left), b = numberOperand(right);
                if (a != null && b != null) {
                    left = numeric(operator.equals("+") ? a + b : a - b);
                } else {
                    // Example: 'a-b-c' - '-' gives "abc". An empty right side leaves the left text
                    // unchanged, and 1 - 'a' gives "1".
                    left = new JsonPrimitive(operator.equals("+") ? text(left) + text(right)
                        : text(right).isEmpty() ? text(left) : text(left).replace(text(right), ""));
                }
            }
            return left;
        }

        private JsonElement multiplicative() {
            JsonElement left = this.unary();
            while (this.accept("*", "/", "%")) {
                final String operator = this.previous();
                final JsonElement right = this.unary();
                // Truncation is checked before numeric coercion: '%.2s' * 'hello' gives "he", and
                // a count above the length keeps the whole text.
                final Matcher truncate = operator.equals("*") ? TRUNCATE.matcher(text(left)) : null;
                if (truncate != null && truncate.matches()) {
                    final String value = text(right);
                    left = new JsonPrimitive(value.substring(0, Math.min(value.length(), Integer.parseInt(truncate.group(1)))));
                    continue;
                }
                // Unlike + and -, these operators accept numeric text, so '2' * 3 gives 6.
                // Division by zero yields infinity or NaN rather than an exception.
                final Double a = number(left), b = number(right);
                if (a == null || b == null) throw new IllegalArgumentException("UI arithmetic needs numbers");
                left = numeric(switch (operator) {
                    case "*" -> a * b;
                    case "/" -> a / b;
                    default -> a % b;
                });
            }
            return left;
        }

        private JsonElement unary() {
            // Recursing into unary lets "not not x" and "- -2" nest, and makes negation bind
            // tighter than *, so -2 * 3 is (-2) * 3.
            if (this.accept("not", "!")) return new JsonPrimitive(!truth(this.unary()));
            if (this.accept("-")) {
                final Double value = number(this.unary());
                if (value == null) throw new IllegalArgumentException("UI negation needs a number");
                return numeric(-value);
            }
            return this.primary();
        }

        private JsonElement primary() {
            if (this.index >= this.tokens.size()) throw new IllegalArgumentException("Incomplete UI expression");
            final String[] token = this.tokens.get(this.index++);
            switch (token[0]) {
                case "number":
                    return numeric(Double.parseDouble(token[1]));
                case "quoted":
                    return new JsonPrimitive(token[1]);
                case "reference": {
                    final JsonElement value = this.references.apply(token[1]);
                    return value == null ? JsonNull.INSTANCE : value;
                }
                case "word":
                    // Any other word, such as a bare name without # or $, falls through to the
                    // throw below.
                    if (token[1].equals("true") || token[1].equals("false")) return new JsonPrimitive(Boolean.parseBoolean(token[1]));
                    break;
                default:
                    // A parenthesis restarts at the lowest precedence level, and the matching ")"
                    // must follow directly.
                    if (token[1].equals("(")) {
                        final JsonElement inner = this.or();
                        if (!this.accept(")")) throw new IllegalArgumentException("Unbalanced UI expression");
                        return inner;
                    }
            }
            throw new IllegalArgumentException("Unexpected UI expression token " + token[1]);
        }

        /**
         * Numbers and booleans add as numbers; text only when it is a number and the other side
         * is not text.
         */
        private static Double numberOperand(final JsonElement value) {
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return null;
            return number(value);
        }
    }
}
