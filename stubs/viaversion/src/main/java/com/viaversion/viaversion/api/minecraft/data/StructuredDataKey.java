// Working replacement of the packet library's StructuredDataKey: an item data component, with its registry id and wire type.
package com.viaversion.viaversion.api.minecraft.data;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.HolderSet;
import com.viaversion.viaversion.api.minecraft.data.predicate.DataComponentMatchers;
import com.viaversion.viaversion.api.minecraft.data.predicate.DataComponentPredicate;
import com.viaversion.viaversion.api.minecraft.item.data.AdventureModePredicate;
import com.viaversion.viaversion.api.minecraft.item.data.BlockPredicate;
import com.viaversion.viaversion.api.minecraft.item.data.BlockStateProperties;
import com.viaversion.viaversion.api.minecraft.item.data.CustomModelData1_21_4;
import com.viaversion.viaversion.api.minecraft.item.data.ItemModel;
import com.viaversion.viaversion.api.minecraft.item.data.LodestoneTracker;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffect;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffectData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StructuredDataKey<T> {

    public static final StructuredDataKey<CompoundTag> CUSTOM_DATA = new StructuredDataKey<>("custom_data", 0, Types.COMPOUND_TAG);
    public static final StructuredDataKey<ItemModel> ITEM_MODEL = new StructuredDataKey<>("item_model", 10, new Type<>("ItemModel", ItemModel.class) {
        @Override
        public ItemModel read(final ByteBuf buffer) {
            return new ItemModel(Types.STRING.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final ItemModel value) {
            Types.STRING.write(buffer, value.model());
        }
    });
    /** Predicates with a block set only: no state properties, no block entity data, no component matchers. */
    private static final Type<AdventureModePredicate> ADVENTURE_MODE_PREDICATE = new Type<>("AdventureModePredicate", AdventureModePredicate.class) {
        @Override
        public AdventureModePredicate read(final ByteBuf buffer) {
            final BlockPredicate[] predicates = new BlockPredicate[count(buffer)];
            for (int i = 0; i < predicates.length; i++) {
                final HolderSet blocks = buffer.readBoolean() ? Types.HOLDER_SET.read(buffer) : null;
                // The library reads the state properties and block entity data that follow a true
                // flag; this stub takes both flags as false and skips them unread.
                buffer.skipBytes(2); // no properties, no block entity data
                // These counts are read and dropped, while the library goes on to read that many
                // exact components and component predicates; this stub reads none of them.
                count(buffer);
                count(buffer);
                predicates[i] = new BlockPredicate(blocks, null, null, new DataComponentMatchers(new StructuredData[0], new DataComponentPredicate[0]));
            }
            return new AdventureModePredicate(predicates);
        }

        @Override
        public void write(final ByteBuf buffer, final AdventureModePredicate value) {
            Types.VAR_INT.writePrimitive(buffer, value.predicates().length);
            for (final BlockPredicate predicate : value.predicates()) {
                buffer.writeBoolean(predicate.holderSet() != null);
                if (predicate.holderSet() != null) {
                    Types.HOLDER_SET.write(buffer, predicate.holderSet());
                }
                buffer.writeBoolean(false).writeBoolean(false);
                Types.VAR_INT.writePrimitive(buffer, 0);
                Types.VAR_INT.writePrimitive(buffer, 0);
            }
        }
    };
    public static final StructuredDataKey<AdventureModePredicate> CAN_PLACE_ON = new StructuredDataKey<>("can_place_on", 14, ADVENTURE_MODE_PREDICATE);
    public static final StructuredDataKey<AdventureModePredicate> CAN_BREAK = new StructuredDataKey<>("can_break", 15, ADVENTURE_MODE_PREDICATE);
    public static final StructuredDataKey<CustomModelData1_21_4> CUSTOM_MODEL_DATA1_21_4 = new StructuredDataKey<>("custom_model_data", 17, new Type<>("CustomModelData", CustomModelData1_21_4.class) {
        @Override
        public CustomModelData1_21_4 read(final ByteBuf buffer) {
            final float[] floats = new float[count(buffer)];
            for (int i = 0; i < floats.length; i++) {
                floats[i] = buffer.readFloat();
            }
            final boolean[] booleans = new boolean[count(buffer)];
            for (int i = 0; i < booleans.length; i++) {
                booleans[i] = buffer.readBoolean();
            }
            final String[] strings = new String[count(buffer)];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = Types.STRING.read(buffer);
            }
            final int[] colors = new int[count(buffer)];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = buffer.readInt();
            }
            return new CustomModelData1_21_4(floats, booleans, strings, colors);
        }

        @Override
        public void write(final ByteBuf buffer, final CustomModelData1_21_4 value) {
            Types.VAR_INT.writePrimitive(buffer, value.floats().length);
            for (final float f : value.floats()) {
                buffer.writeFloat(f);
            }
            Types.VAR_INT.writePrimitive(buffer, value.booleans().length);
            for (final boolean b : value.booleans()) {
                buffer.writeBoolean(b);
            }
            Types.VAR_INT.writePrimitive(buffer, value.strings().length);
            for (final String s : value.strings()) {
                Types.STRING.write(buffer, s);
            }
            Types.VAR_INT.writePrimitive(buffer, value.colors().length);
            for (final int c : value.colors()) {
                buffer.writeInt(c);
            }
        }
    });
    public static final StructuredDataKey<PotionContents> POTION_CONTENTS1_21_2 = new StructuredDataKey<>("potion_contents", 51, new Type<>("PotionContents", PotionContents.class) {
        @Override
        public PotionContents read(final ByteBuf buffer) {
            final Integer potion = buffer.readBoolean() ? Types.VAR_INT.readPrimitive(buffer) : null;
            final Integer color = buffer.readBoolean() ? buffer.readInt() : null;
            final PotionEffect[] effects = new PotionEffect[count(buffer)];
            for (int i = 0; i < effects.length; i++) {
                effects[i] = new PotionEffect(Types.VAR_INT.readPrimitive(buffer), readEffectData(buffer));
            }
            final String name = buffer.readBoolean() ? Types.STRING.read(buffer) : null;
            return new PotionContents(potion, color, effects, name);
        }

        @Override
        public void write(final ByteBuf buffer, final PotionContents value) {
            buffer.writeBoolean(value.potion() != null);
            if (value.potion() != null) {
                Types.VAR_INT.writePrimitive(buffer, value.potion());
            }
            buffer.writeBoolean(value.customColor() != null);
            if (value.customColor() != null) {
                buffer.writeInt(value.customColor());
            }
            Types.VAR_INT.writePrimitive(buffer, value.customEffects().length);
            for (final PotionEffect effect : value.customEffects()) {
                Types.VAR_INT.writePrimitive(buffer, effect.effect());
                writeEffectData(buffer, effect.effectData());
            }
            buffer.writeBoolean(value.customName() != null);
            if (value.customName() != null) {
                Types.STRING.write(buffer, value.customName());
            }
        }
    });
    /** The instrument as a registry id, written as true (a holder, not a key) and the holder (id + 1). */
    public static final StructuredDataKey<Integer> INSTRUMENT26_1 = new StructuredDataKey<>("instrument", 61, new Type<>("Instrument", Integer.class) {
        @Override
        public Integer read(final ByteBuf buffer) {
            // Unlike the library, which reads either a registry key or a holder here, this stub
            // throws on the key form and on an inline instrument (holder value 0), so only
            // registry ids come back.
            if (!buffer.readBoolean()) {
                throw new IllegalArgumentException("Instrument keys are not supported");
            }
            final int id = Types.VAR_INT.readPrimitive(buffer) - 1;
            if (id == -1) {
                throw new IllegalArgumentException("Inline instruments are not supported");
            }
            return id;
        }

        @Override
        public void write(final ByteBuf buffer, final Integer value) {
            buffer.writeBoolean(true);
            Types.VAR_INT.writePrimitive(buffer, value + 1);
        }
    });
    public static final StructuredDataKey<LodestoneTracker> LODESTONE_TRACKER = new StructuredDataKey<>("lodestone_tracker", 67, new Type<>("LodestoneTracker", LodestoneTracker.class) {
        @Override
        public LodestoneTracker read(final ByteBuf buffer) {
            return new LodestoneTracker(Types.OPTIONAL_GLOBAL_POSITION.read(buffer), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final LodestoneTracker value) {
            Types.OPTIONAL_GLOBAL_POSITION.write(buffer, value.position());
            buffer.writeBoolean(value.tracked());
        }
    });
    public static final StructuredDataKey<BlockStateProperties> BLOCK_STATE = new StructuredDataKey<>("block_state", 76, new Type<>("BlockStateProperties", BlockStateProperties.class) {
        @Override
        public BlockStateProperties read(final ByteBuf buffer) {
            final int size = count(buffer);
            final Map<String, String> properties = new LinkedHashMap<>(size);
            for (int i = 0; i < size; i++) {
                properties.put(Types.STRING.read(buffer), Types.STRING.read(buffer));
            }
            return new BlockStateProperties(properties);
        }

        @Override
        public void write(final ByteBuf buffer, final BlockStateProperties value) {
            Types.VAR_INT.writePrimitive(buffer, value.properties().size());
            for (final Map.Entry<String, String> entry : value.properties().entrySet()) {
                Types.STRING.write(buffer, entry.getKey());
                Types.STRING.write(buffer, entry.getValue());
            }
        }
    });

    private static final StructuredDataKey<?>[] KEYS = {CUSTOM_DATA, ITEM_MODEL, CAN_PLACE_ON, CAN_BREAK, CUSTOM_MODEL_DATA1_21_4, POTION_CONTENTS1_21_2, INSTRUMENT26_1, LODESTONE_TRACKER, BLOCK_STATE};

    private final String identifier;
    private final int id;
    private final Type<T> type;

    /**
     * The library's keys hold only an identifier and a wire type, and ids are mapped to them per
     * protocol version; here each key carries one fixed registry id, which byId matches against.
     */
    private StructuredDataKey(final String identifier, final int id, final Type<T> type) {
        this.identifier = identifier;
        this.id = id;
        this.type = type;
    }

    /** The key of a component registry id, or null for one this replacement does not know. */
    public static StructuredDataKey<?> byId(final int id) {
        for (final StructuredDataKey<?> key : KEYS) {
            if (key.id == id) {
                return key;
            }
        }
        return null;
    }

    public String identifier() {
        return this.identifier;
    }

    public int id() {
        return this.id;
    }

    public Type<T> type() {
        return this.type;
    }

    @Override
    public String toString() {
        return this.identifier;
    }

    private static int count(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        if (count < 0 || count > buffer.readableBytes()) {
            throw new IllegalArgumentException("Count " + count + " exceeds the " + buffer.readableBytes() + " readable bytes");
        }
        return count;
    }

    private static PotionEffectData readEffectData(final ByteBuf buffer) {
        final int amplifier = Types.VAR_INT.readPrimitive(buffer);
        final int duration = Types.VAR_INT.readPrimitive(buffer);
        final boolean ambient = buffer.readBoolean();
        final boolean showParticles = buffer.readBoolean();
        final boolean showIcon = buffer.readBoolean();
        final PotionEffectData hidden = buffer.readBoolean() ? readEffectData(buffer) : null;
        return new PotionEffectData(amplifier, duration, ambient, showParticles, showIcon, hidden);
    }

    private static void writeEffectData(final ByteBuf buffer, final PotionEffectData data) {
        Types.VAR_INT.writePrimitive(buffer, data.amplifier());
        Types.VAR_INT.writePrimitive(buffer, data.duration());
        buffer.writeBoolean(data.ambient());
        buffer.writeBoolean(data.showParticles());
        buffer.writeBoolean(data.showIcon());
        buffer.writeBoolean(data.hiddenEffect() != null);
        if (data.hiddenEffect() != null) {
            writeEffectData(buffer, data.hiddenEffect());
        }
    }
}
