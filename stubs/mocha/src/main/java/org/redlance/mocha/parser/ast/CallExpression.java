// Working replacement of the Molang library's call node (function(arguments)).
package org.redlance.mocha.parser.ast;

import java.util.List;

public record CallExpression(Expression function, List<Expression> arguments) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitCall(this);
    }

}
