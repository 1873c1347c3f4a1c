package net.draberia.viabedrock.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.Value;

class MoLangHelpersTest {

    private final MutableObjectBinding query = new MutableObjectBinding();
    private final MutableObjectBinding variables = new MutableObjectBinding();
    private Scope scope;

    @BeforeEach
    void scope() {
        this.scope = MolangInterpreter.standard().scope().copy();
        this.scope.set("query", this.query);
        this.scope.set("variable", this.variables);
        this.scope.set("v", this.variables);
    }

    @Test
    void preAnimationRunsEveryValidExpressionAndSkipsAFailedOneLater() throws IOException {
        MoLangEngine.bindPropertyQueries(this.query, Map.of("minecraft:size", 3));
        final MoLangEngine.CompiledExpressions expressions = new MoLangEngine.CompiledExpressions();
        final List<String> sources = List.of("v.size = query.property('minecraft:size');", "v.broken = 1 +;",
            "v.known = query.has_property('minecraft:size') + query.has_property('minecraft:age');");

        assertThrows(IOException.class, () -> expressions.runPreAnimation(this.scope, sources));
        assertEquals(3F, this.variables.get("size").getAsNumber());
        assertEquals(1F, this.variables.get("known").getAsNumber());

        this.variables.set("size", NumberValue.of(0F));
        expressions.runPreAnimation(this.scope, sources);
        assertEquals(3F, this.variables.get("size").getAsNumber());
    }

    @Test
    void anEmptyArrayReadsAsNothing() throws IOException {
        this.variables.set("list", new ArrayValue(new Value[0]));
        assertEquals(0F, MoLangEngine.eval(this.scope, "v.list[2]").getAsNumber());
    }

}
