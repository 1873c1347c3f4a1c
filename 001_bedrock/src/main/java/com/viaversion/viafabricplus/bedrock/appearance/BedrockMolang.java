/*
 * Evaluates Molang expressions for one entity, on a scope copied from a shared standard scope that
 * carries an extended math object plus query/q, variable/v and context/c roots. Callers bind a
 * query map and clock with queries or resetQueries, set variables and context, then call evaluate
 * or value with a Program parsed from JSON. Program parsing checks the JSON shape and length,
 * parses with MoLangParser, passes every tree through Limits to cap node count and depth and to
 * rewrite query and owning-entity accesses, and compiles the result. Query reads go through
 * Queries, which hands out one property per name; that property evaluates the arguments, resolves
 * the name through a cache tied to the current map instance, and records unsupplied non-clock
 * names so hasCompleteQueries can report them.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.model.MolangVariables;
import net.draberia.viabedrock.api.util.MoLangEngine;
import net.draberia.viabedrock.api.util.MoLangMath;
import net.draberia.viabedrock.api.util.MoLangParser;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

// per-entity Molang scope
final class BedrockMolang {
    /**
     * Context key that marks an owner; Limits matches it case-insensitively under `context`/`c`,
     * while context() tests the map key exactly as given.
     */
    private static final String OWNING_ENTITY = "owning_entity";
    /**
     * Key under which context() exposes this instance's variables, and the path Limits rewrites
     * `c.owning_entity -> v.x` into.
     */
    static final String OWNING_ENTITY_VARIABLES = "owning_entity_variables";
    // Clock queries are supplied by this runtime; their absence is not recorded as missing.
    private static final Set<String> CLOCK_QUERIES = Set.of(
        "anim_time", "life_time", "delta_time", "spellcolor", "key_frame_lerp_time"
    );
    // built once and copied per instance: the standard scope with the extended Math object
    private static final Scope STANDARD = standardScope();

    // standard library + query/variable/context roots that are refreshed in place
    private final Scope scope = STANDARD.copy();
    /**
     * Replaced as a whole and never changed in place here, so a new map identity is what tells
     * query() to drop its resolved cache.
     */
    private Map<String, ?> queries = Map.of();
    // Resolved query values, valid until the query map instance changes.
    private final Map<String, Object> resolvedQueries = new IdentityHashMap<>();
    /**
     * The query map that resolvedQueries was filled from, compared by identity rather than by
     * contents.
     */
    private Map<String, ?> resolvedSource = Map.of();
    /**
     * Cached for names the map lacks, so a later lookup can tell "looked up and absent" from
     * "never looked up", which a null entry could not.
     */
    private static final Object NO_QUERY = new Object();
    private final BedrockMolangVariables variables = new BedrockMolangVariables();
    /**
     * The clock: time backs anim_time, elapsed is the life_time fallback, and delta backs
     * delta_time.
     */
    private float time;
    private float elapsed;
    private float delta;
    // key_frame_lerp_time, set by the keyframe evaluator
    private float keyFrameLerpTime;
    // the in-flight group evaluation, or null when the single evaluation is used
    private MoLangEngine.Evaluation evaluation;
    private MoLangEngine.Evaluation group;       // the reusable batch evaluation, built on first use
    // the reusable evaluation used outside of evaluateGroup
    private final MoLangEngine.Evaluation single;
    // frozen context bindings, keyed by map contents
    private final Map<Map<String, ?>, MutableObjectBinding> bindings = new HashMap<>();
    // the same bindings, keyed by map identity
    private final Map<Map<String, ?>, MutableObjectBinding> identityBindings = new IdentityHashMap<>();
    // the `context`/`c` binding currently set in scope
    private MutableObjectBinding context;
    // names of non-clock queries that were read but not supplied
    private Set<String> missingQueries = new HashSet<>();

    /**
     * Runs once for STANDARD: wraps the interpreter's standard scope in BedrockMolangScope and
     * replaces its `math` object with the extended one.
     */
    private static Scope standardScope() {
        final Scope scope = new BedrockMolangScope(MolangInterpreter.standard().scope());
        scope.set("math", MoLangMath.extend((ObjectValue) scope.get("math")));
        return scope;
    }

    /**
     * One Queries object is bound to both `query` and `q`, so both names share the same cached
     * properties; the single evaluation is created last, on a scope that already holds all four
     * roots.
     */
    BedrockMolang() {
        final Queries queries = new Queries(this);
        scope.set("query", queries);
        scope.set("q", queries);
        scope.set("variable", variables);
        scope.set("v", variables);
        this.single = MoLangEngine.createReusableEvaluation(scope);
    }

    // one Bedrock query call. Arguments are evaluated first; only Molang-backed query functions
    // receive the argument values.
    private ObjectProperty queryProperty(String name) {
        return ObjectProperty.property((Function) (context, arguments) -> {
            final List<Object> values;
            // The zero-argument case skips building an array.
            if (arguments.length() == 0) {
                values = List.of();
            } else {
                final Object[] array = new Object[arguments.length()];
                for (int i = 0; i < array.length; i++) {
                    final Value value = arguments.next().eval();
                    // Strings stay strings and everything else becomes a Double, with a null value
                    // read as 0.0; for example `q.foo('a', 1 + 1)` yields ["a", 2.0].
                    array[i] = value != null && value.isString() ? value.getAsString() : Double.valueOf(value == null ? 0.0d : value.getAsNumber());
                }
                values = List.of(array);
            }
            // The arguments are consumed above even when the resolved value is not a Query and
            // ignores them.
            final Object value = query(name);
            // clock queries and cleared native actor flags are not counted as missing
            if (value == null && !CLOCK_QUERIES.contains(name) && !NativeActorFlagQueries.clear(queries, name)) missingQueries.add(name);
            // Only Query entries receive the evaluated arguments; plain values are returned as
            // they are.
            if (value instanceof BedrockActorAnimation.Query query) return Value.of(query.evaluate(values));
            // anim_time, delta_time and key_frame_lerp_time always come from this runtime even if
            // the map holds them, while life_time and spellcolor prefer the map value; any other
            // unsupplied name yields 0f.
            return Value.of(switch (name) {
                case "anim_time" -> time;
                case "life_time" -> value != null ? value : elapsed;
                case "delta_time" -> delta;
                case "key_frame_lerp_time" -> keyFrameLerpTime;
                case "spellcolor" -> value != null ? value : BedrockMolangColor.ZERO;
                default -> value != null ? value : 0f;
            });
        }, true);
    }

    /**
     * Read by later key_frame_lerp_time queries; neither queries(...) nor clock(...) resets it.
     */
    void keyFrameLerpTime(float value) { this.keyFrameLerpTime = value; }

    /**
     * True when no unsupplied non-clock query has been read since the last resetQueries; because
     * copies share the set, reads made on a copy count here too.
     */
    boolean hasCompleteQueries() { return missingQueries.isEmpty(); }

    // sorted so the order does not depend on HashSet iteration
    List<String> missingQueries() { return missingQueries.stream().sorted().toList(); }

    // a detached copy of the current variables
    Value variablesSnapshot() {
        final BedrockMolangVariables snapshot = new BedrockMolangVariables();
        snapshot.setAllFrom(variables);
        return snapshot;
    }

    /**
     * The copy gets its own scope from STANDARD, so context and other bindings, the binding caches
     * and keyFrameLerpTime are not carried over.
     */
    BedrockMolang copy() {
        final BedrockMolang copy = new BedrockMolang();
        copy.variables.setAllFrom(variables);
        // Map.copyOf rejects null keys and values, so the current query map must contain none.
        copy.queries = Map.copyOf(queries);
        // the copy shares the missing-query set with this instance
        copy.missingQueries = missingQueries;
        copy.time = time;
        copy.elapsed = elapsed;
        copy.delta = delta;
        return copy;
    }

    /**
     * Rebinds queries and clock, but missing names keep piling up in the same set; resetQueries
     * starts a fresh one.
     */
    void queries(Map<String, ?> queries, float time, float elapsed, float delta) {
        useQueries(queries);
        this.time = time;
        this.elapsed = elapsed;
        this.delta = delta;
    }

    // the clock-less variant
    void queries(Map<String, ?> queries) {
        useQueries(queries);
    }

    /**
     * Only swaps the reference; query() notices the new identity on its next call, so refilling
     * the same map instance leaves earlier cached values in place.
     */
    private void useQueries(Map<String, ?> source) {
        queries = source;
    }

    private Object query(String name) {
        // a new query map invalidates the resolved cache
        if (resolvedSource != queries) {
            resolvedQueries.clear();
            resolvedSource = queries;
        }
        // absent queries are cached as NO_QUERY so they are not looked up again
        Object value = resolvedQueries.get(name);
        // The cache is keyed by String identity; hits rely on each query property passing the same
        // name instance that Queries bound it with.
        if (value == null) {
            value = queries.get(name);
            // bounded so arbitrary query names cannot grow the cache without limit
            if (resolvedQueries.size() < 1024) resolvedQueries.put(name, value == null ? NO_QUERY : value);
            return value;
        }
        return value == NO_QUERY ? null : value;
    }

    /**
     * Resets with the clock at zero.
     */
    void resetQueries(Map<String, ?> queries) { resetQueries(queries, 0, 0, 0); }

    // binds the queries and clock and starts a fresh missing-query set
    void resetQueries(Map<String, ?> queries, float time, float elapsed, float delta) {
        queries(queries, time, elapsed, delta);
        // A new set rather than clear(), so a copy that shares the old set keeps its contents.
        missingQueries = new HashSet<>();
    }

    // merges into the current queries; the added entries win on name clashes
    void addQueries(Map<String, ?> queries) {
        // Current entries go in first and the new ones overwrite them; {a:1, b:2} plus {b:3} gives
        // {a:1, b:3}, and the fresh immutable map forces a cache reset.
        final Map<String, Object> combined = new HashMap<>(this.queries);
        combined.putAll(queries);
        useQueries(Map.copyOf(combined));
    }

    /**
     * Moves the clock without touching the query map or the missing-query set.
     */
    void clock(float time, float elapsed, float delta) {
        this.time = time;
        this.elapsed = elapsed;
        this.delta = delta;
    }

    // numbers are stored as float values, everything else through Value.of
    void variables(Map<String, ?> values) {
        // For example {"x": 2, "tag": "a"} stores x as NumberValue 2.0f and passes "a" through
        // Value.of.
        values.forEach((name, value) -> variables.setPath(name, value instanceof Number number
            ? NumberValue.of(number.floatValue())
            : Value.of(value)));
    }

    void variables(MolangVariables values) {
        variables.apply(values);
    }

    void variable(String name, float value) {
        variables.set(name, NumberValue.of(value));
    }

    static BedrockMolangVariables.Handle variableHandle(String name) {
        return BedrockMolangVariables.handle(name);
    }

    static final BedrockMolangVariables.Handle PARTICLE_AGE = BedrockMolangVariables.PARTICLE_AGE;
    static final BedrockMolangVariables.Handle PARTICLE_LIFETIME = BedrockMolangVariables.PARTICLE_LIFETIME;
    static final BedrockMolangVariables.Handle EMITTER_AGE = BedrockMolangVariables.EMITTER_AGE;
    static final BedrockMolangVariables.Handle EMITTER_LIFETIME = BedrockMolangVariables.EMITTER_LIFETIME;
    static final BedrockMolangVariables.Handle PARTICLE_RANDOM_1 = BedrockMolangVariables.PARTICLE_RANDOM_1;
    static final BedrockMolangVariables.Handle PARTICLE_RANDOM_2 = BedrockMolangVariables.PARTICLE_RANDOM_2;
    static final BedrockMolangVariables.Handle PARTICLE_RANDOM_3 = BedrockMolangVariables.PARTICLE_RANDOM_3;
    static final BedrockMolangVariables.Handle PARTICLE_RANDOM_4 = BedrockMolangVariables.PARTICLE_RANDOM_4;

    /**
     * Sets by handle, taken from variableHandle or from one of the particle and emitter constants
     * above.
     */
    void variable(BedrockMolangVariables.Handle variable, float value) {
        variables.set(variable, value);
    }

    /**
     * Binds any root name; a map seen before by identity or by contents reuses its frozen binding.
     */
    void binding(String name, Map<String, ?> values) {
        scope.set(name, cachedBinding(values, values));
    }

    // frozen bindings cached by identity first, then by contents; both caches are cleared at 64 entries
    private MutableObjectBinding cachedBinding(Map<String, ?> key, Map<String, ?> values) {
        // An identity hit needs no hashing of the map's contents.
        MutableObjectBinding binding = identityBindings.get(key);
        if (binding != null) return binding;
        // Content lookup; the stored key is a HashMap copy, so later changes to the caller's map
        // cannot alter the cached key.
        binding = bindings.get(key);
        if (binding == null) {
            binding = new MutableObjectBinding();
            final MutableObjectBinding target = binding;
            // Member names are stored lowercased, so "Is_Baby" is bound as "is_baby".
            values.forEach((name, value) -> target.set(name.toLowerCase(Locale.ROOT), Value.of(value)));
            binding.block();
            // Each cache is dropped whole on reaching 64 entries rather than evicting single
            // entries.
            if (bindings.size() >= 64) bindings.clear();
            bindings.put(new HashMap<>(key), binding);
        }
        // A content hit is also recorded by identity, so the next call with this exact map skips
        // the content hash.
        if (identityBindings.size() >= 64) identityBindings.clear();
        identityBindings.put(key, binding);
        return binding;
    }

    // binds `context`/`c`. A context with an owning entity also exposes this instance's
    // variables as `owning_entity_variables` unless it already supplies them.
    void context(Map<String, ?> context) {
        // For owner contexts a fresh map is built on every call, so the identity cache never hits
        // and the lookup falls to the content cache.
        Map<String, ?> values = context;
        if (context.containsKey(OWNING_ENTITY) && !context.containsKey(OWNING_ENTITY_VARIABLES)) {
            final Map<String, Object> augmented = new HashMap<>(context);
            augmented.put(OWNING_ENTITY_VARIABLES, variables);
            values = augmented;
        }
        final MutableObjectBinding binding = cachedBinding(values, values);
        // Skips the scope writes when the same binding is already bound.
        if (binding == this.context) return;
        this.context = binding;
        scope.set("context", binding);
        scope.set("c", binding);
    }

    // Runs several compiled expressions with one group evaluation. Re-entrant calls reuse the
    // evaluation already in progress.
    <T> T evaluateGroup(Supplier<T> expressions) {
        // A nested call runs inside the outer group without restarting it.
        if (evaluation != null) return expressions.get();
        if (group == null) group = MoLangEngine.createGroupEvaluation(scope);
        // Restarted before each top-level group; the finally block clears evaluation, so a thrown
        // exception leaves later calls on the single evaluation.
        group.restart();
        evaluation = group;
        try {
            return expressions.get();
        } finally {
            evaluation = null;
        }
    }

    // constants are returned without reaching the interpreter
    Value value(Program program) {
        // Inside evaluateGroup the group evaluation is used, otherwise the single one.
        return program.expressions() == null
                ? NumberValue.of(program.constant())
                : (evaluation == null ? single : evaluation).eval(program.expressions());
    }

    // the current values of the named variables, null for absent ones
    Map<String, Value> saveVariables(Set<String> names) {
        // Absent names map to null, and restoreVariables passes that null straight to
        // variables.set.
        final Map<String, Value> saved = new HashMap<>();
        for (final String name : names) {
            final ObjectProperty property = variables.getProperty(name);
            saved.put(name, property == null ? null : property.value());
        }
        return saved;
    }

    void restoreVariables(Map<String, Value> saved) {
        saved.forEach(variables::set);
    }

    // a null program keeps the current value; non-finite results become zero
    float evaluate(Program program, float current) {
        // A constant program returns its constant; computed NaN or infinity, such as 0/0, becomes
        // 0.
        if (program == null) return current;
        if (program.expressions() == null) return program.constant();
        final float value = (evaluation == null ? single : evaluation).number(program.expressions(), current);
        return Float.isFinite(value) ? value : 0.0f;
    }

    // a parsed expression: either a constant or compiled expressions
    record Program(float constant, List<Expression> expressions) {
        /**
         * Script limits; single expressions use 4096 characters and 512 nodes.
         */
        private static final int MAX_SCRIPT_LENGTH = 65536;
        private static final int MAX_SCRIPT_NODES = 8192;

        /**
         * A null element becomes the constant fallback.
         */
        static Program parse(JsonElement json, float fallback) throws IOException {
            return parse(json, fallback, 4096, 512);
        }

        static Program script(JsonElement json) throws IOException {
            // an array of script lines is concatenated and parsed with the larger script limits
            if (json == null || !json.isJsonArray()) return parse(json, 0);
            final JsonArray lines = json.getAsJsonArray();
            if (lines.size() > 256) throw new IOException("Too many actor animation scripts");
            final StringBuilder source = new StringBuilder();
            for (final JsonElement line : lines) {
                // Every line must be a JSON string and the running total must stay within 65536
                // characters.
                if (!line.isJsonPrimitive() || !line.getAsJsonPrimitive().isString() || source.length() + line.getAsString().length() > MAX_SCRIPT_LENGTH) {
                    throw new IOException("Invalid actor animation script");
                }
                // Lines are joined with no separator, so "v.a=1;" and "v.b=2;" become
                // "v.a=1;v.b=2;" and each line must end its own statement.
                source.append(line.getAsString());
            }
            return parse(new JsonPrimitive(source.toString()), 0.0f, MAX_SCRIPT_LENGTH, MAX_SCRIPT_NODES);
        }

        static Program script(List<String> lines) throws IOException {
            final JsonArray json = new JsonArray();
            lines.forEach(json::add);
            return script(json);
        }

        private static Program parse(JsonElement json, float fallback, int maxLength, int maxNodes) throws IOException {
            if (json == null) return new Program(fallback, null);
            if (!json.isJsonPrimitive()) throw new IOException("Invalid animation expression");
            // Numbers become constants without parsing; an overflowing literal such as 1e39 reads
            // as infinity and is rejected.
            if (json.getAsJsonPrimitive().isNumber()) {
                final float v = json.getAsFloat();
                if (!Float.isFinite(v)) throw new IOException("Invalid animation value");
                return new Program(v, null);
            }
            // Booleans fail here too, since only strings are parsed.
            if (!json.getAsJsonPrimitive().isString() || json.getAsString().length() > maxLength) throw new IOException("Invalid animation expression");
            try {
                final List<Expression> parsed = MoLangParser.parse(json.getAsString());
                // bound the node count and depth before compiling
                final Limits limits = new Limits(maxNodes);
                final List<Expression> expressions = new ArrayList<>();
                for (final Expression expression : parsed) {
                    expressions.add(limits.normalize(expression, 0));
                }
                return new Program(0.0f, MoLangEngine.compile(expressions));
            } catch (RuntimeException e) {
                throw new IOException("Invalid Molang animation expression", e);
            }
        }

    }

    // Rebuilds the expression tree within a node and depth budget. Bare `query.member` accesses
    // become calls, and `context.owning_entity -> ...` is rewritten to read the owner's queries
    // or `owning_entity_variables`, yielding zero when there is no owner.
    private static final class Limits {
        /**
         * Counts every normalized node across all statements sharing this Limits.
         */
        private int nodes;
        private final int maxNodes;

        private Limits(int maxNodes) {
            this.maxNodes = maxNodes;
        }

        Expression normalize(Expression expression, int depth) throws IOException {
            // The counter rises before the check, so with 512 the 512th node passes and the 513th
            // throws; depths up to 32 are allowed.
            if (++nodes > maxNodes || depth > 32) throw new IOException("The animation expression is too complex");
            return switch (expression) {
                case FloatExpression value -> value;
                case StringExpression value -> value;
                case StatementExpression value -> value;
                case IdentifierExpression value -> value;
                case AccessExpression value -> {
                    final AccessExpression access = new AccessExpression(normalize(value.object(), depth + 1), value.property());
                    // The query test looks at the original object, so `q.is_baby` becomes the call
                    // `q.is_baby()` and goes through the query function property.
                    yield query(value) ? new CallExpression(access, List.of()) : access;
                }
                case ArrayAccessExpression value -> new ArrayAccessExpression(normalize(value.array(), depth + 1), normalize(value.index(), depth + 1));
                case BinaryExpression value -> {
                    final Expression left = normalize(value.left(), depth + 1);
                    final Expression right = normalize(value.right(), depth + 1);
                    // owningEntity inspects the untransformed left side.
                    if (value.op() == BinaryExpression.Op.ARROW && owningEntity(value.left())) {
                        // `c.owning_entity -> q.foo` becomes `c.owning_entity ? q.foo() : 0`,
                        // using the already-normalized right side.
                        if (ownerQuery(value.right())) yield new TernaryConditionalExpression(left, right, FloatExpression.ZERO);
                        // `c.owning_entity -> v.speed` becomes `c.owning_entity ?
                        // context.owning_entity_variables.speed : 0`.
                        final Expression variable = ownerVariable(right);
                        if (variable != null) yield new TernaryConditionalExpression(left, variable, FloatExpression.ZERO);
                    }
                    // Other arrows, and owner arrows whose right side matches neither form, are
                    // kept as binary expressions.
                    yield new BinaryExpression(value.op(), left, right);
                }
                case UnaryExpression value -> new UnaryExpression(value.op(), normalize(value.expression(), depth + 1));
                case TernaryConditionalExpression value -> new TernaryConditionalExpression(
                        normalize(value.condition(), depth + 1),
                        normalize(value.trueExpression(), depth + 1),
                        normalize(value.falseExpression(), depth + 1)
                );
                case ExecutionScopeExpression value -> {
                    final List<Expression> expressions = new ArrayList<>();
                    for (final Expression item : value.expressions()) expressions.add(normalize(item, depth + 1));
                    yield new ExecutionScopeExpression(expressions);
                }
                case CallExpression value -> {
                    final List<Expression> arguments = new ArrayList<>();
                    for (final Expression argument : value.arguments()) arguments.add(normalize(argument, depth + 1));
                    // A query function is rebuilt directly instead of through normalize, so
                    // `q.foo(1)` stays one call rather than gaining a second empty call.
                    yield new CallExpression(value.function() instanceof AccessExpression access && query(access)
                            ? new AccessExpression(normalize(access.object(), depth + 1), access.property())
                            : normalize(value.function(), depth + 1), arguments);
                }
                // Any other node type rejects the whole expression.
                default -> throw new IOException("Unsupported Molang expression node");
            };
        }

        /**
         * Matches `context.owning_entity` or `c.owning_entity` in any letter case.
         */
        private static boolean owningEntity(Expression expression) {
            return expression instanceof AccessExpression access
                    && access.property().equalsIgnoreCase(OWNING_ENTITY)
                    && access.object() instanceof IdentifierExpression object
                    && (object.name().equalsIgnoreCase("context") || object.name().equalsIgnoreCase("c"));
        }

        /**
         * Walks the object chain down to a `variable`/`v` root and rebuilds the accesses above it,
         * so `v.a.b` maps to `context.owning_entity_variables.a.b`; any other root gives null.
         */
        private static Expression ownerVariable(Expression expression) {
            if (expression instanceof AccessExpression access) {
                if (access.object() instanceof IdentifierExpression object
                        && (object.name().equalsIgnoreCase("variable") || object.name().equalsIgnoreCase("v"))) {
                    return new AccessExpression(
                            new AccessExpression(new IdentifierExpression("context"), OWNING_ENTITY_VARIABLES),
                            access.property()
                    );
                }
                final Expression object = ownerVariable(access.object());
                return object == null ? null : new AccessExpression(object, access.property());
            }
            return null;
        }

        private static boolean ownerQuery(Expression expression) {
            // Accepts both `q.x` and `q.x(...)`.
            final Expression function = expression instanceof CallExpression call ? call.function() : expression;
            return function instanceof AccessExpression access && query(access);
        }

        /**
         * Only a direct member of the `query`/`q` identifier counts.
         */
        private static boolean query(AccessExpression access) {
            return access.object() instanceof IdentifierExpression object
                    && (object.name().equalsIgnoreCase("query") || object.name().equalsIgnoreCase("q"));
        }
    }

    // the `query`/`q` root; each query name is bound to one property per instance
    private static final class Queries implements MoLangEngine.StableMembers {
        private final BedrockMolang runtime;
        private final Map<String, ObjectProperty> bound = new HashMap<>();

        private Queries(BedrockMolang runtime) {
            this.runtime = runtime;
        }

        @Override
        public ObjectProperty getProperty(String name) {
            // Created on first access and kept for this instance, so later reads of the same name
            // reuse the property and the name instance it captured.
            return bound.computeIfAbsent(name, runtime::queryProperty);
        }
    }

}
