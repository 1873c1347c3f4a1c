// Working replacement of the Molang library's syntax tree node.
package org.redlance.mocha.parser.ast;

public interface Expression {

    <R> R visit(ExpressionVisitor<R> visitor);

}
