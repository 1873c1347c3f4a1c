// Working replacement of the Molang library's function value.
package org.redlance.mocha.runtime.value;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.ExecutionContext;

/**
 * A callable value. Its arguments are evaluated lazily, when the function asks for them.
 */
@FunctionalInterface
public interface Function<T> extends Value {

    Value evaluate(ExecutionContext<? super T> context, Arguments arguments);

    default Value evaluate(final ExecutionContext<? super T> context) {
        return evaluate(context, Arguments.NONE);
    }

    interface Argument {

        /**
         * Stands for an argument the call does not have: no expression, and 0.
         */
        Argument EMPTY = new Argument() {
            @Override
            public Expression expression() {
                return null;
            }

            @Override
            public Value eval() {
                return NumberValue.zero();
            }
        };

        /**
         * The argument as written, or null when there is none.
         */
        Expression expression();

        Value eval();

    }

    interface Arguments {

        Arguments NONE = new Arguments() {
            @Override
            public Argument next() {
                return Argument.EMPTY;
            }

            @Override
            public int length() {
                return 0;
            }
        };

        /**
         * The next argument; past the last one, Argument.EMPTY.
         */
        Argument next();

        int length();

    }

}
