package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public final class MoLangEngine {

    private static final int MAX_ROOT_SLOTS = 65536;
    private static final Map<String, Integer> ROOT_SLOTS = new ConcurrentHashMap<>();

    public interface RevisionedScope extends Scope {

        long revision();

    }


    public static void bindPropertyQueries(final MutableObjectBinding queries, final Map<String, Object> properties) {
        queries.set("has_property", (Function) (context, arguments) -> Value.of(arguments.length() > 0 && properties.containsKey(arguments.next().eval().getAsString())));
        queries.set("property", (Function) (context, arguments) -> arguments.length() == 0 ? NumberValue.zero() : Value.of(properties.getOrDefault(arguments.next().eval().getAsString(), 0)));
    }


    public static void runPreAnimation(final Scope scope, final List<String> expressions) throws IOException {
        for (final String expression : expressions) {
            eval(scope, expression);
        }
    }

    public static Value eval(final Scope scope, final String expression) throws IOException {
        return eval(scope, parse(expression));
    }

    public static Value eval(final Scope scope, final List<Expression> expressions) {
        return new Evaluation(scope, false).eval(expressions);
    }

    public static Evaluation createEvaluation(final Scope scope) {
        return new Evaluation(scope.copy(), false);
    }

    public static Evaluation createReusableEvaluation(final Scope scope) {
        return new Evaluation(scope, true);
    }

    public static Evaluation createGroupEvaluation(final Scope scope) {
        return new Evaluation(scope, false);
    }

    public static List<Expression> parse(final String expression) throws IOException {
        return compile(MoLangParser.parse(expression));
    }

    public static List<Expression> compile(final List<Expression> expressions) throws IOException {
        return MoLangControlFlow.lower(expressions);
    }

    public static List<Expression> parse(final Reader reader) throws IOException {
        final StringBuilder source = new StringBuilder();
        final char[] buffer = new char[1024];

        int length;
        while ((length = reader.read(buffer)) != -1) {
            source.append(buffer, 0, length);
        }

        return parse(source.toString());
    }


    public static final class CompiledExpressions {

        private final Map<String, List<Expression>> expressions = new HashMap<>();
        private final Map<String, IOException> failures = new HashMap<>();

        public Value eval(final Scope scope, final String source) throws IOException {
            List<Expression> compiled = this.expressions.get(source);
            if (compiled == null) {
                final IOException failure = this.failures.get(source);
                if (failure != null) {
                    throw failure;
                }

                try {
                    compiled = parse(source);
                } catch (final IOException invalid) {
                    this.failures.put(source, invalid);
                    throw invalid;
                }

                this.expressions.put(source, compiled);
            }

            return MoLangEngine.eval(scope, compiled);
        }

        public void runPreAnimation(final Scope scope, final List<String> sources) throws IOException {
            IOException firstFailure = null;

            for (final String source : sources) {
                if (this.failures.containsKey(source)) {
                    continue;
                }

                try {
                    eval(scope, source);
                } catch (final IOException invalid) {
                    if (firstFailure == null) {
                        firstFailure = invalid;
                    }
                }
            }

            if (firstFailure != null) {
                throw firstFailure;
            }
        }

    }


    public static final class Evaluation {

        private final Layer scope;
        private final MoLangControlFlow runtime = new MoLangControlFlow();
        private final MoLangControlFlow.Result result = new MoLangControlFlow.Result();
        private final boolean isolated;

        private Evaluation(final Scope scope, final boolean isolated) {
            this.isolated = isolated;
            final Map<String, ObjectProperty> functions = this.runtime.functions(this.result);
            functions.put("\u0000viabedrock_equal", ObjectProperty.property((Function) (context, arguments) -> {
                final Value first = arguments.next().eval();
                final Value second = arguments.next().eval();
                final boolean equal = first != null
                    && second != null
                    && (!first.isString() && !second.isString()
                    ? first.getAsNumber() == second.getAsNumber()
                    : first.isString() && second.isString() && first.getAsString().equals(second.getAsString()));
                return Value.of(equal);
            }, false));
            this.scope = new Layer(scope, functions);
        }

        public Value eval(final String expression) throws IOException {
            return eval(parse(expression));
        }

        public void restart() {
            this.scope.temp = null;
            this.result.reset();
        }

        public Value eval(final List<Expression> expressions) {
            if (this.isolated) {
                this.scope.temp = null;
                this.result.reset();
            }
            return this.runtime.evaluate(this.scope, expressions, this.result);
        }

        public Value eval(final List<Expression> expressions, final float current) {
            this.scope.current(current);
            return eval(expressions);
        }

        public float number(final List<Expression> expressions) {
            if (this.isolated) {
                this.scope.temp = null;
                this.result.reset();
            }
            return this.runtime.evaluateNumber(this.scope, expressions, this.result);
        }

        public float number(final List<Expression> expressions, final float current) {
            this.scope.current(current);
            return number(expressions);
        }

    }

    public interface SlottedMembers extends ObjectValue {

        int memberSlot(String name);

        boolean has(int slot);

        float number(int slot);

        boolean test(int slot);

        Value value(int slot);

        boolean set(int slot, Value value);

        boolean set(int slot, float value);

    }

    public interface KeyedMembers extends ObjectValue {

        long memberKey(String name);

        ObjectProperty property(long key);

        boolean set(long key, Value value);

    }

    public interface StableMembers extends ObjectValue {
    }

    static final class Temporaries extends MutableObjectBinding implements SlottedMembers {

        private static final MoLangSlots.Registry<String> NAMES = new MoLangSlots.Registry<>(4096);
        private final MoLangSlots slots = new MoLangSlots();

        @Override
        public ObjectProperty getProperty(final String name) {
            final int slot = NAMES.find(name);
            if (slot < 0) {
                return super.getProperty(name);
            }
            final Value value = this.slots.value(slot);
            return value == null ? null : ObjectProperty.property(value, false);
        }

        @Override
        public boolean set(final String name, final Value value) {
            final int slot = NAMES.index(name);
            return slot < 0 ? super.set(name, value) : set(slot, value);
        }

        @Override
        public int memberSlot(final String name) {
            return NAMES.index(name);
        }

        @Override
        public boolean has(final int slot) {
            return this.slots.has(slot);
        }

        @Override
        public float number(final int slot) {
            return this.slots.number(slot);
        }

        @Override
        public boolean test(final int slot) {
            return this.slots.test(slot);
        }

        @Override
        public Value value(final int slot) {
            return this.slots.value(slot);
        }

        @Override
        public boolean set(final int slot, final Value value) {
            if (blocked()) {
                return false;
            }
            this.slots.set(slot, value);
            return true;
        }

        @Override
        public boolean set(final int slot, final float value) {
            if (blocked()) {
                return false;
            }
            this.slots.set(slot, value);
            return true;
        }

    }

    static final class Layer implements Scope {

        static final int BASE = 0;
        static final int FUNCTION = 1;
        static final int TEMP = 2;
        static final int MATH = 3;
        static final int THIS = 4;

        private static final int ROOT_CACHE = 16;

        private final Scope base;
        private final Map<String, ObjectProperty> functions;
        private final RevisionedScope revisioned;
        private Value[] roots;
        private int[] rootSlots;
        private long rootsRevision = -1L;
        private ObjectProperty temp;
        private final ObjectProperty math;
        private ObjectProperty current;
        private boolean hasCurrent;
        private float currentNumber;

        private Layer(final Scope base, final Map<String, ObjectProperty> functions) {
            this.base = base;
            this.functions = functions;
            this.revisioned = base instanceof final RevisionedScope revisionedBase ? revisionedBase : null;
            this.math = base.get("math") instanceof final ObjectValue standard
                ? ObjectProperty.property(MoLangMath.extend(standard), false)
                : null;
        }

        private ObjectProperty temp() {
            if (this.temp == null) {
                this.temp = ObjectProperty.property(new Temporaries(), false);
            }
            return this.temp;
        }

        private void current(final float value) {
            this.hasCurrent = true;
            this.currentNumber = value;
            this.current = null;
        }

        private ObjectProperty current() {
            if (this.current == null && this.hasCurrent) {
                this.current = ObjectProperty.property(NumberValue.of(this.currentNumber), false);
            }
            return this.current;
        }

        @Override
        public ObjectProperty getProperty(final String name) {
            final ObjectProperty local = local(name);
            return local != null ? local : this.base.getProperty(name);
        }

        Value lookup(final int kind, final String name) {
            final ObjectProperty local = switch (kind) {
                case FUNCTION -> this.functions.get(name);
                case TEMP -> temp();
                case MATH -> this.math;
                case THIS -> current();
                default -> null;
            };
            final ObjectProperty property = local != null ? local : this.base.getProperty(name);
            return property == null ? Value.nil() : property.value();
        }

        Value lookupBase(final int slot, final String name) {
            if (slot < 0 || this.revisioned == null) {
                final ObjectProperty property = this.base.getProperty(name);
                return property == null ? Value.nil() : property.value();
            }

            // Small direct-mapped cache of root values, invalidated whenever the base scope's revision changes
            final long revision = this.revisioned.revision();
            int[] slots = this.rootSlots;

            if (slots == null) {
                slots = this.rootSlots = new int[ROOT_CACHE];
                this.roots = new Value[ROOT_CACHE];
            }

            if (revision != this.rootsRevision) {
                Arrays.fill(slots, 0);
                this.rootsRevision = revision;
            }

            final int index = slot & (ROOT_CACHE - 1);
            if (slots[index] == slot + 1) {
                return this.roots[index];
            }

            final ObjectProperty property = this.base.getProperty(name);
            if (property == null) {
                return Value.nil();
            }

            final Value value = property.value();
            this.roots[index] = value;
            slots[index] = slot + 1;
            return value;
        }

        static int rootSlot(final String name) {
            final Integer known = ROOT_SLOTS.get(name);
            if (known != null) {
                return known;
            }

            synchronized (ROOT_SLOTS) {
                final Integer existing = ROOT_SLOTS.get(name);
                if (existing != null) {
                    return existing;
                }
                if (ROOT_SLOTS.size() >= MAX_ROOT_SLOTS) {
                    return -1;
                }
                final int slot = ROOT_SLOTS.size();
                ROOT_SLOTS.put(name, slot);
                return slot;
            }
        }

        static int kind(final String name) {
            if (!name.isEmpty() && name.charAt(0) == '\0') {
                return FUNCTION;
            }
            if (name.equalsIgnoreCase("t") || name.equalsIgnoreCase("temp")) {
                return TEMP;
            }
            if (name.equalsIgnoreCase("math")) {
                return MATH;
            }
            if (name.equalsIgnoreCase("this")) {
                return THIS;
            }
            return BASE;
        }

        private ObjectProperty local(final String name) {
            if (!name.isEmpty() && name.charAt(0) == '\0') {
                return this.functions.get(name);
            }
            if (name.equalsIgnoreCase("t") || name.equalsIgnoreCase("temp")) {
                return temp();
            }
            if (name.equalsIgnoreCase("math")) {
                return this.math;
            }
            if (name.equalsIgnoreCase("this")) {
                return current();
            }
            return null;
        }

        @Override
        public boolean set(final String name, final Value value) {
            return false;
        }

        @Override
        public Map<String, ObjectProperty> entries() {
            final Map<String, ObjectProperty> entries = new HashMap<>(this.base.entries());
            entries.putAll(this.functions);
            entries.put("temp", temp());
            entries.put("t", temp());
            if (this.math != null) {
                entries.put("math", this.math);
            }
            if (current() != null) {
                entries.put("this", current());
            }
            return entries;
        }

        @Override
        public Scope copy() {
            final Scope copy = Scope.create();
            entries().forEach((name, property) -> copy.set(name, property.value()));
            copy.readOnly(true);
            return copy;
        }

        @Override
        public void readOnly(final boolean readOnly) {
        }

        public boolean readOnly() {
            return true;
        }

    }

    private MoLangEngine() {}

}
