// Working replacement of the Molang library's name node.
package org.redlance.mocha.parser.ast;

public record IdentifierExpression(String name) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitIdentifier(this);
    }

}
