/*
 * Compiles a list of parsed molang statements into one hidden JVM class that implements
 * MoLangControlFlow.Node, then installs an instance of it into the lowered program. The work runs
 * on a background thread. generate builds the class bytes and first looks for a cached class with
 * identical bytes. If none is cached, it marks statements whose methods grew too large as
 * interpreted and rebuilds, or it defines the new class. During emission each node gets a Context
 * naming the stack result wanted, and a weight budget decides whether a subtree stays inline or
 * moves into a queued outlined method. Runtime objects and float literals are passed through the
 * constructor into fields, so the bytes stay free of them.
 */
package net.draberia.viabedrock.api.util;

import java.lang.classfile.ClassBuilder;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassModel;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.Label;
import java.lang.classfile.MethodModel;
import java.lang.classfile.TypeKind;
import java.lang.classfile.attribute.CodeAttribute;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.StringValue;

import static java.lang.classfile.ClassFile.ACC_FINAL;
import static java.lang.classfile.ClassFile.ACC_PRIVATE;
import static java.lang.classfile.ClassFile.ACC_PUBLIC;
import static java.lang.classfile.ClassFile.ACC_SUPER;
import static java.lang.classfile.ClassFile.ACC_SYNTHETIC;
import static java.lang.constant.ConstantDescs.CD_Object;
import static java.lang.constant.ConstantDescs.CD_String;
import static java.lang.constant.ConstantDescs.CD_boolean;
import static java.lang.constant.ConstantDescs.CD_float;
import static java.lang.constant.ConstantDescs.CD_int;
import static java.lang.constant.ConstantDescs.CD_void;
import static java.lang.constant.ConstantDescs.INIT_NAME;
import static java.lang.constant.ConstantDescs.MTD_void;

/**
 * Generates one JVM class for a molang program's top-level statements.
 * Statements keep their context; hot paths stay inline and expensive fragments become outlined methods.
 * <p>
 * Translation is asynchronous, and a fresh shape pays one class define.
 * Shapes cross updates only because emitted code excludes program memory references.
 */
