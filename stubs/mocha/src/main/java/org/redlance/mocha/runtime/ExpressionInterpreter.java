// Working replacement of the Molang library's tree-walking interpreter.
package org.redlance.mocha.runtime;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.ExpressionVisitor;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.StringValue;
import org.redlance.mocha.runtime.value.Value;

/**
 * Evaluates syntax trees in a scope. A break, continue or return raises a flag: a scope stops
 * after the statement that raised it, loops take break and continue, and while a return is
 * pending every evaluation gives the returned value.
 */
public final class ExpressionInterpreter<T> implements ExecutionContext<T>, ExpressionVisitor<Value> {

    /**
     * Molang runs a loop at most this many times.
     */
    private static final int LOOP_LIMIT = 1024;

    private final T entity;
    private final Scope scope;
    private Object flag;
    private Value returned = NumberValue.zero();

    public ExpressionInterpreter(final T entity, final Scope scope) {
        this.entity = entity;
        this.scope = scope;
    }

    /**
     * Nothing to warn about: this interpreter calls only Function values, never Java methods found
     * by reflection.
     */
    public void warnOnReflectiveFunctionUsage(final boolean warn) {
    }

    @Override
    public Value eval(final Expression expression) {
        return expression.visit(this);
    }

    @Override
    public Object flag() {
        return this.flag;
    }

    public void flag(final Object flag) {
        this.flag = flag;
    }

    /**
     * What an evaluation gives while a flag is pending.
     */
    private Value halted() {
        return this.flag == UnaryExpression.Op.RETURN ? this.returned : NumberValue.zero();
    }

    @Override
    public Value visitFloat(final FloatExpression expression) {
        return this.flag != null ? this.halted() : NumberValue.of(expression.value());
    }

    @Override
    public Value visitString(final StringExpression expression) {
        return this.flag != null ? this.halted() : StringValue.of(expression.value());
    }

    @Override
    public Value visitIdentifier(final IdentifierExpression expression) {
        return this.flag != null ? this.halted() : this.scope.get(expression.name());
    }

    @Override
    public Value visitAccess(final AccessExpression expression) {
        if (this.flag != null) return this.halted();
        return this.eval(expression.object()) instanceof final ObjectValue object ? object.get(expression.property()) : Value.nil();
    }

    /**
     * The index is cut toward zero, kept at 0 or more and wrapped around the length; anything but
     * a non-empty array gives nil.
     */
    @Override
    public Value visitArrayAccess(final ArrayAccessExpression expression) {
        if (this.flag != null) return this.halted();
        final Value array = this.eval(expression.array());
        final float index = this.eval(expression.index()).getAsNumber();
        if (array instanceof final ArrayValue values && values.values().length > 0) {
            return values.values()[Math.max(0, (int) index) % values.values().length];
        }
        return Value.nil();
    }

    @Override
    public Value visitUnary(final UnaryExpression expression) {
        if (this.flag != null) return this.halted();
        final Value value = this.eval(expression.expression());
        return switch (expression.op()) {
            case ARITHMETICAL_NEGATION -> NumberValue.of(-value.getAsNumber());
            case LOGICAL_NEGATION -> bool(!value.getAsBoolean());
            case RETURN -> {
                if (this.flag == null) {
                    this.flag = UnaryExpression.Op.RETURN;
                    this.returned = value;
                }
                yield this.halted();
            }
        };
    }

    @Override
    public Value visitStatement(final StatementExpression expression) {
        if (this.flag != null) return this.halted();
        this.flag = expression.op();
        return NumberValue.zero();
    }

    @Override
    public Value visitBinary(final BinaryExpression expression) {
        if (this.flag != null) return this.halted();
        return switch (expression.op()) {
            // Both sides of && and || are tested as booleans, the right one only when needed.
            case AND -> bool(this.eval(expression.left()).getAsBoolean() && this.eval(expression.right()).getAsBoolean());
            case OR -> bool(this.eval(expression.left()).getAsBoolean() || this.eval(expression.right()).getAsBoolean());
            case ADD -> NumberValue.of(this.number(expression.left()) + this.number(expression.right()));
            case SUB -> NumberValue.of(this.number(expression.left()) - this.number(expression.right()));
            case MUL -> NumberValue.of(this.number(expression.left()) * this.number(expression.right()));
            case DIV -> {
                // Division by zero gives 0.
                final float dividend = this.number(expression.left());
                final float divisor = this.number(expression.right());
                yield NumberValue.of(divisor == 0.0F ? 0.0F : dividend / divisor);
            }
            case LT -> bool(this.number(expression.left()) < this.number(expression.right()));
            case LTE -> bool(this.number(expression.left()) <= this.number(expression.right()));
            case GT -> bool(this.number(expression.left()) > this.number(expression.right()));
            case GTE -> bool(this.number(expression.left()) >= this.number(expression.right()));
            case EQ -> bool(equal(this.eval(expression.left()), this.eval(expression.right())));
            case NEQ -> bool(!equal(this.eval(expression.left()), this.eval(expression.right())));
            case ASSIGN -> {
                // The value is evaluated before the object that takes it.
                final Value value = this.eval(expression.right());
                if (expression.left() instanceof final AccessExpression target
                        && this.eval(target.object()) instanceof final ObjectValue object) {
                    object.set(target.property(), value);
                }
                yield value;
            }
            // A true condition gives the right side, running it when it is a scope; a false one 0.
            case CONDITIONAL -> this.eval(expression.left()).getAsBoolean()
                    ? this.branch(expression.right())
                    : NumberValue.zero();
            // The right side stands in for a left side that is missing.
            case NULL_COALESCE -> {
                final Value value = this.eval(expression.left());
                yield value == null || value == Value.nil() ? this.eval(expression.right()) : value;
            }
            // The right side is read from the object on the left, names it lacks from this scope;
            // a left side that is no object gives 0.
            case ARROW -> this.eval(expression.left()) instanceof final ObjectValue object
                    ? new ExpressionInterpreter<>(this.entity, new Within(object, this.scope)).eval(expression.right())
                    : NumberValue.zero();
        };
    }

