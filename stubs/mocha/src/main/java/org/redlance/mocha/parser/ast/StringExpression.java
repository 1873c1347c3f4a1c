// Working replacement of the Molang library's string literal node.
package org.redlance.mocha.parser.ast;

public record StringExpression(String value) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitString(this);
    }

}
