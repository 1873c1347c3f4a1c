// Working replacement of the Molang library's braced scope node ({statements}).
package org.redlance.mocha.parser.ast;

import java.util.List;

public record ExecutionScopeExpression(List<Expression> expressions) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitExecutionScope(this);
    }

}
