// Working replacement of the Molang library's evaluation context handed to functions.
package org.redlance.mocha.runtime;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.value.Value;

/**
 * Where a function runs: it evaluates expressions in the caller's scope and tells whether a
 * break, continue or return is pending (flag() is then not null).
 */
public interface ExecutionContext<T> {

    Value eval(Expression expression);

    Object flag();

}
