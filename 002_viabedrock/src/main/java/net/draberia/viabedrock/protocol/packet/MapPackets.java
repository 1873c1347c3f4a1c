/*
 * Translates Bedrock map item data packets into Java map item data packets. The handler reads
 * every Bedrock field in wire order, discards tracked objects, converts decorations to Java icon
 * types and pixel colors to the Java map palette, and then records the map metadata in the
 * per-connection MapTracker, which also supplies the Java map id and scale. When the client has
 * registered the map decoration channel, the original Bedrock decoration types and colors are sent
 * alongside in a custom payload. An open cartography container is refreshed so it shows the new
 * data.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.MapDecorationsMessage;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.util.map.JavaMapPaletteUtil;

public final class MapPackets {

    private MapPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        // Every Bedrock field is read in order even when unused, because each read advances the
        // buffer and skipping one would misalign all later reads.
        protocol.registerClientbound(ClientboundBedrockPackets.MAP_ITEM_DATA, ClientboundPackets26_3.MAP_ITEM_DATA, wrapper -> {
            final long bedrockId = wrapper.read(BedrockTypes.VAR_LONG);
            final byte dimension = wrapper.read(Types.BYTE);
            final boolean locked = wrapper.read(Types.BOOLEAN);
            final BlockPosition originPosition = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final List<Long> mapIds;
            // When the flag is false, the list is handed to the tracker as null rather than as an
            // empty list.
            if (wrapper.read(Types.BOOLEAN)) {
                final int mapIdsCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                mapIds = new ArrayList<>();
                for (int i = 0; i < mapIdsCount; i++) {
                    mapIds.add(wrapper.read(BedrockTypes.VAR_LONG));
                }
            } else {
                mapIds = null;
            }
            // The scale likewise stays null when its flag is false, and the Java scale is taken
            // from the tracker's MapData instead.
            final Byte scale = wrapper.read(Types.BOOLEAN) ? wrapper.read(Types.BYTE) : null;
            // Tracked objects have no Java counterpart here, so they are read only to move past
            // them.
            if (wrapper.read(Types.BOOLEAN)) { // tracked objects
                final int trackedObjectsCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int i = 0; i < trackedObjectsCount; i++) {
                    wrapper.read(BedrockTypes.INT_LE); // type
                    if (wrapper.read(Types.BOOLEAN)) { // has entity
                        wrapper.read(BedrockTypes.VAR_LONG); // entity id
                    }
                    if (wrapper.read(Types.BOOLEAN)) { // has block
                        wrapper.read(BedrockTypes.BLOCK_POSITION); // block position
                    }
                }
            }

            final ChannelStorage channels = wrapper.user().get(ChannelStorage.class);
            // If the connection has no ChannelStorage, native icons are treated as unavailable.
            final boolean nativeIcons = channels != null && channels.hasChannel("viabedrock:map_decorations_v1");
            final List<Decoration> javaDecorations = new ArrayList<>();
            final List<MapDecorationsMessage.Decoration> nativeDecorations = new ArrayList<>();
            final boolean hasDecorations = wrapper.read(Types.BOOLEAN);
            if (hasDecorations) {
                final int decorationsCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int i = 0; i < decorationsCount; i++) {
                    // The type is read unsigned, so bytes above 127 fall into the default branch
                    // of javaDecorationType instead of becoming negative.
                    final int bedrockType = Byte.toUnsignedInt(wrapper.read(Types.BYTE));
                    final byte rotation = wrapper.read(Types.BYTE);
                    final byte x = wrapper.read(Types.BYTE);
                    final byte y = wrapper.read(Types.BYTE);
                    final String label = wrapper.read(BedrockTypes.STRING);
                    final int argb = wrapper.read(BedrockTypes.INT_LE);

                    // Decorations without a Java type (-1) are dropped from both lists, so
                    // javaDecorations and nativeDecorations stay index-aligned. The Java count
                    // written later can therefore be smaller than the Bedrock count.
                    final int javaType = javaDecorationType(bedrockType, nativeIcons);
                    if (javaType != -1) {
                        javaDecorations.add(new Decoration(javaType, x, y, rotation, label));
                        nativeDecorations.add(new MapDecorationsMessage.Decoration(bedrockType, argb));
                    }
                }
            }

            // Each region field defaults to 0 when its flag is false, and a width of 0 means no
            // pixel patch is written.
            int width = 0, height = 0, xOffs = 0, yOffs = 0;
            short[] pixels = new short[0];
            if (wrapper.read(Types.BOOLEAN)) {
                width = wrapper.read(BedrockTypes.VAR_INT);
            }
            if (wrapper.read(Types.BOOLEAN)) {
                height = wrapper.read(BedrockTypes.VAR_INT);
            }
            if (wrapper.read(Types.BOOLEAN)) {
                xOffs = wrapper.read(BedrockTypes.VAR_INT);
            }
            if (wrapper.read(Types.BOOLEAN)) {
                yOffs = wrapper.read(BedrockTypes.VAR_INT);
            }
            if (wrapper.read(Types.BOOLEAN)) { // texture data
                final int pixelCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                // Drop regions that don't fit the 128x128 map or don't match the pixel count
                if (width < 0 || height < 0 || xOffs < 0 || yOffs < 0 || width + xOffs > 128 || height + yOffs > 128 || pixelCount != width * height) {
                    // Cancelling drops the whole packet, including the tracker update that
                    // follows. For example, width 100 with xOffs 40 reaches 140 and is rejected,
                    // while width 10 and height 10 need exactly 100 pixels.
                    wrapper.cancel();
                    return;
                }
                final int[] bedrockPixels = new int[pixelCount];
                for (int i = 0; i < pixelCount; i++) {
                    // Each pixel is read as an unsigned 32-bit little-endian value, and the int
                    // cast keeps its bit pattern, so values above Integer.MAX_VALUE become
                    // negative ints.
                    bedrockPixels[i] = (int) wrapper.read(BedrockTypes.UNSIGNED_INT_LE).longValue();
                }
                pixels = JavaMapPaletteUtil.convertToJavaPalette(bedrockPixels);
            }

            final MapTracker mapTracker = wrapper.user().get(MapTracker.class);
            // The returned MapData supplies the Java scale written below.
            final MapTracker.MapData mapData = mapTracker.updateData(bedrockId, dimension, locked, originPosition, scale, mapIds);

            // The payload is sent only when Bedrock marked decorations as present, and its entries
            // match the Java decorations by index.
            if (nativeIcons && hasDecorations) {
                final PacketWrapper mapDecorations = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, wrapper.user());
                mapDecorations.write(Types.STRING, "viabedrock:map_decorations_v1");
                mapDecorations.write(MapDecorationsMessage.TYPE, new MapDecorationsMessage(mapTracker.javaId(bedrockId), nativeDecorations));
                mapDecorations.send(BedrockProtocol.class);
            }

            final Container container = wrapper.user().get(InventoryTracker.class).getCurrentContainer();
            if (container instanceof final CartographyContainer cartography) {
                cartography.refresh();
            }

            // Java layout: map id, scale, locked flag, an optional decoration list, then a color
            // patch led by its column count.
            wrapper.write(Types.VAR_INT, mapTracker.javaId(bedrockId));
            wrapper.write(Types.BYTE, mapData.javaScale());
            wrapper.write(Types.BOOLEAN, locked);
            wrapper.write(Types.BOOLEAN, hasDecorations);
            if (hasDecorations) {
                wrapper.write(Types.VAR_INT, javaDecorations.size());
                for (final Decoration decoration : javaDecorations) {
                    wrapper.write(Types.VAR_INT, decoration.type());
                    wrapper.write(Types.BYTE, decoration.x());
                    wrapper.write(Types.BYTE, decoration.y());
                    wrapper.write(Types.BYTE, decoration.rotation());
                    // An empty label becomes an absent tag rather than an empty text component.
                    wrapper.write(Types.OPTIONAL_TAG, decoration.label().isEmpty() ? null : TextUtil.stringToNbt(decoration.label()));
                }
            }
            // Java reads the remaining patch fields only when this column count is nonzero, so
            // they are written under the same condition.
            wrapper.write(Types.UNSIGNED_BYTE, (short) width);
            if (width > 0) {
                wrapper.write(Types.UNSIGNED_BYTE, (short) height);
                wrapper.write(Types.UNSIGNED_BYTE, (short) xOffs);
                wrapper.write(Types.UNSIGNED_BYTE, (short) yOffs);

                wrapper.write(Types.VAR_INT, pixels.length);
                for (short pixel : pixels) {
                    wrapper.write(Types.UNSIGNED_BYTE, pixel);
                }
            }
        });
    }

    /**
     * Maps a Bedrock decoration type to a Java icon id, or to -1 when there is none. Several
     * Bedrock types collapse into one Java icon; for example, 8 through 11 all become 0. Types 17
     * to 24 are shifted by ten, so 17 becomes 27 and 24 becomes 34. Type 7 is kept as icon 0 only
     * when native icons are on, because the native payload then carries the original type.
     */
    static int javaDecorationType(final int bedrockType, final boolean nativeIcons) {
        return switch (bedrockType) {
            case 0, 8, 9, 10, 11 -> 0;
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 26;
            case 5, 12 -> 5;
            case 6 -> 6;
            case 7 -> nativeIcons ? 0 : -1;
            case 13 -> 7;
            case 14 -> 8;
            case 15 -> 9;
            case 17, 18, 19, 20, 21, 22, 23, 24 -> bedrockType + 10;
            case 25 -> 35;
            case 26 -> 36;
            case 27 -> 38;
            case 28 -> 37;
            case 29 -> 39;
            default -> -1; // No Java equivalent, decoration is skipped
        };
    }

    /**
     * Holds one decoration already converted to its Java type. Decorations are buffered because
     * the Java list count is known only after filtering.
     */
    private record Decoration(int type, byte x, byte y, byte rotation, String label) {
    }

}
