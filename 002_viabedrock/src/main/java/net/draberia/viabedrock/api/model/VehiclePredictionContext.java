package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/**
 * The vehicle the client may predict, carried on CHANNEL. The epoch grows with every change of
 * vehicle; vehicle is null when there is none to predict. Vehicle predictions repeat the context
 * they were made in.
 */
public record VehiclePredictionContext(long epoch, Identity vehicle) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_context";
    public static final Type<VehiclePredictionContext> TYPE = new Type<>(VehiclePredictionContext.class) {
        @Override
        public VehiclePredictionContext read(final ByteBuf buffer) {
            readHeader(buffer);
            final VehiclePredictionContext context = readContext(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected vehicle prediction context fields");
            }
            return context;
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePredictionContext value) {
            writeHeader(buffer);
            writeContext(buffer, value);
        }
    };

    public VehiclePredictionContext {
        if (epoch < 0) {
            throw new IllegalArgumentException("Invalid vehicle prediction epoch");
        }
    }

    /**
     * Version 1 followed by 2225; other headers are rejected.
     */
    public static void readHeader(final ByteBuf buffer) {
        if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
            throw new IllegalArgumentException("Unsupported vehicle prediction");
        }
    }

    public static void writeHeader(final ByteBuf buffer) {
        Types.VAR_INT.writePrimitive(buffer, 1);
        Types.VAR_INT.writePrimitive(buffer, 2225);
    }

    public static VehiclePredictionContext readContext(final ByteBuf buffer) {
        final long epoch = Types.VAR_LONG.readPrimitive(buffer);
        if (!buffer.readBoolean()) {
            return new VehiclePredictionContext(epoch, null);
        }
        return new VehiclePredictionContext(epoch, new Identity(
            Types.VAR_INT.readPrimitive(buffer),
            Types.UUID.read(buffer),
            Types.UUID.read(buffer),
            Types.VAR_LONG.readPrimitive(buffer),
            Types.VAR_LONG.readPrimitive(buffer)
        ));
    }

    public static void writeContext(final ByteBuf buffer, final VehiclePredictionContext context) {
        Types.VAR_LONG.writePrimitive(buffer, context.epoch());
        final Identity vehicle = context.vehicle();
        buffer.writeBoolean(vehicle != null);
        if (vehicle != null) {
            Types.VAR_INT.writePrimitive(buffer, vehicle.javaId());
            Types.UUID.write(buffer, vehicle.javaUuid());
            Types.UUID.write(buffer, vehicle.lifetime());
            Types.VAR_LONG.writePrimitive(buffer, vehicle.runtimeId());
            Types.VAR_LONG.writePrimitive(buffer, vehicle.uniqueId());
        }
    }

    /**
     * The vehicle as the client knows it (Java id and UUID) and as the server does (native actor
     * lifetime, runtime id and unique id).
     */
    public record Identity(int javaId, UUID javaUuid, UUID lifetime, long runtimeId, long uniqueId) {
        public Identity {
            Objects.requireNonNull(javaUuid, "javaUuid");
            Objects.requireNonNull(lifetime, "lifetime");
        }
    }

}
