package net.draberia.viabedrock.api.model;

/**
 * Moves the camera from the pose it had when a request began to the requested pose over the
 * request's duration, along an ease curve.
 */
public final class CameraPoseTimeline {

    private CameraPose from;
    private float duration;
    private float elapsed;
    private Ease ease = Ease.LINEAR;

    /**
     * A duration of 0 or less jumps straight to the target.
     */
    public void begin(final CameraPose from, final float duration, final Ease ease) {
        this.from = from;
        this.duration = duration;
        this.elapsed = 0F;
        this.ease = ease == null ? Ease.LINEAR : ease;
    }

    /**
     * Advances by delta seconds and returns the pose on the way to target, which may move while
     * the transition runs. A non-null ease replaces the one begin chose.
     */
    public CameraPose advance(final float delta, final CameraPose target, final Ease ease) {
        this.elapsed += delta;
        if (this.from == null || this.duration <= 0F || this.elapsed >= this.duration) {
            this.from = null;
            return target;
        }
        final float t = (ease != null ? ease : this.ease).apply(this.elapsed / this.duration);
        return new CameraPose(
            this.from.position().lerp(target.position(), t),
            this.from.orientation().lerp(target.orientation(), t),
            this.from.fov() + (target.fov() - this.from.fov()) * t,
            target.renderingMode());
    }

    /**
     * The ease curves of camera requests. Each "in" curve starts slowly; "out" is the in curve
     * mirrored, and "in out" runs the in curve up to the middle and the out curve after it.
     */
    public enum Ease {
        LINEAR(Curve.LINEAR, Kind.IN),
        IN_QUAD(Curve.QUAD, Kind.IN), OUT_QUAD(Curve.QUAD, Kind.OUT), IN_OUT_QUAD(Curve.QUAD, Kind.IN_OUT),
        IN_CUBIC(Curve.CUBIC, Kind.IN), OUT_CUBIC(Curve.CUBIC, Kind.OUT), IN_OUT_CUBIC(Curve.CUBIC, Kind.IN_OUT),
        IN_QUART(Curve.QUART, Kind.IN), OUT_QUART(Curve.QUART, Kind.OUT), IN_OUT_QUART(Curve.QUART, Kind.IN_OUT),
        IN_QUINT(Curve.QUINT, Kind.IN), OUT_QUINT(Curve.QUINT, Kind.OUT), IN_OUT_QUINT(Curve.QUINT, Kind.IN_OUT),
        IN_SINE(Curve.SINE, Kind.IN), OUT_SINE(Curve.SINE, Kind.OUT), IN_OUT_SINE(Curve.SINE, Kind.IN_OUT),
        IN_EXPO(Curve.EXPO, Kind.IN), OUT_EXPO(Curve.EXPO, Kind.OUT), IN_OUT_EXPO(Curve.EXPO, Kind.IN_OUT),
        IN_CIRC(Curve.CIRC, Kind.IN), OUT_CIRC(Curve.CIRC, Kind.OUT), IN_OUT_CIRC(Curve.CIRC, Kind.IN_OUT),
        IN_BOUNCE(Curve.BOUNCE, Kind.IN), OUT_BOUNCE(Curve.BOUNCE, Kind.OUT), IN_OUT_BOUNCE(Curve.BOUNCE, Kind.IN_OUT),
        IN_BACK(Curve.BACK, Kind.IN), OUT_BACK(Curve.BACK, Kind.OUT), IN_OUT_BACK(Curve.BACK, Kind.IN_OUT),
        IN_ELASTIC(Curve.ELASTIC, Kind.IN), OUT_ELASTIC(Curve.ELASTIC, Kind.OUT), IN_OUT_ELASTIC(Curve.ELASTIC, Kind.IN_OUT);

        private final Curve curve;
        private final Kind kind;

        Ease(final Curve curve, final Kind kind) {
            this.curve = curve;
            this.kind = kind;
        }

        /**
         * The eased progress for progress t, which is clamped to 0..1.
         */
        public float apply(final float t) {
            final float x = Math.clamp(t, 0F, 1F);
            return switch (this.kind) {
                case IN -> this.curve.in(x);
                case OUT -> 1F - this.curve.in(1F - x);
                case IN_OUT -> x < 0.5F ? this.curve.in(2F * x) / 2F : 1F - this.curve.in(2F - 2F * x) / 2F;
            };
        }

        private enum Kind {
            IN, OUT, IN_OUT
        }

        private enum Curve {
            LINEAR, QUAD, CUBIC, QUART, QUINT, SINE, EXPO, CIRC, BOUNCE, BACK, ELASTIC;

            private float in(final float x) {
                return switch (this) {
                    case LINEAR -> x;
                    case QUAD -> x * x;
                    case CUBIC -> x * x * x;
                    case QUART -> x * x * x * x;
                    case QUINT -> x * x * x * x * x;
                    case SINE -> 1F - (float) Math.cos(x * Math.PI / 2);
                    case EXPO -> x == 0F ? 0F : (float) Math.pow(2, 10 * x - 10);
                    case CIRC -> 1F - (float) Math.sqrt(1 - x * x);
                    case BOUNCE -> 1F - bounceOut(1F - x);
                    case BACK -> 2.70158F * x * x * x - 1.70158F * x * x;
                    case ELASTIC -> x == 0F || x == 1F ? x : (float) (-Math.pow(2, 10 * x - 10) * Math.sin((x * 10 - 10.75) * (2 * Math.PI / 3)));
                };
            }

            private static float bounceOut(final float x) {
                if (x < 1 / 2.75F) return 7.5625F * x * x;
                if (x < 2 / 2.75F) return 7.5625F * (x - 1.5F / 2.75F) * (x - 1.5F / 2.75F) + 0.75F;
                if (x < 2.5F / 2.75F) return 7.5625F * (x - 2.25F / 2.75F) * (x - 2.25F / 2.75F) + 0.9375F;
                return 7.5625F * (x - 2.625F / 2.75F) * (x - 2.625F / 2.75F) + 0.984375F;
            }
        }
    }

}
