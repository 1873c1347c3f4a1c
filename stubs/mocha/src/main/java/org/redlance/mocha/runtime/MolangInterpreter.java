// Working replacement of the Molang library's interpreter entry point with its standard scope.
package org.redlance.mocha.runtime;

import org.redlance.mocha.runtime.standard.MochaMath;

public final class MolangInterpreter {

    private final Scope scope;

    private MolangInterpreter(final Scope scope) {
        this.scope = scope;
    }

    /**
     * A new interpreter whose scope holds the standard library: the math object.
     */
    public static MolangInterpreter standard() {
        final Scope scope = Scope.create();
        scope.set("math", MochaMath.library());
        return new MolangInterpreter(scope);
    }

    public Scope scope() {
        return this.scope;
    }

}