    @Override
    public Value visitTernaryConditional(final TernaryConditionalExpression expression) {
        if (this.flag != null) return this.halted();
        return this.branch(this.eval(expression.condition()).getAsBoolean() ? expression.trueExpression() : expression.falseExpression());
    }

    /**
     * A braced scope gives a function that runs its statements in the context it is called with.
     */
    @Override
    public Value visitExecutionScope(final ExecutionScopeExpression expression) {
        if (this.flag != null) return this.halted();
        final List<Expression> statements = expression.expressions();
        return (Function<Object>) (context, arguments) -> {
            for (final Expression statement : statements) {
                context.eval(statement);
                if (context.flag() != null) break;
            }
            return NumberValue.zero();
        };
    }

    @Override
    public Value visitCall(final CallExpression expression) {
        if (this.flag != null) return this.halted();
        final List<Expression> arguments = expression.arguments();
        if (expression.function() instanceof final IdentifierExpression identifier) {
            final String name = identifier.name().toLowerCase(Locale.ROOT);
            if (name.equals("loop") && arguments.size() == 2) return this.loop(arguments);
            if (name.equals("for_each") && arguments.size() == 3) return this.forEach(arguments);
        }
        final Value callee = expression.function() instanceof final AccessExpression member
                ? (this.eval(member.object()) instanceof final ObjectValue object ? object.get(member.property()) : Value.nil())
                : this.eval(expression.function());
        if (!(callee instanceof final Function<?> function)) return Value.nil();
        final Value value = ((Function<T>) function).evaluate(this, new Arguments(arguments));
        return value == null ? Value.nil() : value;
    }

    /**
     * loop(count, {body}): runs the body while the count, lowered by one each time, is above 0,
     * at most 1024 times.
     */
    private Value loop(final List<Expression> arguments) {
        float remaining = this.number(arguments.get(0));
        final Value body = this.eval(arguments.get(1));
        for (int iteration = 0; remaining > 0.0F && iteration < LOOP_LIMIT; iteration++, remaining -= 1.0F) {
            if (!this.iteration(body)) break;
        }
        return NumberValue.zero();
    }

    /**
     * for_each(variable, array, {body}): binds each element to the variable and runs the body.
     */
    private Value forEach(final List<Expression> arguments) {
        if (!(arguments.get(0) instanceof final AccessExpression target)) return NumberValue.zero();
        final Value source = this.eval(arguments.get(1));
        final Value body = this.eval(arguments.get(2));
        if (source instanceof final ArrayValue array) {
            for (final Value element : array.values()) {
                if (this.eval(target.object()) instanceof final ObjectValue object) {
                    object.set(target.property(), element);
                }
                if (!this.iteration(body)) break;
            }
        }
        return NumberValue.zero();
    }

    /**
     * Runs a loop body once; false when the loop ends here, by break or return.
     */
    private boolean iteration(final Value body) {
        if (body instanceof final Function<?> function) {
            ((Function<T>) function).evaluate(this);
        }
        if (this.flag == StatementExpression.Op.CONTINUE) {
            this.flag = null;
        } else if (this.flag == StatementExpression.Op.BREAK) {
            this.flag = null;
            return false;
        }
        return this.flag == null;
    }

    private Value branch(final Expression expression) {
        final Value value = this.eval(expression);
        if (expression instanceof ExecutionScopeExpression && value instanceof final Function<?> block) {
            ((Function<T>) block).evaluate(this);
            return this.flag != null ? this.halted() : NumberValue.zero();
        }
        return value;
    }

    private float number(final Expression expression) {
        return this.eval(expression).getAsNumber();
    }

    /**
     * Strings equal only strings of the same text; anything else compares as numbers.
     */
    private static boolean equal(final Value first, final Value second) {
        if (first.isString() || second.isString()) {
            return first.isString() && second.isString() && first.getAsString().equals(second.getAsString());
        }
        return first.getAsNumber() == second.getAsNumber();
    }

    private static Value bool(final boolean value) {
        return value ? NumberValue.one() : NumberValue.zero();
    }

    /**
     * Lazy arguments: each is evaluated when the function asks for its value.
     */
    private final class Arguments implements Function.Arguments {

        private final List<Expression> expressions;
        private int next;

        private Arguments(final List<Expression> expressions) {
            this.expressions = expressions;
        }

        @Override
        public Function.Argument next() {
            if (this.next >= this.expressions.size()) return Function.Argument.EMPTY;
            final Expression expression = this.expressions.get(this.next++);
            return new Function.Argument() {
                @Override
                public Expression expression() {
                    return expression;
                }

                @Override
                public Value eval() {
                    return ExpressionInterpreter.this.eval(expression);
                }
            };
        }

        @Override
        public int length() {
            return this.expressions.size();
        }

    }

    /**
     * The names of an object first, then those of the enclosing scope; writes go to the object.
     */
    private record Within(ObjectValue object, Scope outer) implements Scope {

        @Override
        public ObjectProperty getProperty(final String name) {
            final ObjectProperty property = this.object.getProperty(name);
            return property != null ? property : this.outer.getProperty(name);
        }

        @Override
        public boolean set(final String name, final Value value) {
            return this.object.set(name, value);
        }

        @Override
        public Map<String, ObjectProperty> entries() {
            return this.object.entries();
        }

        @Override
        public Scope copy() {
            return this;
        }

        @Override
        public void readOnly(final boolean readOnly) {
        }

    }

}
