/*
 * Runs Molang expression lists with control flow in two stages: lower rewrites parsed expressions
 * into calls of internal functions named by the NUL-prefixed constants, and evaluate or
 * evaluateNumber runs the rewritten list. A Lowered list is compiled once into a tree of Node
 * closures that read and write member slots directly, and after enough evaluations it is submitted
 * to MoLangBytecode; any other list goes through mocha's ExpressionInterpreter. functions exposes
 * the same internal names as mocha Function properties that take their arguments unevaluated. Both
 * paths share a Result that follows the last loaded value or variable reference, and unwind
 * return, break, continue, undefined reads and the loop budget by throwing FlowSignal. One
 * instance holds the budget, the nesting depth and the cached outer Frame, so every call on that
 * instance shares that state.
 */
package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.ExecutionContext;
import org.redlance.mocha.runtime.ExpressionInterpreter;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.StringValue;
import org.redlance.mocha.runtime.value.Value;

final class MoLangControlFlow {

    /**
     * Names of the internal functions that lower emits as call targets; functions and control
     * match them by exact string, and each begins with a NUL character.
     */
    static final String READ = "\0viabedrock_read";
    static final String COALESCE = "\0viabedrock_coalesce";
    static final String EQUAL = "\0viabedrock_equal";
    static final String LOOP = "\0viabedrock_loop";
    static final String FOR_EACH = "\0viabedrock_for_each";
    static final String CONTINUE = "\0viabedrock_continue";
    static final String RETURN = "\0viabedrock_return";
    static final String BREAK = "\0viabedrock_break";
    static final String LOAD = "\0viabedrock_load";
    static final String STORE = "\0viabedrock_store";
    static final String EXECUTE_SCOPE = "\0viabedrock_scope";
    /**
     * Math functions that constantNumber never treats as constant, because each call can give a
     * different number; calls to them are lowered and loaded like any other call.
     */
    private static final Set<String> RANDOM_MATH = Set.of("random", "random_integer", "die_roll", "die_roll_integer");
    /**
     * Standard math object extended by MoLangMath; constantNumber accepts a math call only when
     * this object holds a Function under the exact property name.
     */
    private static final ObjectValue CONSTANT_MATH = MoLangMath.extend((ObjectValue) MolangInterpreter.standard().scope().get("math"));
    /**
     * One budget covers all loop iterations of a single evaluation across nested loops; the
     * outermost evaluate resets it, and running out ends the evaluation with a Result of 0.
     */
    private static final int LOOP_LIMIT = 16_384;
    /**
     * Given by Arguments.next once the arguments run out: it has no source expression and
     * evaluates to 0, so a function that asks for more arguments than it was given reads zeros.
     */
    private static final Function.Argument EMPTY_ARGUMENT = new Function.Argument() {
        @Override
        public Expression expression() {
            return null;
        }

        @Override
        public Value eval() {
            return NumberValue.zero();
        }
    };

    static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    /**
     * Shared by every call with no arguments. Its next() returns EMPTY_ARGUMENT before touching
     * the counter, so one shared instance never changes state.
     */
    private static final Arguments NO_ARGUMENTS = new Arguments(null, new Node[0], new Expression[0]);

    /**
     * Loop iterations left in the current outermost evaluation. The outermost call resets it and
     * iterate decrements it.
     */
    private int remaining = LOOP_LIMIT;
    /**
     * Frame of the last outermost evaluation, which enter reuses when the scope and the Result are
     * the same objects.
     */
    private Frame frame;
    /**
     * Nesting of compiled evaluations on this instance; enter raises it and evaluate or
     * evaluateNumber lowers it again in finally.
     */
    private int depth;

    // Rewrites the expressions into calls of the internal control-flow functions
    static List<Expression> lower(final List<Expression> expressions) throws IOException {
        // A lone constant number is only quieted, with no load wrapper, so the list evaluates
        // straight to the number and leaves the Result as it was.
        if (expressions.size() == 1 && constantNumber(expressions.getFirst(), 0)) {
            return new Lowered(List.of(quiet(expressions.getFirst())));
        }
        return new Lowered(lower(expressions, 0));
    }

    /**
     * Lowers each expression at the same depth and returns an immutable copy.
     */
    private static List<Expression> lower(final List<Expression> expressions, final int depth) throws IOException {
        final List<Expression> result = new ArrayList<>(expressions.size());
        for (final Expression expression : expressions) {
            result.add(lower(expression, depth));
        }
        return List.copyOf(result);
    }

