/*
 * Compiles the Molang subset used in recipe tag filters, which supports q.any_tag and
 * query.all_tags joined by &&, || and ! with parentheses. The compiled result is matched against a
 * list of tags. Anything outside that subset, or malformed, compiles to an empty Optional.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipeMolangExpressionTest {

    private static boolean matches(final String expression, final String... tags) {
        // orElseThrow fails the test if the expression was rejected.
        return RecipeMolangExpression.compile(expression).orElseThrow().matches(List.of(tags));
    }

    @Test
    void tagQueriesCombineWithLogicAndRejectOtherMolang() {
        assertTrue(matches("q.any_tag('minecraft:planks', 'minecraft:logs')", "minecraft:logs"));
        // The long query prefix is accepted like q., and all_tags needs every tag listed, so logs
        // alone is not enough.
        assertFalse(matches("query.all_tags('minecraft:planks', 'minecraft:logs')", "minecraft:logs"));
        // && binds tighter than ||, and ! applies to the query after it.
        assertTrue(matches("q.any_tag('a') || q.any_tag('b') && !q.any_tag('c')", "a", "c"));
        // With the parentheses, a || b is true, but !c is false because c is present, so the whole
        // expression is false.
        assertFalse(matches("(q.any_tag('a') || q.any_tag('b')) && !q.any_tag('c')", "a", "c"));
        // An unsupported query, a dangling operator and an unterminated string each compile to
        // empty rather than throwing.
        assertTrue(RecipeMolangExpression.compile("q.block_state('x')").isEmpty());
        assertTrue(RecipeMolangExpression.compile("q.any_tag('a') &&").isEmpty());
        assertTrue(RecipeMolangExpression.compile("q.any_tag('a").isEmpty());
    }

}