final class MoLangBytecode {
    /**
     * Package-visible setting read from the system property viabedrock.molang.compileThreshold, 64
     * when the property is absent.
     */
    static final int THRESHOLD = Integer.getInteger("viabedrock.molang.compileThreshold", 64);
    /**
     * When the interpretOnly property is true, submit queues nothing and no class is ever
     * generated.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("viabedrock.molang.interpretOnly");
    /**
     * Byte length of a Code attribute above which a statement's method counts as oversized;
     * generate then emits that statement as a fallback node on the next attempt.
     */
    private static final int MAX_CODE_LENGTH = 7900;
    /**
     * Weight budget that every generated method starts with. A subtree heavier than this, met
     * while at least 8 budget remains, is emitted in place at half a call's cost so that its
     * children are split up individually.
     */
    private static final int METHOD_WEIGHT = 1024;
    /**
     * Weight charged for member access, calls and array indexing, and charged again when a subtree
     * is moved into an outlined method.
     */
    private static final int CALL_WEIGHT = 4;
    /**
     * One worker thread, so compilations run one after another and the instance fields of a
     * generator are never shared between threads. The thread is a daemon so it cannot keep the JVM
     * alive.
     */
    private static final ExecutorService COMPILER = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "ViaBedrock Molang compiler");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Flipped by the first failure so that only one warning is ever logged, however many
     * compilations fail.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();
    private static final int MAX_SHAPES = 4096;
    /**
     * Access-ordered LinkedHashMap acting as an LRU cache of constructors keyed by class bytes;
     * removeEldestEntry drops the least recently used entry once more than 4096 are held. Even get
     * reorders entries here, so every access synchronizes on the map.
     */
    private static final Map<Shape, MethodHandle> SHAPES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Shape, MethodHandle> eldest) {
            return size() > MAX_SHAPES;
        }
    };
    /**
     * Descriptors of the helper types named by generated code; the nested ones resolve to
     * MoLangControlFlow's and MoLangMath's member classes.
     */
    private static final ClassDesc FLOW = ClassDesc.of(MoLangControlFlow.class.getName());
    private static final ClassDesc NODE = FLOW.nested("Node");
    private static final ClassDesc FRAME = FLOW.nested("Frame");
    private static final ClassDesc MEMBER = FLOW.nested("MemberSlot");
    private static final ClassDesc CALL_SITE = FLOW.nested("CallSite");
    private static final ClassDesc SIGNAL = FLOW.nested("FlowSignal");
    private static final ClassDesc MATH = ClassDesc.of(MoLangMath.class.getName());
    private static final ClassDesc BODY = MATH.nested("Body");
    private static final ClassDesc VALUE = ClassDesc.of("org.redlance.mocha.runtime.value.Value");
    private static final ClassDesc NUMBER_VALUE = ClassDesc.of(NumberValue.class.getName());
    private static final ClassDesc EXPRESSION = ClassDesc.of(Expression.class.getName());
    /**
     * Every generated class is written under this single name, which is why byte-identical
     * programs produce equal Shape keys. Defining them as hidden classes keeps the repeated name
     * from clashing.
     */
    private static final ClassDesc GENERATED = ClassDesc.of(MoLangControlFlow.class.getPackageName() + ".MoLangCompiledExpression");
    /**
     * Stack-map generation must know the supertypes of the classes it meets; the default resolver
     * covers platform classes and falls back to loading through LOOKUP for this project's types.
     */
    private static final ClassFile CLASS_FILE = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.defaultResolver()
            .orElse(ClassHierarchyResolver.ofClassLoading(MoLangControlFlow.LOOKUP))));
    /**
     * Local slot 1 holds the Frame parameter in every generated method, because slot 0 is this and
     * each descriptor takes exactly one Frame.
     */
    private static final int FRAME_LOCAL = 1;
    private static final String LITERALS = "f";
    private static final ClassDesc FLOATS = CD_float.arrayType();
    /**
     * Constructor descriptor: the Object[] fills fields k0, k1, … in order and the float[] becomes
     * field f.
     */
    private static final MethodTypeDesc CONSTRUCTOR = MethodTypeDesc.of(CD_void, CD_Object.arrayType(), FLOATS);

    private final List<Expression> statements;
    /**
     * Statement indexes to emit as a single fallback node call. generate shares this set across
     * retries so that it only grows.
     */
    private final Set<Integer> interpreted;
    /**
     * Parallel with constantTypes: entry i becomes field "k" + i, of type constantTypes[i], set
     * from element i of the constructor's Object[].
     */
    private final List<Object> constants = new ArrayList<>();
    private final List<ClassDesc> constantTypes = new ArrayList<>();
    /**
     * Float value to the constant index of its boxed NumberValue, so each distinct number used in
     * VALUE context is stored once.
     */
    private final Map<Float, Integer> numbers = new HashMap<>();
    /**
     * Float value to its index in literalValues, which becomes the f array; keys are boxed Floats,
     * so 0.0f and -0.0f get separate slots.
     */
    private final Map<Float, Integer> literals = new HashMap<>();
    private final List<Float> literalValues = new ArrayList<>();
    /**
     * Deduplication of constants by a key list whose first element is a type descriptor, so a
     * member slot and a call site built from the same names never share an entry.
     */
    private final Map<List<Object>, Integer> shared = new HashMap<>();
    /**
     * Outlined methods wait here until build finishes the entry points; building one body may
     * enqueue more, and all of them are drained before the fields are written.
     */
    private final Queue<Outlined> outlined = new ArrayDeque<>();
    /**
     * Generated method name to the statement it belongs to; only these methods are size-checked by
     * oversized, so the constructor and the eval/number entries are never blamed.
     */
    private final Map<String, Integer> owners = new HashMap<>();
    /**
     * Both caches are keyed by node identity, so structurally equal subtrees at different places
     * are computed separately, but repeated queries on one node are answered from the cache.
     */
    private final Map<Expression, Integer> weights = new IdentityHashMap<>();
    private final Map<Expression, Boolean> pure = new IdentityHashMap<>();
    /**
     * Weight still allowed inline in the method being emitted. It can go negative after an
     * outline, at which point every later subtree is outlined.
     */
    private int budget;
    /**
     * Nesting depth inside a subtree whose whole weight was already charged; while positive, emit
     * skips the budget checks for its children.
     */
    private int fitting;
    /**
     * True while a pure region is being emitted: loads inside it skip the frame helper, reads use
     * the peek helpers, and identifier lookups use the cached root locals.
     */
    private boolean quiet;
    /**
     * Identifier name to the local slot caching its root lookup for the current region; empty
     * outside regions.
     */
    private Map<String, Integer> roots = Map.of();
    /**
     * Index of the statement whose code is being emitted, stamped on each outlined method so that
     * its size counts against that statement.
     */
    private int statement;
    /**
     * Counter naming outlined methods o0, o1, …; it is never reset within one generator, so the
     * names stay unique across the class.
     */
    private int methods;

    private MoLangBytecode(final List<Expression> statements, final Set<Integer> interpreted) {
        this.statements = statements;
        this.interpreted = interpreted;
    }

    /**
     * Queues the compilation on the compiler thread and returns at once; nothing is queued when
     * generation is disabled.
     */
    static void submit(final MoLangControlFlow.Lowered lowered) {
        if (ENABLED) COMPILER.execute(() -> compile(lowered));
    }

    /**
     * Returns true only when a node was built and installed. VirtualMachineErrors are rethrown,
     * while any other failure, bytecode verification included, is logged once and leaves lowered
     * uninstalled.
     */
    static boolean compile(final MoLangControlFlow.Lowered lowered) {
        try {
            final MoLangControlFlow.Node node = generate(lowered.expressions());
            if (node == null) {
                return false;
            }
            lowered.install(node);
            return true;
        } catch (final VirtualMachineError error) {
            throw error;
        } catch (final Throwable failure) {
            if (REPORTED.compareAndSet(false, true)) {
                System.getLogger(MoLangBytecode.class.getName()).log(
                        System.Logger.Level.WARNING,
                        "Could not generate a Molang class; affected expressions keep their closures",
                        failure
                );
            }
            return false;
        }
    }

    /**
     * Each attempt uses a fresh generator, so constants, literals and counters start empty. A
     * cached shape is checked before sizes, and only classes that passed the size check are ever
     * cached. Example: three statements where statement 1 overflows give interpreted {1}, and the
     * rebuild emits statement 1 as a fallback call. If every statement ends up interpreted, the
     * loop stops and null is returned.
     */
    private static MoLangControlFlow.Node generate(final List<Expression> statements) throws Throwable {
        if (statements.isEmpty()) return null;
        final Set<Integer> interpreted = new HashSet<>();
        do {
            final MoLangBytecode generator = new MoLangBytecode(statements, interpreted);
            final byte[] bytes = generator.build();
            final MethodHandle shared = shape(bytes);
            if (shared != null) return generator.instantiate(shared);
            final Set<Integer> oversized = generator.oversized(bytes);
            if (oversized.isEmpty()) return generator.define(bytes);
            interpreted.addAll(oversized);
        } while (interpreted.size() < statements.size());
        return null;
    }

    /**
     * The class body is emitted in a fixed order. The return scan first decides which statement is
     * last; then come the statement methods, the two public entry points, the outlined queue, and
     * finally the constant fields and the constructor, because only emitting the methods fills the
     * constant lists.
     */
    private byte[] build() {
        return CLASS_FILE.build(GENERATED, type -> {
            type.withFlags(ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC);
            type.withSuperclass(CD_Object);
            type.withInterfaceSymbols(NODE);
            // The scan stops at the first earlier statement that is a return call and treats it as
            // the last, so later statements produce no code; for [a, return x, b], last is 1.
            int last = statements.size() - 1;
            for (int index = 0; index < last; index++) {
                if (returned(statements.get(index)) != null) {
                    last = index;
                    break;
                }
            }
            // Every statement before the last runs only for its effects; the last one gets a VALUE
            // method and a NUMBER method so each entry point avoids a conversion.
            final String[] effects = new String[last];
            for (int index = 0; index < last; index++) {
                effects[index] = statementMethod(type, index, Context.EFFECT);
            }
            final String value = statementMethod(type, last, Context.VALUE);
            final String number = statementMethod(type, last, Context.NUMBER);
            entry(type, "eval", Context.VALUE, effects, value);
            entry(type, "number", Context.NUMBER, effects, number);
            // Restores the owning statement before emitting, so outlines nested inside this body
            // are attributed to the same statement in the size check.
            while (!outlined.isEmpty()) {
                final Outlined method = outlined.poll();
                statement = method.statement;
                owners.put(method.name, method.statement);
                type.withMethodBody(method.name, method.context.descriptor(), ACC_PRIVATE, code -> {
                    // A quiet outlined body cannot see its caller's root locals, so it allocates
                    // and clears its own before emitting.
                    startMethod(method.quiet);
                    if (method.quiet) cacheRoots(code, method.expression);
                    method.body.emit(code);
                    method.context.returnFrom(code);
                });
            }
            for (int index = 0; index < constants.size(); index++) {
                // Every field is private final and typed exactly, so the loads in the method
                // bodies need no cast.
                type.withField("k" + index, constantTypes.get(index), ACC_PRIVATE | ACC_FINAL);
            }
            type.withField(LITERALS, FLOATS, ACC_PRIVATE | ACC_FINAL);
            type.withMethodBody(INIT_NAME, CONSTRUCTOR, ACC_PUBLIC, code -> {
                code.aload(0);
                code.invokespecial(CD_Object, INIT_NAME, MTD_void);
                code.aload(0);
                // Slot 2 is the float[] argument and slot 1 the Object[]; each element is cast to
                // the type recorded for its index before being stored.
                code.aload(2);
                code.putfield(GENERATED, LITERALS, FLOATS);
                for (int index = 0; index < constants.size(); index++) {
                    code.aload(0);
                    code.aload(1);
                    code.loadConstant(index);
                    code.aaload();
                    code.checkcast(constantTypes.get(index));
                    code.putfield(GENERATED, "k" + index, constantTypes.get(index));
                }
                code.return_();
            });
        });
    }

    /**
     * Method names combine the index with the first letter of the context, e.g. s2V, s2N or s0E.
     * In VALUE or NUMBER context a return wrapper is unwrapped and its argument emitted directly;
     * in EFFECT context the wrapper stays and throws its signal.
     */
    private String statementMethod(final ClassBuilder type, final int index, final Context context) {
        final String name = "s" + index + context.name().charAt(0);
        statement = index;
        owners.put(name, index);
        final Expression expression = statements.get(index);
        final Expression returned = context != Context.EFFECT ? returned(expression) : null;
        type.withMethodBody(name, context.descriptor(), ACC_PRIVATE, code -> {
            startMethod(false);
            if (interpreted.contains(index)) {
                fallback(code, expression, context);
            } else {
                emitHere(code, returned != null ? returned : expression, context);
            }
            context.returnFrom(code);
        });
        return name;
    }

    /**
     * Yields the single argument of a call to the identifier "\0viabedrock_return", or null for
     * any other statement or argument count.
     */
    private static Expression returned(final Expression statement) {
        return statement instanceof CallExpression call && call.function() instanceof IdentifierExpression identifier
                && identifier.name().equals("\0viabedrock_return") && call.arguments().size() == 1
                ? call.arguments().getFirst() : null;
    }

    /**
     * Builds a public Node method taking a Frame: it runs the effect methods in order, then calls
     * the last statement's method in the wanted context and returns its result.
     */
    private void entry(final ClassBuilder type, final String name, final Context context, final String[] effects, final String last) {
        type.withMethodBody(name, MethodTypeDesc.of(context.type, FRAME), ACC_PUBLIC, code -> {
            for (final String effect : effects) invokeOwn(code, effect, Context.EFFECT);
            invokeOwn(code, last, context);
            context.returnFrom(code);
        });
    }

    /**
     * Pushes this and the frame, then calls one of the class's own private methods with the
     * one-Frame descriptor of the given context.
     */
    private void invokeOwn(final CodeBuilder code, final String method, final Context context) {
        code.aload(0);
        code.aload(FRAME_LOCAL);
        code.invokevirtual(GENERATED, method, context.descriptor());
    }

    /**
     * Parses the built bytes and returns the statements owning any method whose code exceeds
     * MAX_CODE_LENGTH; an empty set means the class can be defined as it is.
     */
    private Set<Integer> oversized(final byte[] bytes) {
        final Set<Integer> oversized = new HashSet<>();
        final ClassModel model = ClassFile.of().parse(bytes);
        for (final MethodModel method : model.methods()) {
            final Integer owner = owners.get(method.methodName().stringValue());
            if (owner != null && method.code().orElse(null) instanceof CodeAttribute code && code.codeLength() > MAX_CODE_LENGTH) {
                oversized.add(owner);
            }
        }
        return oversized;
    }

    /**
     * Defines the bytes as an initialized hidden nestmate of LOOKUP's class and caches its
     * (Object[], float[]) constructor under the byte shape before building this generator's
     * instance.
     */
    private MoLangControlFlow.Node define(final byte[] bytes) throws Throwable {
        final MethodHandles.Lookup lookup = MoLangControlFlow.LOOKUP.defineHiddenClass(bytes, true, MethodHandles.Lookup.ClassOption.NESTMATE);
        final MethodHandle constructor = lookup.findConstructor(lookup.lookupClass(), MethodType.methodType(void.class, Object[].class, float[].class));
        synchronized (SHAPES) {
            SHAPES.put(new Shape(bytes), constructor);
        }
        return instantiate(constructor);
    }

    /**
     * Because constants live in fields rather than in the bytecode, two programs that differ only
     * in those values produce equal bytes and reuse one defined class.
     */
    private static MethodHandle shape(final byte[] bytes) {
        synchronized (SHAPES) {
            return SHAPES.get(new Shape(bytes));
        }
    }

    /**
     * The literal array is filled in index order, and the constants array keeps the order in which
     * fields k0… were assigned, matching the constructor's loop.
     */
    private MoLangControlFlow.Node instantiate(final MethodHandle constructor) throws Throwable {
        final float[] literals = new float[literalValues.size()];
        for (int index = 0; index < literals.length; index++) literals[index] = literalValues.get(index);
        return (MoLangControlFlow.Node) constructor.invoke(constants.toArray(), literals);
    }

    /**
     * Reuses one slot of f per distinct float and emits this.f[index]; e.g. the second use of 2.5
     * loads the same index as the first.
     */
    private void literal(final CodeBuilder code, final float number) {
        Integer index = literals.get(number);
        if (index == null) {
            index = literalValues.size();
            literals.put(number, index);
            literalValues.add(number);
        }
        code.aload(0);
        code.getfield(GENERATED, LITERALS, FLOATS);
        code.loadConstant(index);
        code.faload();
    }

    /**
     * Always appends a new slot; callers that want reuse go through shared or numberValue. The
     * runtime object is only added to the list here and reaches the field through the constructor.
     */
    private void constant(final CodeBuilder code, final Object value, final ClassDesc type) {
        final int index = constants.size();
        constants.add(value);
        constantTypes.add(type);
        code.aload(0);
        code.getfield(GENERATED, "k" + index, type);
    }

    /**
     * The supplier runs only on the first use of a key, so a runtime object such as a member slot
     * is built once per key and later uses read the same field.
     */
    private void shared(
            final CodeBuilder code,
            final List<Object> key,
            final Supplier<Object> value,
            final ClassDesc type
    ) {
        final Integer known = shared.get(key);
        if (known != null) {
            code.aload(0);
            code.getfield(GENERATED, "k" + known, type);
            return;
        }
        shared.put(key, constants.size());
        constant(code, value.get(), type);
    }

    /**
     * When the object is a plain identifier, the slot is shared per owner name and property, so
     * two reads of q.x use one field; any other object expression gets a fresh slot at each site.
     */
    private void memberSlot(final CodeBuilder code, final Expression object, final String name) {
        if (object instanceof IdentifierExpression owner) {
            shared(code, List.of(MEMBER, owner.name(), name), () -> member(name), MEMBER);
        } else {
            constant(code, member(name), MEMBER);
        }
    }

    /**
     * Boxed NumberValues are created at generation time and deduplicated per float value, so
     * VALUE-context numbers need no allocation when the code runs.
     */
    private void numberValue(final CodeBuilder code, final float number) {
        final Integer known = numbers.get(number);
        if (known != null) {
            code.aload(0);
            code.getfield(GENERATED, "k" + known, VALUE);
            return;
        }
        numbers.put(number, constants.size());
        constant(code, NumberValue.of(number), VALUE);
    }

    /**
     * Static call into MoLangControlFlow, with a descriptor built from the given result and
     * parameter types.
     */
    private static void helper(final CodeBuilder code, final String name, final ClassDesc result, final ClassDesc... parameters) {
        code.invokestatic(FLOW, name, MethodTypeDesc.of(result, parameters));
    }

    /**
     * Example with the budget at 1024: a subtree of weight 30 is charged in full, leaving 994, and
     * its children skip the checks. A subtree of weight 2000 with at least 8 left costs 2 and its
     * children are checked one by one. A subtree heavier than what remains, but not that large, is
     * outlined for 4.
     */
    private void emit(final CodeBuilder code, final Expression expression, final Context context) {
        if (fitting > 0) {
            emitHere(code, expression, context);
            return;
        }
        final int weight = weight(expression);
        if (weight <= budget) {
            budget -= weight;
            fitting++;
            try {
                emitHere(code, expression, context);
            } finally {
                fitting--;
            }
        } else if (weight > METHOD_WEIGHT && budget >= 8) {
            budget -= CALL_WEIGHT / 2;
            emitHere(code, expression, context);
        } else {
            budget -= CALL_WEIGHT;
            outline(code, context, body -> emitHere(body, expression, context), expression);
        }
    }

    /**
     * Must run at the start of every generated method, since budget, quiet and the cached root
     * locals all belong to a single method body.
     */
    private void startMethod(final boolean quiet) {
        budget = METHOD_WEIGHT;
        fitting = 0;
        this.quiet = quiet;
        roots = Map.of();
    }

    /**
     * produce may return a cheaper or different context than the one requested; convert then
     * adapts the stack value to the caller's wish.
     */
    private void emitHere(final CodeBuilder code, final Expression expression, final Context context) {
        final Context produced = produce(code, expression, context);
        convert(code, produced, context);
    }

    /**
     * Memoized per node. Only literals, identifiers, accesses, negations, the listed binary
     * operators, ternaries, math functions and load, read or equal calls over such parts count;
     * anything else, a null function included, is false.
     */
    private boolean pure(final Expression expression) {
        final Boolean known = pure.get(expression);
        if (known != null) return known;
        final boolean result = switch (expression) {
            case FloatExpression ignored -> true;
            case StringExpression ignored -> true;
            case IdentifierExpression ignored -> true;
            case AccessExpression access -> pure(access.object());
            case ArrayAccessExpression access -> pure(access.array()) && pure(access.index());
            case UnaryExpression unary -> (unary.op() == UnaryExpression.Op.LOGICAL_NEGATION
                    || unary.op() == UnaryExpression.Op.ARITHMETICAL_NEGATION) && pure(unary.expression());
            case BinaryExpression binary -> switch (binary.op()) {
                case AND, OR, LT, LTE, GT, GTE, ADD, SUB, MUL, DIV, EQ, NEQ ->
                        pure(binary.left()) && pure(binary.right());
                default -> false;
            };
            case TernaryConditionalExpression ternary -> pure(ternary.condition()) && pure(ternary.trueExpression()) && pure(ternary.falseExpression());
            case CallExpression call -> switch (call.function()) {
                case IdentifierExpression identifier -> switch (identifier.name()) {
                    case "\0viabedrock_load" -> call.arguments().size() == 1 && pure(call.arguments().getFirst());
                    case "\0viabedrock_read" -> call.arguments().size() == 2
                            && call.arguments().get(1) instanceof StringExpression && pure(call.arguments().getFirst());
                    case "\0viabedrock_equal" -> call.arguments().size() == 2
                            && pure(call.arguments().get(0)) && pure(call.arguments().get(1));
                    default -> false;
                };
                case AccessExpression access -> mathFunction(access) != null && call.arguments().stream().allMatch(this::pure);
                case null, default -> false;
            };
            default -> false;
        };
        pure.put(expression, result);
        return result;
    }

    /**
     * The locals are cleared to null where the region starts, so the verifier sees them assigned
     * on every path, and the first lookup at runtime fills them.
     */
    private void cacheRoots(final CodeBuilder code, final Expression region) {
        final Map<String, Integer> roots = new HashMap<>();
        collectRoots(code, region, roots);
        this.roots = roots;
    }

    /**
     * Visits the same node kinds as pure. An identifier used as a call's function is a control
     * name rather than a root, so it gets no local. A name already present fails the guard and
     * falls to the empty default.
     */
    private void collectRoots(final CodeBuilder code, final Expression expression, final Map<String, Integer> roots) {
        switch (expression) {
            case IdentifierExpression identifier when !roots.containsKey(identifier.name()) -> {
                final int local = code.allocateLocal(TypeKind.REFERENCE);
                code.aconst_null();
                code.astore(local);
                roots.put(identifier.name(), local);
            }
            case AccessExpression access -> collectRoots(code, access.object(), roots);
            case ArrayAccessExpression access -> {
                collectRoots(code, access.array(), roots);
                collectRoots(code, access.index(), roots);
            }
            case UnaryExpression unary -> collectRoots(code, unary.expression(), roots);
            case BinaryExpression binary -> {
                collectRoots(code, binary.left(), roots);
                collectRoots(code, binary.right(), roots);
            }
            case TernaryConditionalExpression ternary -> {
                collectRoots(code, ternary.condition(), roots);
                collectRoots(code, ternary.trueExpression(), roots);
                collectRoots(code, ternary.falseExpression(), roots);
            }
            case CallExpression call -> {
                if (!(call.function() instanceof IdentifierExpression)) {
                    collectRoots(code, call.function(), roots);
                }
                for (final Expression argument : call.arguments()) collectRoots(code, argument, roots);
            }
            default -> {
            }
        }
    }

    /**
     * Memoized per node. Example: a + 1, with a an identifier, weighs 2 for the operator, 4 for
     * the identifier (default) and 1 for the literal, 7 in total; a.b weighs 4 + 4 = 8.
     */
    private int weight(final Expression expression) {
        final Integer known = weights.get(expression);
        if (known != null) return known;
        final int weight = switch (expression) {
            case FloatExpression ignored -> 1;
            case StringExpression ignored -> 1;
            case AccessExpression access -> CALL_WEIGHT + weight(access.object());
            case ArrayAccessExpression access -> CALL_WEIGHT + weight(access.array()) + weight(access.index());
            case UnaryExpression unary -> 1 + weight(unary.expression());
            case BinaryExpression binary -> 2 + weight(binary.left()) + weight(binary.right());
            case TernaryConditionalExpression ternary -> 2 + weight(ternary.condition())
                    + weight(ternary.trueExpression()) + weight(ternary.falseExpression());
            case CallExpression call -> {
                int sum = CALL_WEIGHT + weight(call.function());
                for (final Expression argument : call.arguments()) sum += weight(argument);
                yield sum;
            }
            case ExecutionScopeExpression block -> {
                int sum = 1;
                for (final Expression statement : block.expressions()) sum += weight(statement);
                yield sum;
            }
            default -> CALL_WEIGHT;
        };
        weights.put(expression, weight);
        return weight;
    }

    /**
     * VALUE converts through getAsNumber or getAsBoolean, and NUMBER is boxed through
     * NumberValue.of. TEST to NUMBER is i2f, so true becomes 1.0. Converting to EFFECT pops the
     * value. Asking EFFECT for a value throws, since nothing is on the stack.
     */
    private static void convert(final CodeBuilder code, final Context produced, final Context wanted) {
        if (produced == wanted) return;
        if (wanted == Context.EFFECT) {
            if (produced != Context.EFFECT) code.pop();
            return;
        }
        switch (produced) {
            case VALUE -> {
                if (wanted == Context.NUMBER) {
                    code.invokeinterface(VALUE, "getAsNumber", MethodTypeDesc.of(CD_float));
                } else {
                    code.invokeinterface(VALUE, "getAsBoolean", MethodTypeDesc.of(CD_boolean));
                }
            }
            case NUMBER -> {
                if (wanted == Context.VALUE) {
                    code.invokestatic(NUMBER_VALUE, "of", MethodTypeDesc.of(NUMBER_VALUE, CD_float));
                } else {
                    // fcmpl yields 0 only when the float equals zero, so 0.0 and -0.0 give false,
                    // while any other number, NaN included (fcmpl gives -1), gives true.
                    code.fconst_0();
                    code.fcmpl();
                    bool(code, Branch.IF_EQ);
                }
            }
            case TEST -> {
                code.i2f();
                if (wanted == Context.VALUE) {
                    code.invokestatic(NUMBER_VALUE, "of", MethodTypeDesc.of(NUMBER_VALUE, CD_float));
                }
            }
            default -> throw new IllegalStateException("A statement has no value to convert");
        }
    }

    /**
     * Consumes an int on the stack and leaves 1 or 0: it jumps to the label pushing 0 when
     * whenFalse matches that int, and pushes 1 otherwise.
     */
    private static void bool(final CodeBuilder code, final Branch whenFalse) {
        final Label no = code.newLabel();
        final Label end = code.newLabel();
        whenFalse.jump(code, no);
        code.iconst_1();
        code.goto_(end);
        code.labelBinding(no);
        code.iconst_0();
        code.labelBinding(end);
    }

    /**
     * Emits the node and returns the context it actually left on the stack, which may differ from
     * the one requested; operators and calls the emitter does not handle go through fallback.
     */
    private Context produce(final CodeBuilder code, final Expression expression, final Context context) {
        switch (expression) {
            case FloatExpression number -> {
                // In VALUE context a number becomes a shared NumberValue constant; in every other
                // context it is a raw float loaded from f.
                if (context == Context.VALUE) {
                    numberValue(code, number.value());
                    return Context.VALUE;
                }
                literal(code, number.value());
                return Context.NUMBER;
            }
            case StringExpression string -> {
                shared(code, List.of(VALUE, string.value()), () -> StringValue.of(string.value()), VALUE);
                return Context.VALUE;
            }
            case IdentifierExpression identifier -> {
                final String name = identifier.name();
                final Integer cached = roots.get(name);
                final Label resolved = code.newLabel();
                // With a cached local: a non-null value skips the lookup; a null one is popped
                // before the lookup runs, and the result is stored back for later uses in the
                // region.
                if (cached != null) {
                    code.aload(cached);
                    code.dup();
                    code.ifnonnull(resolved);
                    code.pop();
                }
                // Passes the kind computed at generation time and, only for kind 0, the root slot;
                // any other kind passes -1 with the name.
                final int kind = MoLangEngine.Layer.kind(name);
                code.aload(FRAME_LOCAL);
                code.loadConstant(kind);
                code.loadConstant(kind == 0 ? MoLangEngine.Layer.rootSlot(name) : -1);
                code.loadConstant(name);
                helper(code, "root", VALUE, FRAME, CD_int, CD_int, CD_String);
                if (cached != null) {
                    code.dup();
                    code.astore(cached);
                    code.labelBinding(resolved);
                }
                return Context.VALUE;
            }
            case AccessExpression access -> {
                emit(code, access.object(), Context.VALUE);
                memberSlot(code, access.object(), access.property());
                // Only NUMBER context gets the unboxed accessNumber helper; every other context
                // receives a Value.
                if (context == Context.NUMBER) {
                    helper(code, "accessNumber", CD_float, VALUE, MEMBER);
                    return Context.NUMBER;
                }
                helper(code, "access", VALUE, VALUE, MEMBER);
                return Context.VALUE;
            }
            case ArrayAccessExpression array -> {
                emit(code, array.array(), Context.VALUE);
                emit(code, array.index(), Context.NUMBER);
                helper(code, "index", VALUE, VALUE, CD_float);
                return Context.VALUE;
            }
            case UnaryExpression unary when unary.op() == UnaryExpression.Op.LOGICAL_NEGATION -> {
                emit(code, unary.expression(), Context.TEST);
                code.iconst_1();
                // TEST values are 0 or 1, so xor with 1 flips them.
                code.ixor();
                return Context.TEST;
            }
            case UnaryExpression unary when unary.op() == UnaryExpression.Op.ARITHMETICAL_NEGATION -> {
                emit(code, unary.expression(), Context.NUMBER);
                code.fneg();
                return Context.NUMBER;
            }
            // Ternaries with a block as a branch fall through to later cases and are emitted
            // through fallback.
            case TernaryConditionalExpression ternary when !(ternary.trueExpression() instanceof ExecutionScopeExpression)
                    && !(ternary.falseExpression() instanceof ExecutionScopeExpression) -> {
                // Both branches must leave the same type at the end label. When VALUE is wanted
                // and both sides are numeric, they produce floats instead and the caller boxes the
                // result once after the join.
                final Context branch = context == Context.VALUE && numeric(ternary.trueExpression())
                        && numeric(ternary.falseExpression()) ? Context.NUMBER : context;
                final Label otherwise = code.newLabel();
                final Label end = code.newLabel();
                emit(code, ternary.condition(), Context.TEST);
                code.ifeq(otherwise);
                emit(code, ternary.trueExpression(), branch);
                code.goto_(end);
                code.labelBinding(otherwise);
                emit(code, ternary.falseExpression(), branch);
                code.labelBinding(end);
                return branch;
            }
            case BinaryExpression binary -> {
                final Context produced = binary(code, binary);
                return produced != null ? produced : fallback(code, expression, context);
            }
            case CallExpression call -> {
                final Context produced = call(code, call, context);
                return produced != null ? produced : fallback(code, expression, context);
            }
            default -> {
                return fallback(code, expression, context);
            }
        }
    }

    /**
     * Handles short-circuit logic, comparisons, arithmetic, division and the conditional operator;
     * every other operator, EQ and NEQ included, returns null so produce falls back.
     */
    private Context binary(final CodeBuilder code, final BinaryExpression binary) {
        switch (binary.op()) {
            case AND, OR -> {
                final boolean and = binary.op() == BinaryExpression.Op.AND;
                final Label decided = code.newLabel();
                final Label end = code.newLabel();
                emit(code, binary.left(), Context.TEST);
                // AND jumps to the label pushing 0 as soon as a side is false; OR jumps to the
                // label pushing 1 as soon as a side is true. The right side runs only when the
                // left did not decide.
                if (and) code.ifeq(decided);
                else code.ifne(decided);
                emit(code, binary.right(), Context.TEST);
                if (and) code.ifeq(decided);
                else code.ifne(decided);
                code.loadConstant(and ? 1 : 0);
                code.goto_(end);
                code.labelBinding(decided);
                code.loadConstant(and ? 0 : 1);
                code.labelBinding(end);
                return Context.TEST;
            }
            case LT, LTE, GT, GTE -> {
                emit(code, binary.left(), Context.NUMBER);
                emit(code, binary.right(), Context.NUMBER);
                switch (binary.op()) {
                    case LT -> {
                        // fcmpg for LT/LTE and fcmpl for GT/GTE make NaN produce 1 or -1 on the
                        // side that fails the test, so any comparison involving NaN yields false.
                        code.fcmpg();
                        bool(code, Branch.IF_GE);
                    }
                    case LTE -> {
                        code.fcmpg();
                        bool(code, Branch.IF_GT);
                    }
                    case GT -> {
                        code.fcmpl();
                        bool(code, Branch.IF_LE);
                    }
                    default -> {
                        code.fcmpl();
                        bool(code, Branch.IF_LT);
                    }
                }
                return Context.TEST;
            }
            case ADD, SUB, MUL -> {
                emit(code, binary.left(), Context.NUMBER);
                emit(code, binary.right(), Context.NUMBER);
                switch (binary.op()) {
                    case ADD -> code.fadd();
                    case SUB -> code.fsub();
                    default -> code.fmul();
                }
                return Context.NUMBER;
            }
            case DIV -> {
                // Both operands are evaluated, left first, into locals; a divisor equal to 0.0 or
                // -0.0 yields 0 instead of an infinity or NaN, so 5 / 0 gives 0, while a NaN
                // divisor still divides.
                final int dividend = code.allocateLocal(TypeKind.FLOAT);
                final int divisor = code.allocateLocal(TypeKind.FLOAT);
                emit(code, binary.left(), Context.NUMBER);
                code.fstore(dividend);
                emit(code, binary.right(), Context.NUMBER);
                code.fstore(divisor);
                final Label divide = code.newLabel();
                final Label end = code.newLabel();
                code.fload(divisor);
                code.fconst_0();
                code.fcmpl();
                code.ifne(divide);
                code.fconst_0();
                code.goto_(end);
                code.labelBinding(divide);
                code.fload(dividend);
                code.fload(divisor);
                code.fdiv();
                code.labelBinding(end);
                return Context.NUMBER;
            }
            case CONDITIONAL -> {
                final Label skip = code.newLabel();
                final Label end = code.newLabel();
                emit(code, binary.left(), Context.TEST);
                code.ifeq(skip);
                // The frame is pushed before the right side so the stack matches the helper's
                // (Frame, Value) order; a false left side yields NumberValue.zero without
                // evaluating the right.
                code.aload(FRAME_LOCAL);
                emit(code, binary.right(), Context.VALUE);
                helper(code, "conditional", VALUE, FRAME, VALUE);
                code.goto_(end);
                code.labelBinding(skip);
                code.invokestatic(NUMBER_VALUE, "zero", MethodTypeDesc.of(NUMBER_VALUE));
                code.labelBinding(end);
                return Context.VALUE;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Identifier-named calls go to control. Math functions get the fast path, and any other method
     * access resolves its callee through a cached call site. Everything ends in invoke with the
     * frame, the callee, and the arguments both as nodes and as expressions.
     */
    private Context call(final CodeBuilder code, final CallExpression call, final Context context) {
        final List<Expression> arguments = call.arguments();
        if (call.function() instanceof IdentifierExpression identifier) {
            return control(code, identifier.name(), arguments, context);
        }
        if (call.function() instanceof AccessExpression access) {
            final MoLangMath.Numeric function = mathFunction(access);
            if (function != null) return math(code, call, access, function);
            code.aload(FRAME_LOCAL);
            if (access.object() instanceof IdentifierExpression owner) {
                shared(
                        code,
                        List.of(CALL_SITE, owner.name(), access.property()),
                        () -> MoLangControlFlow.callSite(access.property()),
                        CALL_SITE
                );
            } else {
                constant(code, MoLangControlFlow.callSite(access.property()), CALL_SITE);
            }
            emit(code, access.object(), Context.VALUE);
            code.invokevirtual(CALL_SITE, "callee", MethodTypeDesc.of(VALUE, VALUE));
        } else {
            code.aload(FRAME_LOCAL);
            emit(code, call.function(), Context.VALUE);
        }
        arguments(code, arguments);
        helper(code, "invoke", VALUE, FRAME, VALUE, NODE.arrayType(), EXPRESSION.arrayType());
        return Context.VALUE;
    }

    /**
     * Compiles every argument into a node at generation time and stores two fresh array constants
     * per call site; these are not shared between sites.
     */
    private void arguments(final CodeBuilder code, final List<Expression> arguments) {
        final MoLangControlFlow.Node[] nodes = new MoLangControlFlow.Node[arguments.size()];
        for (int index = 0; index < nodes.length; index++) nodes[index] = MoLangControlFlow.compile(arguments.get(index));
        constant(code, nodes, NODE.arrayType());
        constant(code, arguments.toArray(Expression[]::new), EXPRESSION.arrayType());
    }

    /**
     * The object is tested at runtime: when extended reports true, the body is applied to three
     * floats, args beyond the function's arity being replaced by 0.0 and never evaluated.
     * Otherwise the whole call runs as a NUMBER fallback, which evaluates the object again. For
     * arity 1 with two args, the stack holds arg0, 0.0 and 0.0.
     */
    private Context math(
            final CodeBuilder code,
            final CallExpression call,
            final AccessExpression access,
            final MoLangMath.Numeric function
    ) {
        final Label generic = code.newLabel();
        final Label end = code.newLabel();
        emit(code, access.object(), Context.VALUE);
        code.invokestatic(MATH, "extended", MethodTypeDesc.of(CD_boolean, VALUE));
        code.ifeq(generic);
        shared(code, List.of(BODY, access.property().toLowerCase(Locale.ROOT)), function::body, BODY);
        for (int index = 0; index < 3; index++) {
            if (index < function.arity() && index < call.arguments().size()) {
                emit(code, call.arguments().get(index), Context.NUMBER);
            } else {
                code.fconst_0();
            }
        }
        code.invokeinterface(BODY, "apply", MethodTypeDesc.of(CD_float, CD_float, CD_float, CD_float));
        code.goto_(end);
        code.labelBinding(generic);
        fallback(code, call, Context.NUMBER);
        code.labelBinding(end);
        return Context.NUMBER;
    }

    /**
     * Each recognised name checks its argument count and shape and returns null on a mismatch, so
     * produce falls back to the interpreted node for that call.
     */
    private Context control(final CodeBuilder code, final String name, final List<Expression> arguments, final Context context) {
        final int count = arguments.size();
        switch (name) {
            case "\0viabedrock_load" -> {
                if (count != 1) return null;
                final Expression value = arguments.getFirst();
                final boolean number = numeric(value);
                // Inside a quiet region the value is emitted as it is, without the frame's load
                // helper.
                if (quiet) {
                    final Context wanted = number ? Context.NUMBER : context;
                    emit(code, value, wanted);
                    return wanted;
                }
                code.aload(FRAME_LOCAL);
                // A pure argument becomes a quiet region with its own root locals; the previous
                // roots and quiet state are restored afterwards so code that follows does not
                // reuse the region's locals.
                final boolean region = pure(value);
                final Map<String, Integer> roots = this.roots;
                if (region) {
                    quiet = true;
                    cacheRoots(code, value);
                }
                emit(code, value, number ? Context.NUMBER : Context.VALUE);
                if (region) {
                    quiet = false;
                    this.roots = roots;
                }
                if (number) {
                    helper(code, "loadNumber", CD_float, FRAME, CD_float);
                    return Context.NUMBER;
                }
                helper(code, "loadValue", VALUE, FRAME, VALUE);
                return Context.VALUE;
            }
            case "\0viabedrock_read" -> {
                if (count != 2 || !(arguments.get(1) instanceof StringExpression property)) return null;
                code.aload(FRAME_LOCAL);
                emit(code, arguments.get(0), Context.VALUE);
                memberSlot(code, arguments.get(0), property.value());
                switch (context) {
                    case NUMBER -> {
                        // Quiet regions use the peek helpers in place of the read helpers; VALUE
                        // and EFFECT contexts both take the generic read, whose Value is popped
                        // later for EFFECT.
                        helper(code, quiet ? "peekNumber" : "readNumber", CD_float, FRAME, VALUE, MEMBER);
                        return Context.NUMBER;
                    }
                    case TEST -> {
                        helper(code, quiet ? "peekTest" : "readTest", CD_boolean, FRAME, VALUE, MEMBER);
                        return Context.TEST;
                    }
                    default -> {
                        helper(code, "read", VALUE, FRAME, VALUE, MEMBER);
                        return Context.VALUE;
                    }
                }
            }
            case "\0viabedrock_store" -> {
                if (count != 2 || !(arguments.get(0) instanceof AccessExpression target)) return null;
                final Expression value = arguments.get(1);
                // The value is evaluated first and parked in a local, then the target's object and
                // slot are pushed, so the value runs before the target while the helper still
                // receives (object, slot, value).
                if (numeric(value)) {
                    final int stored = code.allocateLocal(TypeKind.FLOAT);
                    emit(code, value, Context.NUMBER);
                    code.fstore(stored);
                    emit(code, target.object(), Context.VALUE);
                    memberSlot(code, target.object(), target.property());
                    code.fload(stored);
                    helper(code, "storeNumber", CD_void, VALUE, MEMBER, CD_float);
                } else {
                    final int stored = code.allocateLocal(TypeKind.REFERENCE);
                    emit(code, value, Context.VALUE);
                    code.astore(stored);
                    emit(code, target.object(), Context.VALUE);
                    memberSlot(code, target.object(), target.property());
                    code.aload(stored);
                    helper(code, "store", CD_void, VALUE, MEMBER, VALUE);
                }
                code.aload(FRAME_LOCAL);
                // EFFECT uses resultTouch with nothing left; any other context takes resultValue's
                // Value and lets convert adapt it.
                if (context == Context.EFFECT) {
                    helper(code, "resultTouch", CD_void, FRAME);
                    return Context.EFFECT;
                }
                helper(code, "resultValue", VALUE, FRAME);
                return Context.VALUE;
            }
            case "\0viabedrock_scope" -> {
                // The block's own statements jump straight to end when the frame is flagged; the
                // scope itself always yields zero in the requested context.
                if (count != 1 || !(arguments.getFirst() instanceof ExecutionScopeExpression block)) return null;
                final Label end = code.newLabel();
                block(code, block, end);
                code.labelBinding(end);
                return zero(code, context);
            }
            case "\0viabedrock_return" -> {
                if (count != 1) return null;
                // Control leaves by throwing a FlowSignal; unreachable then pushes a placeholder
                // of the claimed type so the stack types still line up for the code that follows.
                emit(code, arguments.getFirst(), Context.VALUE);
                helper(code, "returned", SIGNAL, VALUE);
                code.athrow();
                return unreachable(code, context);
            }
            case "\0viabedrock_break", "\0viabedrock_continue" -> {
                if (count != 0) return null;
                code.getstatic(SIGNAL, name.equals("\0viabedrock_break") ? "BREAK" : "CONTINUE", SIGNAL);
                code.athrow();
                return unreachable(code, context);
            }
            case "\0viabedrock_equal" -> {
                if (count != 2) return null;
                // The numeric path uses fcmpl with IF_NE, so equal floats give 1 and a NaN on
                // either side gives 0; mixed or non-numeric operands go through the equal helper.
                if (numeric(arguments.get(0)) && numeric(arguments.get(1))) {
                    emit(code, arguments.get(0), Context.NUMBER);
                    emit(code, arguments.get(1), Context.NUMBER);
                    code.fcmpl();
                    bool(code, Branch.IF_NE);
                } else {
                    emit(code, arguments.get(0), Context.VALUE);
                    emit(code, arguments.get(1), Context.VALUE);
                    helper(code, "equal", CD_boolean, VALUE, VALUE);
                }
                return Context.TEST;
            }
            case "\0viabedrock_coalesce" -> {
                if (count != 2) return null;
                // Outlined so that no operands of the caller's expression sit on the stack when
                // the handler is entered, because the JVM clears the operand stack there. A
                // FlowSignal thrown by the first argument is passed to coalesced, and the second
                // argument supplies the result.
                return outline(code, context, body -> {
                    final Label start = body.newLabel();
                    final Label end = body.newLabel();
                    final Label handler = body.newLabel();
                    body.labelBinding(start);
                    emit(body, arguments.get(0), context);
                    body.labelBinding(end);
                    context.returnFrom(body);
                    body.labelBinding(handler);
                    final int signal = body.allocateLocal(TypeKind.REFERENCE);
                    body.astore(signal);
                    body.aload(FRAME_LOCAL);
                    body.aload(signal);
                    helper(body, "coalesced", CD_void, FRAME, SIGNAL);
                    emit(body, arguments.get(1), context);
                    body.exceptionCatch(start, end, handler, SIGNAL);
                });
            }
            case "\0viabedrock_loop" -> {
                if (count != 2 || !(arguments.get(1) instanceof ExecutionScopeExpression block)) return null;
                return outline(code, context, body -> {
                    // The count is evaluated once as a float and decremented by 1 while it stays
                    // above 0, so 2.5 runs three times (2.5, 1.5, 0.5) and NaN or a negative count
                    // runs zero times.
                    final int remaining = body.allocateLocal(TypeKind.FLOAT);
                    emit(body, arguments.get(0), Context.NUMBER);
                    body.fstore(remaining);
                    final Label top = body.newLabel();
                    final Label next = body.newLabel();
                    final Label exit = body.newLabel();
                    body.labelBinding(top);
                    body.fload(remaining);
                    body.fconst_0();
                    body.fcmpl();
                    body.ifle(exit);
                    iteration(body, block, next, exit);
                    body.labelBinding(next);
                    body.fload(remaining);
                    body.fconst_1();
                    body.fsub();
                    body.fstore(remaining);
                    body.goto_(top);
                    body.labelBinding(exit);
                    body.aload(FRAME_LOCAL);
                    if (context == Context.EFFECT) {
                        helper(body, "resultTouch", CD_void, FRAME);
                    } else {
                        helper(body, "resultValue", VALUE, FRAME);
                        convert(body, Context.VALUE, context);
                    }
                });
            }
            case "\0viabedrock_for_each" -> {
                if (count != 3 || !(arguments.get(0) instanceof AccessExpression target)
                        || !(arguments.get(2) instanceof ExecutionScopeExpression block)) return null;
                // elements may return null, which exits before any iteration; otherwise each
                // element is bound to the target property through bindEach before the block runs,
                // and the loop yields zero.
                return outline(code, context, body -> {
                    final int values = body.allocateLocal(TypeKind.REFERENCE);
                    final int index = body.allocateLocal(TypeKind.INT);
                    emit(body, arguments.get(1), Context.VALUE);
                    helper(body, "elements", VALUE.arrayType(), VALUE);
                    body.astore(values);
                    final Label top = body.newLabel();
                    final Label next = body.newLabel();
                    final Label exit = body.newLabel();
                    body.aload(values);
                    body.ifnull(exit);
                    body.iconst_0();
                    body.istore(index);
                    body.labelBinding(top);
                    body.iload(index);
                    body.aload(values);
                    body.arraylength();
                    body.if_icmpge(exit);
                    emit(body, target.object(), Context.VALUE);
                    body.loadConstant(target.property());
                    body.aload(values);
                    body.iload(index);
                    body.aaload();
                    helper(body, "bindEach", CD_void, VALUE, CD_String, VALUE);
                    iteration(body, block, next, exit);
                    body.labelBinding(next);
                    body.iinc(index, 1);
                    body.goto_(top);
                    body.labelBinding(exit);
                    zero(body, context);
                });
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Calls iterate on the frame, then runs the block inside a handler. A caught FlowSignal is
     * passed to continues: true resumes at next, false leaves through exit. A flagged frame inside
     * the block also jumps to next.
     */
    private void iteration(final CodeBuilder code, final ExecutionScopeExpression block, final Label next, final Label exit) {
        code.aload(FRAME_LOCAL);
        helper(code, "iterate", CD_void, FRAME);
        final Label start = code.newLabel();
        final Label end = code.newLabel();
        final Label handler = code.newLabel();
        code.labelBinding(start);
        block(code, block, next);
        code.labelBinding(end);
        code.goto_(next);
        code.labelBinding(handler);
        helper(code, "continues", CD_boolean, SIGNAL);
        code.ifeq(exit);
        code.goto_(next);
        code.exceptionCatch(start, end, handler, SIGNAL);
    }

    /**
     * After every statement the frame's flag is tested, and a set flag skips the rest of the block
     * by jumping to end.
     */
    private void block(final CodeBuilder code, final ExecutionScopeExpression block, final Label end) {
        for (final Expression statement : block.expressions()) {
            emit(code, statement, Context.EFFECT);
            code.aload(FRAME_LOCAL);
            helper(code, "flagged", CD_boolean, FRAME);
            code.ifne(end);
        }
    }

    private Context outline(final CodeBuilder code, final Context context, final Body body) {
        return outline(code, context, body, null);
    }

    /**
     * The call is emitted now while the body is built later from the queue, under the statement
     * being emitted. Only expression outlines from emit inherit quiet mode; control-flow bodies
     * start outside any region.
     */
    private Context outline(final CodeBuilder code, final Context context, final Body body, final Expression expression) {
        final String name = "o" + methods++;
        final boolean quiet = expression != null && this.quiet;
        outlined.add(new Outlined(name, statement, context, body, quiet, expression));
        invokeOwn(code, name, context);
        return context;
    }

    /**
     * The node is compiled at generation time and stored as an unshared constant; the Node method
     * matching the context is invoked with the frame, and VALUE is the default.
     */
    private Context fallback(final CodeBuilder code, final Expression expression, final Context context) {
        constant(code, MoLangControlFlow.compile(expression), NODE);
        code.aload(FRAME_LOCAL);
        switch (context) {
            case NUMBER -> {
                code.invokeinterface(NODE, "number", MethodTypeDesc.of(CD_float, FRAME));
                return Context.NUMBER;
            }
            case TEST -> {
                code.invokeinterface(NODE, "test", MethodTypeDesc.of(CD_boolean, FRAME));
                return Context.TEST;
            }
            case EFFECT -> {
                code.invokeinterface(NODE, "run", MethodTypeDesc.of(CD_void, FRAME));
                return Context.EFFECT;
            }
            default -> {
                code.invokeinterface(NODE, "eval", MethodTypeDesc.of(VALUE, FRAME));
                return Context.VALUE;
            }
        }
    }

    /**
     * Pushes zero in the form the context wants: NumberValue.zero, 0.0f or false, and nothing for
     * EFFECT.
     */
    private static Context zero(final CodeBuilder code, final Context context) {
        switch (context) {
            case VALUE -> code.invokestatic(NUMBER_VALUE, "zero", MethodTypeDesc.of(NUMBER_VALUE));
            case NUMBER -> code.fconst_0();
            case TEST -> code.iconst_0();
            default -> {
            }
        }
        return context;
    }

    /**
     * Pushes a placeholder after a throw so later code stays type-consistent; VALUE gets null
     * rather than a real value.
     */
    private static Context unreachable(final CodeBuilder code, final Context context) {
        switch (context) {
            case VALUE -> code.aconst_null();
            case NUMBER -> code.fconst_0();
            case TEST -> code.iconst_0();
            default -> {
            }
        }
        return context;
    }

    private static Object member(final String name) {
        return MoLangControlFlow.memberSlot(name);
    }

    /**
     * The object must be an identifier spelled math in any case; the property itself is looked up
     * by MoLangMath.
     */
    private static MoLangMath.Numeric mathFunction(final AccessExpression access) {
        return access.object() instanceof IdentifierExpression identifier
                && identifier.name().equalsIgnoreCase("math")
                ? MoLangMath.function(access.property()) : null;
    }

    /**
     * Static guess that the node can be produced as an unboxed float; ternaries and loads follow
     * their parts, equal calls always qualify, and math properties are lowercased before
     * MoLangMath.numeric decides.
     */
    private static boolean numeric(final Expression expression) {
        return switch (expression) {
            case FloatExpression ignored -> true;
            case UnaryExpression unary -> unary.op() == UnaryExpression.Op.LOGICAL_NEGATION
                    || unary.op() == UnaryExpression.Op.ARITHMETICAL_NEGATION;
            case BinaryExpression binary -> switch (binary.op()) {
                case AND, OR, LT, LTE, GT, GTE, ADD, SUB, MUL, DIV, EQ, NEQ -> true;
                default -> false;
            };
            case TernaryConditionalExpression ternary ->
                    !(ternary.trueExpression() instanceof ExecutionScopeExpression)
                            && !(ternary.falseExpression() instanceof ExecutionScopeExpression)
                            && numeric(ternary.trueExpression()) && numeric(ternary.falseExpression());
            case CallExpression call -> switch (call.function()) {
                case IdentifierExpression identifier -> switch (identifier.name()) {
                    case "\0viabedrock_load" -> call.arguments().size() == 1
                            && numeric(call.arguments().getFirst());
                    case "\0viabedrock_equal" -> call.arguments().size() == 2;
                    default -> false;
                };
                case AccessExpression access -> access.object() instanceof IdentifierExpression owner
                        && owner.name().equalsIgnoreCase("math")
                        && MoLangMath.numeric(access.property().toLowerCase(Locale.ROOT));
                case null, default -> false;
            };
            default -> false;
        };
    }

    /**
     * TEST leaves an int 0 or 1 on the stack, and EFFECT leaves nothing; the descriptor's return
     * type follows the context.
     */
    private enum Context {
        VALUE(MoLangBytecode.VALUE),
        NUMBER(CD_float),
        TEST(CD_boolean),
        EFFECT(CD_void);

        private final ClassDesc type;

        Context(final ClassDesc type) {
            this.type = type;
        }

        private MethodTypeDesc descriptor() {
            return MethodTypeDesc.of(type, FRAME);
        }

        private void returnFrom(final CodeBuilder code) {
            switch (this) {
                case VALUE -> code.areturn();
                case NUMBER -> code.freturn();
                case TEST -> code.ireturn();
                default -> code.return_();
            }
        }
    }

    /**
     * Names the int jump bool uses to reach its false label; IF_LE is reached through the default
     * branch.
     */
    private enum Branch {
        IF_EQ, IF_NE, IF_LT, IF_GE, IF_GT, IF_LE;

        private void jump(final CodeBuilder code, final Label target) {
            switch (this) {
                case IF_EQ -> code.ifeq(target);
                case IF_NE -> code.ifne(target);
                case IF_LT -> code.iflt(target);
                case IF_GE -> code.ifge(target);
                case IF_GT -> code.ifgt(target);
                default -> code.ifle(target);
            }
        }
    }

    /**
     * Deferred emitter that runs when the outlined method is finally built, under that method's
     * own budget and locals.
     */
    @FunctionalInterface
    private interface Body {
        void emit(CodeBuilder code);
    }

    /**
     * The hash is computed once. equals compares the full byte contents, because a record with an
     * array component would otherwise compare by reference and never find a match.
     */
    private record Shape(byte[] bytes, int hash) {
        Shape(final byte[] bytes) {
            this(bytes, Arrays.hashCode(bytes));
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Shape shape && shape.hash == hash && Arrays.equals(shape.bytes, bytes);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * A queued method: its name, the statement it counts toward, the context of its descriptor,
     * the deferred body, whether it is quiet, and the region whose roots it caches when quiet.
     */
    private record Outlined(
            String name,
            int statement,
            Context context,
            Body body,
            boolean quiet,
            Expression expression
    ) {
    }

}