    /**
     * Most value-producing nodes come out wrapped in load, so the Result holds the last value
     * computed, which STORE, LOOP and trailing reads hand back. The depth check bounds the
     * recursion: nesting past 64 fails with an IOException.
     */
    private static Expression lower(final Expression expression, final int depth) throws IOException {
        if (depth > 64) {
            throw new IOException("The Molang expression is too deeply nested");
        }
        // A constant subtree is kept whole, with only quiet's equality rewrite, and loaded once as
        // a unit, so its inner steps do not each update the Result.
        if (constantNumber(expression, depth)) {
            return load(quiet(expression));
        }
        // Only the operand is lowered. Return becomes a RETURN call that throws its value; every
        // other unary operator is loaded.
        if (expression instanceof final UnaryExpression unary) {
            final Expression value = lower(unary.expression(), depth + 1);
            return unary.op() == UnaryExpression.Op.RETURN ? call(RETURN, List.of(value)) : load(new UnaryExpression(unary.op(), value));
        }
        if (expression instanceof final StatementExpression statement) {
            // Any statement op other than BREAK becomes CONTINUE.
            return call(statement.op() == StatementExpression.Op.BREAK ? BREAK : CONTINUE, List.of());
        }
        if (expression instanceof final CallExpression function) {
            final List<Expression> arguments = new ArrayList<>();
            // The callee name is lowercased before it is compared with loop and for_each; a callee
            // that is not an identifier gives an empty name that matches neither.
            final String control = function.function() instanceof final IdentifierExpression identifier ? identifier.name().toLowerCase(Locale.ROOT) : "";
            final boolean math = math(function.function());
            for (int index = 0; index < function.arguments().size(); index++) {
                final Expression argument = function.arguments().get(index);
                // The for_each variable stays a writable target: its object is lowered but the
                // property is kept as a name, so it is never turned into a READ.
                if (control.equals("for_each") && index == 0) {
                    arguments.add(target(argument, depth + 1));
                } else {
                    // A braced body at argument 1 of loop or argument 2 of for_each becomes a
                    // block ending in load(0) rather than an EXECUTE_SCOPE call. The loop
                    // therefore receives the block function itself and runs it on every iteration.
                    if (((control.equals("loop") && index == 1) || (control.equals("for_each") && index == 2)) && argument instanceof final ExecutionScopeExpression body) {
                        arguments.add(block(body, depth + 1));
                    } else if (!math && !control.equals("loop") && !control.equals("for_each") && (constantNumber(argument, depth + 1) || argument instanceof StringExpression)) {
                        arguments.add(quiet(argument));
                    } else {
                        arguments.add(lower(argument, depth + 1));
                    }
                }
            }
            // loop is not wrapped in load, because its node already returns the Result as its
            // value.
            if (control.equals("loop")) {
                return call(LOOP, arguments);
            }
            if (control.equals("for_each")) {
                // FOR_EACH returns 0, so the load around it leaves the Result at 0 after the loop.
                return load(call(FOR_EACH, arguments));
            }
            // Other calls keep their callee, with only a member callee's object lowered, and are
            // loaded with their rewritten arguments.
            return load(new CallExpression(callee(function.function(), depth + 1), List.copyOf(arguments)));
        }
        if (expression instanceof final BinaryExpression binary) {
            if (binary.op() == BinaryExpression.Op.ASSIGN) {
                // Assignment becomes STORE(target, value). A constant assigned to a temp variable
                // skips the load: t.x = 2 becomes STORE(t.x, 2), and the 2 does not update the
                // Result.
                final Expression value = temporary(binary.left()) && constantNumber(binary.right(), depth + 1)
                        ? quiet(binary.right())
                        : lower(binary.right(), depth + 1);
                return call(STORE, List.of(target(binary.left(), depth + 1), value));
            }
            if (binary.op() == BinaryExpression.Op.NULL_COALESCE) {
                // Both sides are lowered, so a missing variable on the left throws UNDEFINED,
                // which COALESCE catches before it evaluates the right side.
                return call(COALESCE, List.of(lower(binary.left(), depth + 1), lower(binary.right(), depth + 1)));
            }
            if (binary.op() == BinaryExpression.Op.CONDITIONAL) {
                // The binary conditional keeps its shape and is not loaded; the Result is set by
                // whatever its right side loads.
                return new BinaryExpression(binary.op(), lower(binary.left(), depth + 1), lower(binary.right(), depth + 1));
            }
            // For AND and OR both operands are fully lowered, so each operand updates the Result
            // even when it is constant; every other operator quiets its constant operands.
            final boolean inline = binary.op() != BinaryExpression.Op.AND && binary.op() != BinaryExpression.Op.OR;
            final Expression left = inline && constantNumber(binary.left(), depth + 1) ? quiet(binary.left()) : lower(binary.left(), depth + 1);
            final Expression right = inline && constantNumber(binary.right(), depth + 1) ? quiet(binary.right()) : lower(binary.right(), depth + 1);
            if (binary.op() != BinaryExpression.Op.EQ && binary.op() != BinaryExpression.Op.NEQ) {
                return load(new BinaryExpression(binary.op(), left, right));
            }
            // Equality is routed through EQUAL, which compares strings by text and anything else
            // by number; != is the logical negation of that call.
            final Expression equality = call(EQUAL, List.of(left, right));
            return load(binary.op() == BinaryExpression.Op.EQ ? equality : new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, equality));
        }
        if (expression instanceof final TernaryConditionalExpression ternary) {
            // A ternary is not loaded itself; each branch carries its own loads.
            return new TernaryConditionalExpression(lower(ternary.condition(), depth + 1), lower(ternary.trueExpression(), depth + 1), lower(ternary.falseExpression(), depth + 1));
        }
        if (expression instanceof final ExecutionScopeExpression body) {
            // A brace block outside a loop runs once through EXECUTE_SCOPE. Its trailing load(0)
            // leaves the Result at 0 unless a signal ends the block early.
            return call(EXECUTE_SCOPE, List.of(block(body, depth + 1)));
        }
        if (expression instanceof final AccessExpression access) {
            final Expression object = lower(access.object(), depth + 1);
            // Member reads rooted at variable, temp or context become READ, which throws UNDEFINED
            // for a missing member. Other member reads become loaded plain accesses, whose
            // compiled node does not throw.
            return variable(access.object()) ? call(READ, List.of(object, new StringExpression(access.property()))) : load(new AccessExpression(object, access.property()));
        }
        if (expression instanceof final ArrayAccessExpression array) {
            return load(new ArrayAccessExpression(lower(array.array(), depth + 1), lower(array.index(), depth + 1)));
        }
        // Strings and this are loaded; other bare identifiers fall through unchanged.
        if (expression instanceof StringExpression || (expression instanceof final IdentifierExpression identifier && identifier.name().equalsIgnoreCase("this"))) {
            return load(expression);
        }
        return expression;
    }

    private static ExecutionScopeExpression block(final ExecutionScopeExpression body, final int depth) throws IOException {
        // The lowered statements are followed by load(0), so a block that completes resets the
        // Result to 0.
        final List<Expression> expressions = new ArrayList<>(lower(body.expressions(), depth));
        expressions.add(load(FloatExpression.ZERO));
        return new ExecutionScopeExpression(List.copyOf(expressions));
    }

    private static Expression callee(final Expression expression, final int depth) throws IOException {
        // Only the object of a member callee is lowered. The function lookup goes through the
        // non-throwing access path, never READ.
        return expression instanceof final AccessExpression access ? new AccessExpression(lower(access.object(), depth), access.property()) : expression;
    }

    /**
     * True when the innermost object of an access chain is temp or t, in any case. For example
     * t.a.b is temporary and v.a is not, and an array access anywhere in the chain gives false.
     */
    private static boolean temporary(final Expression expression) {
        if (expression instanceof final AccessExpression access) {
            if (access.object() instanceof final IdentifierExpression identifier) return identifier.name().equalsIgnoreCase("temp") || identifier.name().equalsIgnoreCase("t");
            return temporary(access.object());
        }
        return false;
    }

    /**
     * True for math.<name> with math in any letter case.
     */
    private static boolean math(final Expression expression) {
        return expression instanceof final AccessExpression access && access.object() instanceof final IdentifierExpression identifier && identifier.name().equalsIgnoreCase("math");
    }

    /**
     * Decides whether an expression depends only on literals and deterministic math. Past depth 64
     * it answers false, which leaves the depth error to lower.
     */
    private static boolean constantNumber(final Expression expression, final int depth) {
        if (depth > 64) {
            return false;
        }
        return switch (expression) {
            case final FloatExpression ignored -> true;
            // math.pi is the only member read that counts as constant.
            case final AccessExpression access -> math(access) && access.property().equalsIgnoreCase("pi");
            case final UnaryExpression unary -> unary.op() != UnaryExpression.Op.RETURN && constantNumber(unary.expression(), depth + 1);
            // Assignment, arrow and null-coalesce never count as constant, even when both sides
            // are literals.
            case final BinaryExpression binary ->
                    binary.op() != BinaryExpression.Op.ASSIGN
                            && binary.op() != BinaryExpression.Op.ARROW
                            && binary.op() != BinaryExpression.Op.NULL_COALESCE
                            && constantNumber(binary.left(), depth + 1)
                            && constantNumber(binary.right(), depth + 1);
            case final TernaryConditionalExpression conditional ->
                    constantNumber(conditional.condition(), depth + 1) && constantNumber(conditional.trueExpression(), depth + 1) && constantNumber(conditional.falseExpression(), depth + 1);
            // A math call counts only if its lowercased name is not in RANDOM_MATH, CONSTANT_MATH
            // holds a Function under the exact-case name, and every argument is constant.
            // math.random(0, 1) therefore never qualifies.
            case final CallExpression function ->
                    math(function.function()) && function.function() instanceof final AccessExpression access && !RANDOM_MATH.contains(access.property().toLowerCase(Locale.ROOT)) && CONSTANT_MATH.get(access.property()) instanceof Function && function.arguments().stream().allMatch(argument -> constantNumber(argument, depth + 1));
            default -> false;
        };
    }

    /**
     * Adds no load anywhere. It only rewrites == and != into EQUAL calls, negated for !=, through
     * binary, unary, ternary and call nodes, so constant equality follows the same string and
     * number rule as lowered code.
     */
    private static Expression quiet(final Expression expression) {
        return switch (expression) {
            case final BinaryExpression binary -> {
                final Expression left = quiet(binary.left());
                final Expression right = quiet(binary.right());
                if (binary.op() != BinaryExpression.Op.EQ && binary.op() != BinaryExpression.Op.NEQ) {
                    yield new BinaryExpression(binary.op(), left, right);
                }
                final Expression equality = call(EQUAL, List.of(left, right));
                yield binary.op() == BinaryExpression.Op.EQ ? equality : new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, equality);
            }
            case final UnaryExpression unary -> new UnaryExpression(unary.op(), quiet(unary.expression()));
            case final TernaryConditionalExpression conditional ->
                    new TernaryConditionalExpression(quiet(conditional.condition()), quiet(conditional.trueExpression()), quiet(conditional.falseExpression()));
            case final CallExpression function ->
                    new CallExpression(function.function(), function.arguments().stream().map(MoLangControlFlow::quiet).toList());
            default -> expression;
        };
    }

    private static Expression load(final Expression expression) {
        return call(LOAD, List.of(expression));
    }

    private static CallExpression call(final String name, final List<Expression> arguments) {
        return new CallExpression(new IdentifierExpression(name), arguments);
    }

    /**
     * For an access only the object is lowered and the property stays a name to write, so v.a.b
     * keeps .b and turns v.a into a READ.
     */
    private static Expression target(final Expression expression, final int depth) throws IOException {
        return expression instanceof final AccessExpression access ? new AccessExpression(lower(access.object(), depth + 1), access.property()) : lower(expression, depth);
    }

    /**
     * True when the root of an access or array-access chain is variable, v, temp, t, context or c,
     * in any case.
     */
    private static boolean variable(final Expression expression) {
        if (expression instanceof final IdentifierExpression identifier)
            return switch (identifier.name().toLowerCase(Locale.ROOT)) {
                case "variable", "v", "temp", "t", "context", "c" -> true;
                default -> false;
            };
        else if (expression instanceof final AccessExpression access) return variable(access.object());
        else if (expression instanceof final ArrayAccessExpression array) return variable(array.array());
        return false;
    }

    /**
     * Builds one callable for each internal name, each closing over the given Result. Arguments
     * arrive unevaluated, and each function chooses which of them to evaluate and in what order.
     */
    Map<String, ObjectProperty> functions(final Result result) {
        final Map<String, ObjectProperty> functions = new HashMap<>();
        final BiConsumer<String, Function<Object>> bind = (name, function) -> functions.put(name, ObjectProperty.property(function, false));
        bind.accept(LOAD, (context, arguments) -> {
            final Value value = arguments.next().eval();
            result.set(value);
            return value;
        });
        // A missing member or a non-object source sets the Result to 0 and throws the shared
        // UNDEFINED signal. A hit records the object and name as the Result's reference, so
        // Result.value later re-reads the live member.
        bind.accept(READ, (context, arguments) -> {
            final Value object = arguments.next().eval();
            final String name = arguments.next().eval().getAsString();
            if (object instanceof final ObjectValue binding) {
                final ObjectProperty property = binding.getProperty(name);
                if (property == null) {
                    result.set(NumberValue.zero());
                    throw FlowSignal.UNDEFINED;
                }
                final Value value = property.value();
                result.reference(binding, name, -1);
                return value;
            }
            result.set(NumberValue.zero());
            throw FlowSignal.UNDEFINED;
        });
        bind.accept(STORE, (context, arguments) -> {
            // The target is taken as its source expression rather than evaluated, and it is cast
            // to AccessExpression, matching lower's STORE shape.
            final AccessExpression target = (AccessExpression) arguments.next().expression();
            // The value is evaluated before the target object. Non-finite numbers are stored as 0,
            // a target that is not an object stores nothing, and the call returns the Result
            // rather than the stored value.
            final Value value = arguments.next().eval();
            final Value targetObject = context.eval(target.object());
            if (targetObject instanceof final ObjectValue binding) {
                binding.set(target.property(), value instanceof NumberValue && !Float.isFinite(value.getAsNumber()) ? NumberValue.zero() : value);
            }
            return result.value();
        });
        bind.accept(EXECUTE_SCOPE, (context, arguments) -> {
            // The argument evaluates to the block's function, which then runs against the same
            // context.
            final Function<Object> body = (Function<Object>) arguments.next().eval();
            return body.evaluate(context);
        });
        // Only UNDEFINED falls through to the right side, after the Result is reset to 0. Return,
        // break, continue and the loop limit propagate unchanged.
        bind.accept(COALESCE, (context, arguments) -> {
            final Function.Argument left = arguments.next();
            final Function.Argument right = arguments.next();
            try {
                return left.eval();
            } catch (FlowSignal signal) {
                if (signal.kind != FlowKind.UNDEFINED) {
                    throw signal;
                }
                result.set(NumberValue.zero());
                return right.eval();
            }
        });
        // A new signal is created for each return, because it carries the value that evaluate
        // hands back.
        bind.accept(RETURN, (context, arguments) -> {
            throw new FlowSignal(FlowKind.RETURN, arguments.next().eval());
        });
        bind.accept(BREAK, (context, arguments) -> {
            throw FlowSignal.BREAK;
        });
        bind.accept(CONTINUE, (context, arguments) -> {
            throw FlowSignal.CONTINUE;
        });
        // The count is a float that drops by 1 after each completed iteration. For example 2.5
        // runs three times (2.5, 1.5 and 0.5 are positive), and 0 or a negative count runs none.
        // Break ends the loop, and running out of budget throws LIMIT.
        bind.accept(LOOP, (context, arguments) -> {
            float remaining = arguments.next().eval().getAsNumber();
            final Value body = arguments.next().eval();
            while (remaining > 0.0F && iteration(context, body)) {
                remaining -= 1.0F;
            }
            return result.value();
        });
        // Each element re-evaluates the target object, and only a MutableObjectBinding receives
        // the element. A non-array source runs no iterations, and the call returns 0.
        bind.accept(FOR_EACH, (context, arguments) -> {
            final AccessExpression target = (AccessExpression) arguments.next().expression();
            final Value source = arguments.next().eval();
            final Value body = arguments.next().eval();
            if (source instanceof final ArrayValue array) {
                for (final Value value : array.values()) {
                    final Value targetObject = context.eval(target.object());
                    if (targetObject instanceof final MutableObjectBinding binding) {
                        binding.set(target.property(), value);
                    }
                    if (!iteration(context, body)) {
                        break;
                    }
                }
            }
            return NumberValue.zero();
        });
        return functions;
    }

    Value evaluate(final Scope scope, final List<Expression> expressions, final Result result) {
        // Only the outermost call resets the budget, so nested evaluations draw on the same 16,384
        // iterations.
        if (depth == 0) remaining = LOOP_LIMIT;
        Value value = NumberValue.zero();
        try {
            // Lowered lists run their compiled nodes: every node except the last runs for its side
            // effects, and the last gives the value. An empty list gives 0.
            if (expressions instanceof final Lowered lowered) {
                final Node[] nodes = lowered.compiled();
                final Frame frame = enter(scope, result);
                try {
                    final int last = nodes.length - 1;
                    for (int index = 0; index < last; index++) {
                        nodes[index].run(frame);
                    }
                    return last < 0 ? value : nodes[last].eval(frame);
                } finally {
                    // depth is restored in finally, so an escaping FlowSignal still leaves the
                    // nesting count right for the next call.
                    depth--;
                }
            }
            // Other lists use a fresh interpreter per call, which evaluates each expression in
            // order; the last value wins.
            final ExpressionInterpreter<Void> evaluator = new ExpressionInterpreter<>(null, scope);
            evaluator.warnOnReflectiveFunctionUsage(false);
            for (final Expression expression : expressions) {
                value = expression.visit(evaluator);
            }
            return value;
        } catch (FlowSignal signal) {
            if (signal.kind == FlowKind.UNDEFINED || signal.kind == FlowKind.LIMIT) {
                result.set(NumberValue.zero());
            }
            return signal.value;
        }
    }

    float evaluateNumber(final Scope scope, final List<Expression> expressions, final Result result) {
        // Same flow as evaluate, except that the last node is asked for a float so numeric nodes
        // skip boxing. Lists that are not Lowered fall back to evaluate, which does its own budget
        // reset.
        if (expressions instanceof final Lowered lowered) {
            if (depth == 0) remaining = LOOP_LIMIT;
            try {
                final Node[] nodes = lowered.compiled();
                final Frame frame = enter(scope, result);
                try {
                    final int last = nodes.length - 1;
                    for (int index = 0; index < last; index++) {
                        nodes[index].run(frame);
                    }
                    return last < 0 ? 0.0F : nodes[last].number(frame);
                } finally {
                    depth--;
                }
            } catch (FlowSignal signal) {
                if (signal.kind == FlowKind.UNDEFINED || signal.kind == FlowKind.LIMIT) {
                    result.set(NumberValue.zero());
                }
                return signal.value.getAsNumber();
            }
        }
        return evaluate(scope, expressions, result).getAsNumber();
    }

    // The outermost evaluation reuses the cached frame when scope and result match
    private Frame enter(final Scope scope, final Result result) {
        // The post-increment means the test sees the depth before entry, so only the outermost
        // call takes this branch. A reused frame has its flag cleared but keeps its lazily built
        // interpreter.
        if (depth++ == 0) {
            final Frame frame = this.frame;
            if (frame != null && frame.scope == scope && frame.result == result) {
                frame.flag = null;
                return frame;
            }
            return this.frame = new Frame(scope, this, result);
        }
        // Nested evaluations get a frame of their own, so they cannot change the outer frame's
        // flag or replace the cached frame.
        return new Frame(scope, this, result);
    }

    /**
     * Throws the shared UNDEFINED signal when the member is absent; no Result update happens here.
     */
    private static Value requireProperty(final ObjectValue object, final String name) {
        final ObjectProperty property = object.getProperty(name);
        if (property == null) throw FlowSignal.UNDEFINED;
        return property.value();
    }

    /**
     * Draws one unit of budget before running the body, then reports whether the loop goes on.
     * Normal completion and continue go on, break stops, and any other signal propagates.
     */
    private boolean iteration(final ExecutionContext<Object> context, final Value body) {
        iterate();
        try {
            ((Function<Object>) body).evaluate(context);
            return true;
        } catch (FlowSignal signal) {
            return continues(signal);
        }
    }

    private void iterate() {
        // Post-decrement with <= 0: starting from 16,384, the first 16,384 calls pass and the next
        // one throws LIMIT. The counter stays negative until the next outermost reset, so every
        // later call throws too.
        if (remaining-- <= 0) throw FlowSignal.LIMIT;
    }

    /**
     * Maps loop signals to a decision; any other kind is rethrown to the caller.
     */
    private static boolean continues(final FlowSignal signal) {
        return switch (signal.kind) {
            case BREAK -> false;
            case CONTINUE -> true;
            default -> throw signal;
        };
    }

    /**
     * Compiled form of one expression, run against a Frame. Only eval must be written. number,
     * test and run default to going through eval, and numeric tells a parent at compile time
     * whether number can run without producing a Value, so the parent can choose a float-only
     * path.
     */
    @FunctionalInterface
    interface Node {

        Value eval(Frame frame);

        default float number(final Frame frame) {
            return eval(frame).getAsNumber();
        }

        default boolean test(final Frame frame) {
            return eval(frame).getAsBoolean();
        }

        default void run(final Frame frame) {
            eval(frame);
        }

        default boolean numeric() {
            return false;
        }
    }

    /**
     * Base for nodes whose natural result is a float. number is the primary method and eval boxes
     * its result. test treats any non-zero value as true, NaN included, and run discards the float
     * without boxing.
     */
    private static abstract class NumberNode implements Node {

        @Override
        public Value eval(final Frame frame) {
            return NumberValue.of(number(frame));
        }

        @Override
        public abstract float number(final Frame frame);

        @Override
        public boolean test(final Frame frame) {
            return number(frame) != 0.0F;
        }

        @Override
        public void run(final Frame frame) {
            number(frame);
        }

        @Override
        public boolean numeric() {
            return true;
        }
    }

    /**
     * Keeps both the float and a boxed Value, so neither path allocates when it is evaluated.
     */
    private static final class Constant extends NumberNode {

        private final float number;
        private final Value value;

        private Constant(final float number) {
            this.number = number;
            this.value = NumberValue.of(number);
        }

        @Override
        public Value eval(final Frame frame) {
            return value;
        }

        @Override
        public float number(final Frame frame) {
            return number;
        }
    }

    /**
     * Resolves a bare identifier. Without a MoLangEngine.Layer it is a plain scope lookup;
     * otherwise the kind and slot computed once by compile choose lookupBase or lookup.
     */
    private static Value root(final Frame frame, final int kind, final int slot, final String name) {
        if (frame.layer == null) {
            return frame.scope.get(name);
        }
        return kind == 0 ? frame.layer.lookupBase(slot, name) : frame.layer.lookup(kind, name);
    }

    /**
     * The position is truncated toward zero, negatives clamp to 0 and the result wraps around the
     * length: with 3 elements, 4.7 reads index 1 and -2 reads index 0. A source that is not an
     * array, or an empty array, gives nil.
     */
    private static Value index(final Value source, final float position) {
        if (source instanceof final ArrayValue list && list.values().length > 0) {
            final Value[] items = list.values();
            return items[Math.max(0, (int) position) % items.length];
        }
        return Value.nil();
    }

    /**
     * Null on either side counts as unequal. If either value is a string, both must be strings
     * with equal text, so "1" against 1 is false; otherwise the two values are compared as floats.
     */
    private static boolean equal(final Value first, final Value second) {
        return first != null
                && second != null
                && (first.isString() || second.isString()
                ? first.isString() && second.isString() && first.getAsString().equals(second.getAsString())
                : first.getAsNumber() == second.getAsNumber());
    }

    /**
     * Records a float in the frame's Result without boxing and passes it through; loadValue does
     * the same for a Value.
     */
    private static float loadNumber(final Frame frame, final float value) {
        frame.result.number(value);
        return value;
    }

    private static Value loadValue(final Frame frame, final Value value) {
        frame.result.set(value);
        return value;
    }

    /**
     * Reads the Result, re-reading a referenced member and throwing UNDEFINED when that member is
     * gone.
     */
    private static Value resultValue(final Frame frame) {
        return frame.result.value();
    }

    private static void resultTouch(final Frame frame) {
        frame.result.touch();
    }

    /**
     * A Function value, such as a block, is run against the frame and its result wrapped by
     * Value.of; any other value passes through.
     */
    private static Value conditional(final Frame frame, final Value value) {
        return value instanceof final Function<?> function ? Value.of(function.evaluate(frame)) : value;
    }

    private static boolean flagged(final Frame frame) {
        return frame.flag != null;
    }

    /**
     * Draws one unit from the budget of the runtime that owns the frame.
     */
    private static void iterate(final Frame frame) {
        frame.runtime.iterate();
    }

    /**
     * Same rule as COALESCE: anything but UNDEFINED is rethrown, and an undefined left side resets
     * the Result to 0.
     */
    private static void coalesced(final Frame frame, final FlowSignal signal) {
        if (signal.kind != FlowKind.UNDEFINED) {
            throw signal;
        }
        frame.result.set(NumberValue.zero());
    }

    private static FlowSignal returned(final Value value) {
        return new FlowSignal(FlowKind.RETURN, value);
    }

    /**
     * Returns the array's values, or null for anything that is not an array; callers treat null as
     * no iterations.
     */
    private static Value[] elements(final Value source) {
        return source instanceof final ArrayValue array ? array.values() : null;
    }

    /**
     * Elements given to a target that is not a MutableObjectBinding are dropped without error.
     */
    private static void bindEach(final Value object, final String property, final Value value) {
        if (object instanceof final MutableObjectBinding binding) binding.set(property, value);
    }

    /**
     * Returns a fresh cache typed as Object, because the MemberSlot and CallSite classes are
     * private; callSite does the same for CallSite.
     */
    static Object memberSlot(final String name) {
        return new MemberSlot(name);
    }

    static Object callSite(final String name) {
        return new CallSite(name);
    }

    /**
     * Resets the Result to 0 and returns the shared signal, so callers can write throw
     * undefined(frame).
     */
    private static FlowSignal undefined(final Frame frame) {
        frame.result.set(NumberValue.zero());
        return FlowSignal.UNDEFINED;
    }

    /**
     * Throwing member read behind READ nodes. Slotted containers are tried by slot first; a
     * negative slot means the container has no slot for the name, and the read falls through to
     * keyed or named lookup. A member that is found becomes the Result's reference, with its slot
     * or -1.
     */
    private static Value read(final Frame frame, final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                final Value value = slotted.value(slot);
                if (value == null) throw undefined(frame);
                frame.result.reference(slotted, member.name, slot);
                return value;
            }
        }
        if (object instanceof final ObjectValue binding) {
            final ObjectProperty found = binding instanceof final MoLangEngine.KeyedMembers keyed ? keyed.property(member.key(keyed)) : binding.getProperty(member.name);
            if (found == null) throw undefined(frame);
            final Value value = found.value();
            frame.result.reference(binding, member.name, -1);
            return value;
        }
        throw undefined(frame);
    }

    /**
     * Like read, but a slotted member's float comes straight from the slot without creating a
     * Value; members without a slot go through read.
     */
    private static float readNumber(final Frame frame, final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                if (!slotted.has(slot)) throw undefined(frame);
                frame.result.reference(slotted, member.name, slot);
                return slotted.number(slot);
            }
        }
        return read(frame, object, member).getAsNumber();
    }

    /**
     * Same existence check as readNumber, but the Result's reference is left untouched.
     */
    private static float peekNumber(final Frame frame, final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                if (!slotted.has(slot)) throw undefined(frame);
                return slotted.number(slot);
            }
        }
        return read(frame, object, member).getAsNumber();
    }

    /**
     * Boolean form of peekNumber: it checks that the member exists and leaves the Result's
     * reference alone.
     */
    private static boolean peekTest(final Frame frame, final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                if (!slotted.has(slot)) throw undefined(frame);
                return slotted.test(slot);
            }
        }
        return read(frame, object, member).getAsBoolean();
    }

    /**
     * Boolean form of readNumber: a slotted member is checked, recorded as the reference and
     * tested without creating a Value.
     */
    private static boolean readTest(final Frame frame, final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                if (!slotted.has(slot)) throw undefined(frame);
                frame.result.reference(slotted, member.name, slot);
                return slotted.test(slot);
            }
        }
        return read(frame, object, member).getAsBoolean();
    }

    /**
     * Non-throwing member access used by plain access nodes and call sites. A missing slotted or
     * keyed member gives nil, an ObjectValue answers through get, and a non-object gives 0.
     */
    private static Value access(final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                final Value value = slotted.value(slot);
                return value == null ? Value.nil() : value;
            }
        }
        if (object instanceof final MoLangEngine.KeyedMembers keyed) {
            final ObjectProperty value = keyed.property(member.key(keyed));
            return value == null ? Value.nil() : value.value();
        }
        return object instanceof final ObjectValue binding ? binding.get(member.name) : NumberValue.zero();
    }

    /**
     * Slotted members are read as floats directly, without the has check that readNumber makes.
     */
    private static float accessNumber(final Value object, final MemberSlot member) {
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                return slotted.number(slot);
            }
        }
        return access(object, member).getAsNumber();
    }

    private static void store(final Value object, final MemberSlot member, final Value value) {
        // Non-finite numbers (NaN and the infinities) are stored as 0. Storage tries the slot,
        // then the key, then the name, and a target that is not an ObjectValue is left alone.
        final Value stored = value instanceof NumberValue && !Float.isFinite(value.getAsNumber()) ? NumberValue.zero() : value;
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                slotted.set(slot, stored);
                return;
            }
        }
        if (object instanceof final MoLangEngine.KeyedMembers keyed) {
            keyed.set(member.key(keyed), stored);
        } else if (object instanceof final ObjectValue members) {
            members.set(member.name, stored);
        }
    }

    private static void storeNumber(final Value object, final MemberSlot member, final float value) {
        // Same order and non-finite rule as store, but a slot receives the float without boxing.
        final float stored = Float.isFinite(value) ? value : 0.0F;
        if (object instanceof final MoLangEngine.SlottedMembers slotted) {
            final int slot = member.slot(slotted);
            if (slot >= 0) {
                slotted.set(slot, stored);
                return;
            }
        }
        store(object, member, NumberValue.of(stored));
    }

    /**
     * Calls a Function with arguments evaluated lazily: each Argument runs its node only when the
     * function calls eval. A null result becomes nil, and a callee that is not a Function gives
     * nil without evaluating any argument.
     */
    private static Value invoke(final Frame frame, final Value callee, final Node[] values, final Expression[] sources) {
        if (callee instanceof final Function<?> target) {
            final Arguments arguments = values.length == 0 ? NO_ARGUMENTS : new Arguments(frame, values, sources);
            final Value value = target.evaluate(frame, arguments);
            return value == null ? Value.nil() : value;
        }
        return Value.nil();
    }

    private static Node[] compileAll(final List<Expression> expressions) {
        final Node[] nodes = new Node[expressions.size()];
        for (int index = 0; index < nodes.length; index++) nodes[index] = compile(expressions.get(index));
        return nodes;
    }

    /**
     * Fallback node that hands the source expression to the frame's ExpressionInterpreter.
     */
    private static Node interpreted(final Expression expression) {
        return frame -> frame.eval(expression);
    }

    /**
     * Translates one expression into a Node tree once. Nodes close over their compiled children
     * and caches such as MemberSlot, CallSite and MathCall, so one tree is reused across
     * evaluations and frames.
     */
    static Node compile(final Expression expression) {
        return switch (expression) {
            case final FloatExpression number -> new Constant(number.value());
            case final StringExpression string -> {
                final Value value = StringValue.of(string.value());
                yield frame -> value;
            }
            // Plain member access never throws for a missing member; its MemberSlot caches the
            // slot or key for the last container class it met.
            case final AccessExpression access -> {
                final Node object = compile(access.object());
                final MemberSlot slot = new MemberSlot(access.property());
                yield new Node() {
                    @Override
                    public Value eval(final Frame frame) {
                        return MoLangControlFlow.access(object.eval(frame), slot);
                    }

                    @Override
                    public float number(final Frame frame) {
                        return MoLangControlFlow.accessNumber(object.eval(frame), slot);
                    }
                };
            }
            case final ArrayAccessExpression array -> {
                final Node values = compile(array.array());
                final Node position = compile(array.index());
                yield frame -> index(values.eval(frame), position.number(frame));
            }
            // Only the two negations are compiled; !0 gives 1 and !5 gives 0. Any other op is
            // interpreted.
            case final UnaryExpression unary -> {
                final Node value = compile(unary.expression());
                yield switch (unary.op()) {
                    case LOGICAL_NEGATION -> new NumberNode() {
                        @Override
                        public float number(final Frame frame) {
                            return value.test(frame) ? 0.0F : 1.0F;
                        }
                    };
                    case ARITHMETICAL_NEGATION -> new NumberNode() {
                        @Override
                        public float number(final Frame frame) {
                            return -value.number(frame);
                        }
                    };
                    default -> interpreted(expression);
                };
            }
            case final TernaryConditionalExpression ternary -> {
                final Node condition = compile(ternary.condition());
                final Node whenTrue = compile(ternary.trueExpression());
                final Node whenFalse = compile(ternary.falseExpression());
                // When both branches are numeric and neither is a block, a float-only node is
                // used. Otherwise the value path runs the chosen branch and, if that branch is a
                // block, executes the block function and returns its result through Value.of.
                final boolean trueBlock = ternary.trueExpression() instanceof ExecutionScopeExpression;
                final boolean falseBlock = ternary.falseExpression() instanceof ExecutionScopeExpression;
                yield trueBlock || falseBlock || !whenTrue.numeric() || !whenFalse.numeric() ? frame -> {
                    final boolean test = condition.test(frame);
                    final Value value = (test ? whenTrue : whenFalse).eval(frame);
                    return (test ? trueBlock : falseBlock) && value instanceof final Function<?> block ? Value.of(block.evaluate(frame)) : value;
                } : new NumberNode() {
                    @Override
                    public float number(final Frame frame) {
                        return condition.test(frame) ? whenTrue.number(frame) : whenFalse.number(frame);
                    }
                };
            }
            // The block compiles to one Function created here, and the node returns that same
            // instance on every evaluation; loop, for_each and EXECUTE_SCOPE then run it.
            case final ExecutionScopeExpression scope -> {
                final List<Expression> sources = scope.expressions();
                final Node[] statements = compileAll(sources);
                final Function<Object> block = (context, arguments) -> {
                    // In a compiled frame each statement runs as a node; under any other context
                    // the source expression is evaluated by that context. The block stops once the
                    // context's flag is set, and it returns 0 in every case.
                    for (int index = 0; index < statements.length; index++) {
                        if (context instanceof final Frame frame) {
                            statements[index].run(frame);
                        } else {
                            context.eval(sources.get(index));
                        }
                        if (context.flag() != null) {
                            break;
                        }
                    }
                    return NumberValue.zero();
                };
                yield frame -> block;
            }
            case final IdentifierExpression identifier -> {
                final String name = identifier.name();
                // The kind and the root slot are worked out once from the name, at compile time.
                final int kind = MoLangEngine.Layer.kind(name);
                final int slot = kind == 0 ? MoLangEngine.Layer.rootSlot(name) : -1;
                yield frame -> root(frame, kind, slot, name);
            }
            case final BinaryExpression binary -> binary(binary);
            case final CallExpression call -> call(call);
            default -> interpreted(expression);
        };
    }

    /**
     * Both operands are compiled up front. Arithmetic, logic and comparisons become NumberNodes,
     * with truth given as 1 or 0.
     */
    private static Node binary(final BinaryExpression binary) {
        final Node left = compile(binary.left());
        final Node right = compile(binary.right());
        return switch (binary.op()) {
            case AND -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    // Short-circuit: the right side is not evaluated when the left side is false.
                    return left.test(frame) && right.test(frame) ? 1.0F : 0.0F;
                }
            };
            case OR -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    // Short-circuit: the right side is not evaluated when the left side is true.
                    return left.test(frame) || right.test(frame) ? 1.0F : 0.0F;
                }
            };
            case ADD -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) + right.number(frame);
                }
            };
            case SUB -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) - right.number(frame);
                }
            };
            case MUL -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) * right.number(frame);
                }
            };
            case DIV -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    // Division by zero gives 0 instead of an infinity or NaN, so 5 / 0 yields 0.
                    final float dividend = left.number(frame);
                    final float divisor = right.number(frame);
                    return divisor == 0.0F ? 0.0F : dividend / divisor;
                }
            };
            case LT -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) < right.number(frame) ? 1.0F : 0.0F;
                }
            };
            case LTE -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) <= right.number(frame) ? 1.0F : 0.0F;
                }
            };
            case GT -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) > right.number(frame) ? 1.0F : 0.0F;
                }
            };
            case GTE -> new NumberNode() {
                @Override
                public float number(final Frame frame) {
                    return left.number(frame) >= right.number(frame) ? 1.0F : 0.0F;
                }
            };
            // When both sides are numeric the floats are compared directly. Otherwise two
            // StringValues compare by text, and any other pair compares by getAsNumber.
            case EQ, NEQ -> {
                final boolean equal = binary.op() == BinaryExpression.Op.EQ;
                final boolean numbers = left.numeric() && right.numeric();
                yield new NumberNode() {
                    @Override
                    public float number(final Frame frame) {
                        final boolean same;
                        if (numbers) {
                            same = left.number(frame) == right.number(frame);
                        } else {
                            final Value first = left.eval(frame);
                            final Value second = right.eval(frame);
                            same = first instanceof final StringValue firstString && second instanceof final StringValue secondString ? firstString.value().equals(secondString.value()) : first.getAsNumber() == second.getAsNumber();
                        }
                        return same == equal ? 1.0F : 0.0F;
                    }
                };
            }
            case ASSIGN -> {
                // With a member target, the value is evaluated before the target object and is
                // stored only in a MutableObjectBinding; the node returns the value.
                if (binary.left() instanceof final AccessExpression access) {
                    final Node object = compile(access.object());
                    final String property = access.property();
                    yield frame -> {
                        final Value value = right.eval(frame);
                        final Value targetObject = object.eval(frame);
                        if (targetObject instanceof final MutableObjectBinding target) {
                            target.set(property, value);
                        }
                        return value;
                    };
                }
                // Any other target compiles to just the right side, with no store.
                yield right;
            }
            // The conditional has no else branch: a false condition gives 0, and a true one gives
            // the right side, which is run when it evaluates to a block function.
            case CONDITIONAL -> frame -> left.test(frame) ? conditional(frame, right.eval(frame)) : NumberValue.zero();
            default -> interpreted(binary);
        };
    }

    /**
     * Untouched loop and for_each calls go to the interpreter, and internal control names get
     * dedicated nodes. Other calls evaluate the callee on each run and pass lazy argument nodes;
     * math calls with a numeric form are wrapped in MathCall, which keeps the generic node as its
     * fallback.
     */
    private static Node call(final CallExpression call) {
        final List<Expression> arguments = call.arguments();
        if (call.function() instanceof final IdentifierExpression identifier) {
            final String name = identifier.name();
            if (name.equals("loop") || name.equals("for_each")) return interpreted(call);
            final Node control = control(name, arguments);
            if (control != null) return control;
        }
        final Node[] values = compileAll(arguments);
        // The source expressions travel with the nodes, so a function can read
        // Argument.expression, as STORE and FOR_EACH in functions do.
        final Expression[] sources = arguments.toArray(Expression[]::new);
        final Node generic;
        if (call.function() instanceof final AccessExpression member) {
            final Node object = compile(member.object());
            // A member callee is resolved through a CallSite, which can reuse the callee found for
            // the same object.
            final CallSite site = new CallSite(member.property());
            generic = frame -> invoke(frame, site.callee(object.eval(frame)), values, sources);
        } else {
            final Node function = compile(call.function());
            generic = frame -> invoke(frame, function.eval(frame), values, sources);
        }
        return math(call.function()) && call.function() instanceof final AccessExpression access && MoLangMath.numeric(access.property()) ? new MathCall(compile(access.object()), access.property(), values, generic) : generic;
    }

    // Compiles calls of the internal control-flow functions; null when the call has an unexpected shape
    private static Node control(final String name, final List<Expression> arguments) {
        // Each case checks the argument count that lowered code produces. Any other shape yields
        // null, and call then compiles the call as an ordinary one.
        final int count = arguments.size();
        return switch (name) {
            case LOAD -> {
                if (count != 1) yield null;
                final Node value = compile(arguments.getFirst());
                // A numeric operand records a float in the Result without boxing; any other
                // operand stores its Value.
                yield value.numeric() ? new NumberNode() {
                    @Override
                    public float number(final Frame frame) {
                        final float result = value.number(frame);
                        frame.result.number(result);
                        return result;
                    }
                } : frame -> {
                    final Value result = value.eval(frame);
                    frame.result.set(result);
                    return result;
                };
            }
            case EXECUTE_SCOPE -> {
                if (count != 1) yield null;
                final Node body = compile(arguments.getFirst());
                // The operand evaluates to the block function, which runs against this frame.
                yield frame -> ((Function<Object>) body.eval(frame)).evaluate(frame);
            }
            case COALESCE -> {
                if (count != 2) yield null;
                final Node left = compile(arguments.get(0));
                final Node right = compile(arguments.get(1));
                yield frame -> {
                    try {
                        return left.eval(frame);
                    } catch (FlowSignal signal) {
                        coalesced(frame, signal);
                        return right.eval(frame);
                    }
                };
            }
            case RETURN -> {
                if (count != 1) yield null;
                final Node value = compile(arguments.getFirst());
                yield frame -> {
                    throw new FlowSignal(FlowKind.RETURN, value.eval(frame));
                };
            }
            // Break and continue take no arguments and throw the shared signals.
            case BREAK -> count == 0 ? frame -> {
                throw FlowSignal.BREAK;
            } : null;
            case CONTINUE -> count == 0 ? frame -> {
                throw FlowSignal.CONTINUE;
            } : null;
            case LOOP -> {
                if (count != 2) yield null;
                final Node times = compile(arguments.get(0));
                final Node body = compile(arguments.get(1));
                yield new Node() {
                    @Override
                    public Value eval(final Frame frame) {
                        // eval runs the loop and then reads the Result, so the value is what the
                        // body last loaded, normally the block's trailing 0, unless the loop ends
                        // early or never iterates.
                        run(frame);
                        return frame.result.value();
                    }

                    @Override
                    public void run(final Frame frame) {
                        // Same float countdown as the interpreted loop: a count of 3 runs the
                        // block three times unless it breaks or the budget runs out.
                        float remaining = times.number(frame);
                        final Value block = body.eval(frame);
                        while (remaining > 0.0F && frame.runtime.iteration(frame, block)) remaining -= 1.0F;
                        // touch throws UNDEFINED if the member that the Result refers to no longer
                        // exists after the loop.
                        frame.result.touch();
                    }
                };
            }
            case FOR_EACH -> {
                // The target must be an access. The block is evaluated once before iterating, and
                // the target object is re-evaluated for each element.
                if (count != 3 || !(arguments.get(0) instanceof final AccessExpression target)) yield null;
                final Node object = compile(target.object());
                final String property = target.property();
                final Node source = compile(arguments.get(1));
                final Node body = compile(arguments.get(2));
                yield frame -> {
                    final Value[] values = elements(source.eval(frame));
                    final Value block = body.eval(frame);
                    if (values != null) {
                        for (final Value value : values) {
                            bindEach(object.eval(frame), property, value);
                            if (!frame.runtime.iteration(frame, block)) {
                                break;
                            }
                        }
                    }
                    return NumberValue.zero();
                };
            }
            case READ -> {
                if (count != 2) yield null;
                final Node object = compile(arguments.get(0));
                final Node property = compile(arguments.get(1));
                // A literal name gets a member cache and the float and boolean fast paths; a
                // computed name is looked up by getProperty on every run.
                if (arguments.get(1) instanceof final StringExpression constant) {
                    final MemberSlot member = new MemberSlot(constant.value());
                    yield new Node() {
                        @Override
                        public Value eval(final Frame frame) {
                            return MoLangControlFlow.read(frame, object.eval(frame), member);
                        }

                        @Override
                        public float number(final Frame frame) {
                            return MoLangControlFlow.readNumber(frame, object.eval(frame), member);
                        }

                        @Override
                        public boolean test(final Frame frame) {
                            return MoLangControlFlow.readTest(frame, object.eval(frame), member);
                        }
                    };
                }
                yield frame -> {
                    final Value source = object.eval(frame);
                    final String key = property.eval(frame).getAsString();
                    if (source instanceof final ObjectValue binding) {
                        final ObjectProperty found = binding.getProperty(key);
                        if (found == null) {
                            throw undefined(frame);
                        }
                        final Value value = found.value();
                        frame.result.reference(binding, key, -1);
                        return value;
                    }
                    throw undefined(frame);
                };
            }
            case STORE -> {
                if (count != 2 || !(arguments.get(0) instanceof final AccessExpression target)) yield null;
                final Node object = compile(target.object());
                final MemberSlot slot = new MemberSlot(target.property());
                final Node value = compile(arguments.get(1));
                // Whether the value is numeric is decided once, at compile time; the numeric path
                // stores a float straight into a slot.
                final boolean number = value.numeric();
                yield new Node() {
                    @Override
                    public Value eval(final Frame frame) {
                        run(frame);
                        return frame.result.value();
                    }

                    @Override
                    public void run(final Frame frame) {
                        if (number) {
                            final float evaluated = value.number(frame);
                            MoLangControlFlow.storeNumber(object.eval(frame), slot, evaluated);
                        } else {
                            final Value evaluated = value.eval(frame);
                            MoLangControlFlow.store(object.eval(frame), slot, evaluated);
                        }
                        // After storing, touch re-checks the Result's reference, which a READ on
                        // the right side may have set.
                        frame.result.touch();
                    }
                };
            }
            case EQUAL -> {
                if (count != 2) yield null;
                final Node left = compile(arguments.get(0));
                final Node right = compile(arguments.get(1));
                // Two numeric sides are compared as floats; otherwise equal applies the
                // string-or-number rule.
                final boolean numbers = left.numeric() && right.numeric();
                yield new NumberNode() {
                    @Override
                    public float number(final Frame frame) {
                        if (numbers) {
                            return left.number(frame) == right.number(frame) ? 1.0F : 0.0F;
                        }
                        final Value first = left.eval(frame);
                        return equal(first, right.eval(frame)) ? 1.0F : 0.0F;
                    }
                };
            }
            default -> null;
        };
    }

    /**
     * Calls a math function through MoLangMath's numeric form with float arguments. The lookup is
     * cached against the identity of the math object it last saw, and when that object has no
     * numeric form for the name, the generic call node is used instead.
     */
    private static final class MathCall extends NumberNode {

        private final Node math;
        private final String name;
        private final Node[] arguments;
        private final Node generic;
        private MathBinding binding;

        private MathCall(final Node math, final String name, final Node[] arguments, final Node generic) {
            this.math = math;
            this.name = name;
            this.arguments = arguments;
            this.generic = generic;
        }

        @Override
        public float number(final Frame frame) {
            final Value math = this.math.eval(frame);
            MathBinding binding = this.binding;
            // A different math object, compared by identity, replaces the cached binding.
            if (binding == null || binding.math != math) {
                binding = new MathBinding(math, math instanceof final ObjectValue object ? MoLangMath.numeric(object, name) : null);
                this.binding = binding;
            }
            final MoLangMath.Numeric function = binding.function;
            if (function == null) return generic.eval(frame).getAsNumber();
            final int arity = function.arity();
            // Only as many arguments as the function's arity, at most three here, are evaluated;
            // missing ones are 0 and extra ones are never evaluated. For example, arity 2 with one
            // argument passes (a, 0, 0).
            final float first = arity > 0 ? argument(frame, 0) : 0.0F;
            final float second = arity > 1 ? argument(frame, 1) : 0.0F;
            final float third = arity > 2 ? argument(frame, 2) : 0.0F;
            return function.body().apply(first, second, third);
        }

        private float argument(final Frame frame, final int index) {
            return index < arguments.length ? arguments[index].number(frame) : 0.0F;
        }
    }

    /**
     * The math object that was looked up, with its numeric function or null.
     */
    private record MathBinding(Value math, MoLangMath.Numeric function) {

    }

    /**
     * Member key cached for one container class.
     */
    private record MemberKey(Class<?> type, long key) {

    }

    /**
     * Member slot cached for one container class; a negative slot is cached as well.
     */
    private record MemberIndex(Class<?> type, int slot) {

    }

    /**
     * Callee found for one object, compared by identity.
     */
    private record BoundCallee(Value object, Value callee) {

    }

    // Caches the key and slot of a member name per member container class
    private static final class MemberSlot {

        private final String name;
        private MemberKey cached;
        private MemberIndex indexed;

        private MemberSlot(final String name) {
            this.name = name;
        }

        /**
         * One-entry cache: a container of another class replaces the entry, so alternating between
         * classes recomputes the key each time.
         */
        private long key(final MoLangEngine.KeyedMembers members) {
            final MemberKey known = cached;
            if (known != null && known.type == members.getClass()) return known.key;
            final long key = members.memberKey(name);
            cached = new MemberKey(members.getClass(), key);
            return key;
        }

        /**
         * Same one-entry cache for slots; a negative result tells callers to fall back to key or
         * name lookup.
         */
        private int slot(final MoLangEngine.SlottedMembers members) {
            final MemberIndex known = indexed;
            if (known != null && known.type == members.getClass()) return known.slot;
            final int slot = members.memberSlot(name);
            indexed = new MemberIndex(members.getClass(), slot);
            return slot;
        }
    }

    /**
     * Caches the callee only for StableMembers containers, keyed by object identity; every other
     * container is looked up on each call.
     */
    private static final class CallSite {

        private final MemberSlot member;
        private BoundCallee bound;

        private CallSite(final String name) {
            this.member = new MemberSlot(name);
        }

        private Value callee(final Value object) {
            if (!(object instanceof MoLangEngine.StableMembers)) return MoLangControlFlow.access(object, member);
            final BoundCallee known = bound;
            if (known != null && known.object == object) return known.callee;
            final Value callee = MoLangControlFlow.access(object, member);
            bound = new BoundCallee(object, callee);
            return callee;
        }

    }

    /**
     * Hands out arguments in order, each next() wrapping one node with its frame. Past the end it
     * returns EMPTY_ARGUMENT without advancing.
     */
    private static final class Arguments implements Function.Arguments {

        private final Frame frame;
        private final Node[] nodes;
        private final Expression[] expressions;
        private int next;

        private Arguments(final Frame frame, final Node[] nodes, final Expression[] expressions) {
            this.frame = frame;
            this.nodes = nodes;
            this.expressions = expressions;
        }

        @Override
        public Function.Argument next() {
            if (next >= nodes.length) return EMPTY_ARGUMENT;
            final int index = next++;
            return new Argument(frame, nodes[index], expressions[index]);
        }

        @Override
        public int length() {
            return nodes.length;
        }
    }

    /**
     * eval runs the node again on every call; results are not cached.
     */
    private record Argument(Frame frame, Node node, Expression expression) implements Function.Argument {

        @Override
        public Value eval() {
            return node.eval(frame);
        }
    }

    /**
     * List type returned by lower, which evaluate recognises to take the compiled path. Reads go
     * to an immutable copy of the lowered expressions.
     */
    static final class Lowered extends AbstractList<Expression> implements RandomAccess {

        private final List<Expression> expressions;
        /**
         * Null until the first evaluation compiles the list; install can later replace it with a
         * single node.
         */
        private volatile Node[] compiled;
        /**
         * Counts evaluations until MoLangBytecode.THRESHOLD is reached; submitted keeps the list
         * from being submitted more than once.
         */
        private int evaluations;
        private boolean submitted;

        private Lowered(final List<Expression> expressions) {
            this.expressions = List.copyOf(expressions);
        }

        List<Expression> expressions() {
            return expressions;
        }

        /**
         * Replaces the node array with one node, which evaluate then treats as the last node and
         * uses for the list's value.
         */
        void install(final Node generated) {
            compiled = new Node[]{generated};
        }

        @Override
        public Expression get(final int index) {
            return expressions.get(index);
        }

        @Override
        public int size() {
            return expressions.size();
        }

        /**
         * Compiles on first use, then counts the evaluation toward submission.
         */
        private Node[] compiled() {
            Node[] nodes = compiled;
            if (nodes == null) {
                nodes = compileAll(expressions);
                compiled = nodes;
            }
            if (!submitted && ++evaluations >= MoLangBytecode.THRESHOLD) {
                submitted = true;
                MoLangBytecode.submit(this);
            }
            return nodes;
        }
    }

    /**
     * Holds the outcome of the last load-style step, in one of three forms: a boxed Value, an
     * unboxed float (with value null), or a reference to an object member that value() re-reads
     * live.
     */
    static final class Result {

        private Value value = NumberValue.zero();
        private float number;
        private ObjectValue referenceObject;
        private String referenceName;
        private int referenceSlot;

        /**
         * Setting a value drops any member reference.
         */
        private void set(final Value value) {
            this.value = value;
            referenceObject = null;
        }

        /**
         * value becomes null to mark the float as current; value() boxes it on demand and keeps
         * the box.
         */
        private void number(final float number) {
            value = null;
            this.number = number;
            referenceObject = null;
        }

        /**
         * Object and name are compared by identity, and the slot is updated in every case; -1
         * means the member is looked up by name.
         */
        private void reference(final ObjectValue object, final String name, final int slot) {
            if (referenceObject != object || referenceName != name) {
                referenceObject = object;
                referenceName = name;
            }
            referenceSlot = slot;
        }

        /**
         * Only checks that a referenced member still exists, throwing UNDEFINED when it does not;
         * it produces no value.
         */
        private void touch() {
            if (referenceObject != null) {
                if (referenceSlot >= 0 && referenceObject instanceof final MoLangEngine.SlottedMembers slotted) {
                    if (!slotted.has(referenceSlot)) throw FlowSignal.UNDEFINED;
                } else {
                    requireProperty(referenceObject, referenceName);
                }
            }
        }

        /**
         * A referenced member is read fresh, so its current content is returned, and UNDEFINED is
         * thrown if the member is gone.
         */
        private Value value() {
            if (referenceObject != null) {
                if (referenceSlot >= 0 && referenceObject instanceof final MoLangEngine.SlottedMembers slotted) {
                    final Value value = slotted.value(referenceSlot);
                    if (value == null) throw FlowSignal.UNDEFINED;
                    return value;
                }
                return requireProperty(referenceObject, referenceName);
            }
            if (value == null) value = NumberValue.of(number);
            return value;
        }

        void reset() {
            set(NumberValue.zero());
        }
    }

    /**
     * ExecutionContext for compiled evaluation. It holds the scope, the scope as a Layer when it
     * is one, the owning runtime for the loop budget, the Result, and the flag that blocks check
     * to stop early.
     */
    private static final class Frame implements ExecutionContext<Object> {

        private final Scope scope;
        private final MoLangEngine.Layer layer;
        private final MoLangControlFlow runtime;
        private final Result result;
        private Object flag;
        /**
         * Built on the first interpreted node and then kept for the frame's lifetime.
         */
        private ExpressionInterpreter<Object> interpreter;

        private Frame(final Scope scope, final MoLangControlFlow runtime, final Result result) {
            this.scope = scope;
            this.layer = scope instanceof final MoLangEngine.Layer evaluationLayer ? evaluationLayer : null;
            this.runtime = runtime;
            this.result = result;
        }

        /**
         * No entity is attached to compiled evaluations.
         */
        public Object entity() {
            return null;
        }

        @Override
        public Value eval(final Expression expression) {
            if (interpreter == null) {
                interpreter = new ExpressionInterpreter<>(null, scope);
                interpreter.warnOnReflectiveFunctionUsage(false);
            }
            final Value value = interpreter.eval(expression);
            // A flag raised by the interpreter is moved onto the frame and cleared on the
            // interpreter, so the next eval starts clear while block loops still see it through
            // flag().
            if (interpreter.flag() != null) {
                flag = interpreter.flag();
                interpreter.flag(null);
            }
            return value;
        }

        @Override
        public Object flag() {
            return flag;
        }

        public void flag(final Object flag) {
            this.flag = flag;
        }
    }

    // Unwinds the evaluation for return, break, continue, the loop limit and undefined reads
    private static final class FlowSignal extends RuntimeException {

        /**
         * Shared instances for the kinds that carry no value; only RETURN allocates a new signal.
         */
        private static final FlowSignal BREAK = new FlowSignal(FlowKind.BREAK, NumberValue.zero());
        private static final FlowSignal CONTINUE = new FlowSignal(FlowKind.CONTINUE, NumberValue.zero());
        private static final FlowSignal UNDEFINED = new FlowSignal(FlowKind.UNDEFINED, NumberValue.zero());
        private static final FlowSignal LIMIT = new FlowSignal(FlowKind.LIMIT, NumberValue.zero());
        private final FlowKind kind;
        private final Value value;

        private FlowSignal(final FlowKind kind, final Value value) {
            // No message, no cause, no suppression and no stack trace, so throwing it costs
            // little.
            super(null, null, false, false);
            this.kind = kind;
            this.value = value;
        }
    }

    private enum FlowKind {
        RETURN,
        BREAK,
        CONTINUE,
        LIMIT,
        UNDEFINED
    }

    // Lazily linked typeSwitch over the expression classes
    private static int switchIndex(final Expression expression, final int restart) {
        // Cell 0 holds the linked call site or its linkage error. The labels are six expression
        // classes, and the site returns the index of the first matching label at or after restart,
        // 6 when none matches, or -1 for null.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(switchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchType(), FloatExpression.class, AccessExpression.class, UnaryExpression.class, BinaryExpression.class, TernaryConditionalExpression.class, CallExpression.class), null);
            } catch (LinkageError error) {
                // A failure is stored as well, so later calls rethrow the same error instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (Expression, int)int shape, which the casts supply.
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(expression, restart);
        } catch (Throwable thrown) {
            // Any throwable from the call is rethrown unchanged through pass, without wrapping.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle switchBootstrap() {
        // Cell 1 holds the SwitchBootstraps.typeSwitch handle or the error from finding it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps.class, "typeSwitch", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before it is
                // stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, Object[]) returning CallSite, the signature of
     * SwitchBootstraps.typeSwitch.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static MethodType switchType() {
        final Class<?>[] parameters = {Expression.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Write-once holders for a linked value or its error, kept in a two-cell array.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first entry stored, and a thread that loses the race
         * gets the winner back from cells.get.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, or returns the value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The arguments are the lookup, the name, the method type and then the static labels. The
         * result must be a CallSite whose target type equals that method type; errors pass
         * through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof final java.lang.invoke.CallSite result)) throw new ClassCastException();
                if (!result.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take a Lookup first and have at least two parameters. Its result is
         * converted through an identity handle to the class given as arguments[2].
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error, for example
         * NoSuchMethodException to NoSuchMethodError. A LinkageError cause is returned as is;
         * otherwise the new error's cause is the original cause, or the exception itself when
         * there is none.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without declaring it: T is inferred as RuntimeException at the
         * call site, so the cast is unchecked, and the declared return type only lets callers
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
