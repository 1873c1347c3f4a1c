/*
 * Answers the Bedrock server's resource pack handshake on the player's behalf and turns the packs
 * it sends into one Java pack. Each of the four handled server packets is cancelled, and every
 * reply to the server is built by respond. A Downloads object stored on the connection links the
 * handlers: the pack list fills its offered entries, data info packets open one buffer per pack,
 * chunk packets fill those buffers, and the stack packet turns the buffers into
 * ResourcePackStorage and then removes the Downloads object. push serves the converted pack to the
 * Java client and records its required flag in Pushed, which customBlocks reads when it pushes
 * again after compiling custom blocks.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.SubpackContent;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockModel;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockTextures;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockVisualCache;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The resource pack handshake: the packs the server offers are downloaded as the download provider
 * chooses, the server's pack stack then fills ResourcePackStorage, and the pack converted from it
 * is served to the Java client.
 */
public final class ResourcePackPackets {

    /**
     * Status codes that respond writes as the first byte of the client response, for asking for
     * packs, having all packs and finishing the stack step.
     */
    private static final int SEND_PACKS = 2;
    private static final int HAVE_ALL_PACKS = 3;
    private static final int COMPLETED = 4;

    private ResourcePackPackets() {
    }

    /**
     * Registers the four handlers; none reaches the Java client, since each cancels its wrapper
     * and reads the payload itself.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, null, wrapper -> {
            wrapper.cancel();
            // The rest of the packet is read as one byte array and wrapped, so Netty's
            // little-endian readers can be used; unneeded fields are still read so the later ones
            // line up.
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final boolean required = buffer.readBoolean();
            buffer.skipBytes(3); // addon packs, scripts, vibrant visuals disabled
            BedrockTypes.UUID.read(buffer); // world template
            BedrockTypes.STRING.read(buffer); // world template version
            final Downloads downloads = new Downloads();
            final int count = buffer.readUnsignedShortLE();
            // Sum of the declared sizes of all offered packs, passed on in the offer; two packs of
            // 1000 and 500 bytes give 1500.
            long size = 0;
            for (int i = 0; i < count; i++) {
                final UUID id = BedrockTypes.UUID.read(buffer);
                final String version = BedrockTypes.STRING.read(buffer);
                size += buffer.readLongLE();
                BedrockTypes.STRING.read(buffer); // content key
                BedrockTypes.STRING.read(buffer); // sub pack
                BedrockTypes.STRING.read(buffer); // content identity
                buffer.skipBytes(3); // scripts, addon, ray tracing
                BedrockTypes.STRING.read(buffer); // download url
                // Entries take the form uuid_version, the same form that the stack handler builds
                // and that the completion check compares against.
                downloads.offered.add(id + "_" + version);
            }
            final UserConnection user = wrapper.user();
            // Stored before any reply so the data and chunk handlers can find it; with no packs
            // offered the download step ends at once.
            user.put(downloads);
            if (downloads.offered.isEmpty()) {
                respond(user, HAVE_ALL_PACKS, List.of());
                return;
            }
            // A default provider is used when none is registered with Via.
            final ResourcePackDownloadProvider configured = Via.getManager().getProviders().get(ResourcePackDownloadProvider.class);
            final ResourcePackDownloadProvider provider = configured != null ? configured : new ResourcePackDownloadProvider();
            // A server that requires its packs makes every pack required.
            provider.choose(user, new ResourcePackDownloadProvider.Offer(required, required, !required, size, required ? size : 0L)).thenAccept(choice -> {
                // The provider answers through the future, so the reply may be sent after this
                // handler has returned. LEAVE sends no reply at all, and DOWNLOAD_REQUIRED asks
                // for every pack only when the server marked them required.
                switch (choice) {
                    case DOWNLOAD_ALL -> respond(user, SEND_PACKS, downloads.offered);
                    case DOWNLOAD_REQUIRED -> respond(user, required ? SEND_PACKS : HAVE_ALL_PACKS, required ? downloads.offered : List.of());
                    case DOWNLOAD_NONE -> respond(user, HAVE_ALL_PACKS, List.of());
                    case LEAVE -> {
                    }
                }
            });
        });

        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final String id = BedrockTypes.STRING.read(buffer);
            buffer.readUnsignedIntLE(); // max chunk size
            final long chunks = buffer.readUnsignedIntLE();
            final long size = buffer.readLongLE();
            final Downloads downloads = wrapper.user().get(Downloads.class);
            // Data info is ignored when no pack list came first, or when size or chunk count does
            // not fit an int; the chunk count is read unsigned, so it cannot be negative.
            if (downloads == null || size < 0 || size > Integer.MAX_VALUE || chunks > Integer.MAX_VALUE) return;
            // The whole pack is allocated at its declared size up front. The key is the id as sent
            // here, while the completion check compares keys with the uuid_version offers, so a
            // pack only counts when its id has that form.
            downloads.data.put(id, new Download(new byte[(int) size], (int) chunks));
            // Every chunk is requested at once without waiting for replies; a pack of 3 chunks
            // sends requests for indexes 0, 1 and 2.
            for (int chunk = 0; chunk < chunks; chunk++) {
                final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST, wrapper.user());
                request.write(BedrockTypes.STRING, id);
                request.write(BedrockTypes.INT_LE, chunk);
                request.sendToServer(BedrockProtocol.class);
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final String id = BedrockTypes.STRING.read(buffer);
            final int index = buffer.readIntLE();
            final long offset = buffer.readLongLE();
            final int length = BedrockTypes.UNSIGNED_VAR_INT.read(buffer);
            final Downloads downloads = wrapper.user().get(Downloads.class);
            final Download download = downloads == null ? null : downloads.data.get(id);
            // Drops chunks for unknown packs and any whose bytes would run past the buffer; in a
            // 1000-byte pack, offset 900 with length 200 is dropped because 1100 exceeds 1000.
            if (download == null || offset < 0 || length < 0 || offset + length > download.bytes.length) return;
            buffer.readBytes(download.bytes, (int) offset, length);
            // A repeated chunk writes the same range again and sets the same bit, so duplicates
            // change nothing.
            download.received.set(index);
            // Download is complete when every offered entry has a buffer and every buffer has bits
            // 0 to chunks-1 set: with 3 chunks and bits 0, 1 and 2 set, nextClearBit(0) is 3,
            // which is not below 3.
            if (downloads.data.keySet().containsAll(downloads.offered)
                    && downloads.data.values().stream().allMatch(pack -> pack.received.nextClearBit(0) >= pack.chunks)) {
                respond(wrapper.user(), HAVE_ALL_PACKS, List.of());
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACK_STACK, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final boolean required = wrapper.read(Types.BOOLEAN);
            final List<String> stack = new ArrayList<>();
            final List<String> subpacks = new ArrayList<>();
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < count; i++) {
                final String id = wrapper.read(BedrockTypes.STRING);
                final String version = wrapper.read(BedrockTypes.STRING);
                subpacks.add(wrapper.read(BedrockTypes.STRING));
                stack.add(id + "_" + version);
            }
            final String gameVersion = wrapper.read(BedrockTypes.STRING);
            final Downloads downloads = user.get(Downloads.class);
            // The stack lists the highest pack first.
            final List<ResourcePack> bottomToTop = new ArrayList<>();
            // An identity-based set, so membership depends on the pack object itself rather than
            // equals; it marks which packs came from the server.
            final Set<ResourcePack> serverPacks = Collections.newSetFromMap(new IdentityHashMap<>());
            // Walking the list backwards puts the lowest pack first in bottomToTop; stack entries
            // that were never downloaded are skipped, so declined packs add nothing.
            for (int i = stack.size() - 1; i >= 0; i--) {
                final Download download = downloads == null ? null : downloads.data.get(stack.get(i));
                if (download == null) continue;
                // A non-empty subpack name wraps the zip in SubpackContent with that name, and an
                // empty one uses the zip as is; bytes that are not a readable zip throw
                // UncheckedIOException here.
                final ResourcePack pack = new ResourcePack(subpacks.get(i).isEmpty() ? zip(download.bytes) : new SubpackContent(zip(download.bytes), subpacks.get(i)));
                bottomToTop.add(pack);
                serverPacks.add(pack);
            }
            // The download buffers are dropped once the packs are built, so a later stack packet
            // finds no Downloads and builds storage with no packs.
            user.remove(Downloads.class);
            final ResourcePackStorage storage = new ResourcePackStorage(BaseGameVersion.parse(gameVersion), bottomToTop, serverPacks, true);
            user.put(storage);
            try {
                // The pack is pushed before COMPLETED is sent; if pushing throws, the exception
                // leaves the handler and no COMPLETED reply goes out.
                push(user, storage, required);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
            respond(user, COMPLETED, List.of());
        });
    }

    /**
     * Turns the checked IOException from reading a zip into an unchecked one, so it can be used
     * inside the handler's expression.
     */
    private static ZipContent zip(final byte[] bytes) {
        try {
            return new ZipContent(bytes);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The server's custom blocks at the start of the game: each whose components compile gets a
     * free Java carrier state and its visual, reused from the compiled-block cache when the same
     * packs and blocks were compiled before. The pack converted with them then goes to the client
     * over the one pushed with the pack stack. Gives the carrier state of each block by name; none
     * without the server's packs.
     */
    public static Map<String, Integer> customBlocks(final UserConnection user, final List<BlockProperties> blocks) {
        final ResourcePackStorage storage = user.get(ResourcePackStorage.class);
        final Pushed pushed = user.get(Pushed.class);
        // Storage and Pushed only exist after a stack packet has been handled, so earlier calls
        // and empty block lists get an empty map.
        if (storage == null || pushed == null || blocks.isEmpty()) {
            return Map.of();
        }
        // The cache is given the storage and the blocks as an array, with compile as the supplier
        // that builds a snapshot for them.
        final CustomBlockVisualCache.Snapshot compiled = CustomBlockVisualCache.load(storage, blocks.toArray(BlockProperties[]::new), () -> compile(storage, blocks));
        // Without any compiled visual, the pack pushed earlier is left as it is.
        if (compiled.visuals().isEmpty()) {
            return Map.of();
        }
        // Merged into the storage so the next conversion includes them; the push then sends the
        // pack again with the first push's required flag.
        storage.getCustomBlockVisuals().putAll(compiled.visuals());
        try {
            push(user, storage, pushed.required);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return compiled.mappings();
    }

    /**
     * Blocks without components or whose model does not compile keep no carrier.
     */
    private static CustomBlockVisualCache.Snapshot compile(final ResourcePackStorage storage, final List<BlockProperties> blocks) {
        final CustomBlockModel.Compiler compiler = new CustomBlockModel.Compiler(storage, new CustomBlockTextures(storage));
        final List<Integer> carriers = CustomBlockResourceRewriter.availableStates();
        final Map<Integer, CustomBlockVisual> visuals = new LinkedHashMap<>();
        final Map<String, Integer> mappings = new LinkedHashMap<>();
        for (final BlockProperties block : blocks) {
            final CompoundTag components = block.properties().getCompoundTag("components");
            // Once every carrier is taken, the remaining blocks are skipped.
            if (components == null || visuals.size() == carriers.size()) continue;
            // Carriers are taken in list order, indexed by the count of visuals so far, so a
            // failed compile does not use one up: with carriers a and b, where block X fails and
            // then block Y compiles, both are compiled with a and Y keeps it.
            final int carrier = carriers.get(visuals.size());
            final CustomBlockVisual visual = compiler.compile(block.name(), carrier, components);
            if (visual != null) {
                visuals.put(carrier, visual);
                // If two blocks share a name, the later carrier replaces the earlier mapping while
                // both visuals stay.
                mappings.put(block.name(), carrier);
            }
        }
        return new CustomBlockVisualCache.Snapshot(visuals, mappings);
    }

    /**
     * Serves the pack converted from the storage and tells the Java client to load it.
     */
    private static void push(final UserConnection user, final ResourcePackStorage storage, final boolean required) throws IOException {
        // Stored before converting, so the flag is on the connection even if conversion or serving
        // throws afterwards.
        user.put(new Pushed(required));
        final ConvertedResourcePackCache.Pack pack = ResourcePackRewriter.convertedPack(storage);
        // The converted pack is served by the pack server from ViaBedrock, and the returned URL
        // goes into the push packet.
        final String url = ViaBedrock.startResourcePackServer().serve(pack);
        final PacketWrapper push = PacketWrapper.create(ClientboundPackets26_3.RESOURCE_PACK_PUSH, user);
        // A name-based UUID made from the pack id, so the same id always gives the same UUID and a
        // pack with another id gets another one.
        push.write(Types.UUID, UUID.nameUUIDFromBytes(pack.id().getBytes(StandardCharsets.UTF_8)));
        push.write(Types.STRING, url);
        push.write(Types.STRING, pack.sha1());
        push.write(Types.BOOLEAN, required);
        push.write(Types.BOOLEAN, false); // no prompt
        push.send(BedrockProtocol.class);
    }

    private static void respond(final UserConnection user, final int status, final List<String> packs) {
        final PacketWrapper response = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, user);
        // The status is narrowed to one byte and the count to a little-endian short, followed by
        // each pack entry as a string.
        response.write(Types.BYTE, (byte) status);
        response.write(BedrockTypes.SHORT_LE, (short) packs.size());
        for (final String pack : packs) {
            response.write(BedrockTypes.STRING, pack);
        }
        response.sendToServer(BedrockProtocol.class);
    }

    /**
     * Whether the pushed pack is required.
     */
    private record Pushed(boolean required) implements StorableObject {
    }

    /**
     * The packs the server offered ("uuid_version") and those being downloaded, by pack id.
     */
    static final class Downloads implements StorableObject {
        /**
         * Offered entries in pack list order, used for the SEND_PACKS reply and by the completion
         * check.
         */
        private final List<String> offered = new ArrayList<>();
        /**
         * Keyed by the data info id in insertion order; a repeated id replaces the earlier buffer
         * and its received chunks.
         */
        private final Map<String, Download> data = new LinkedHashMap<>();
    }

    /**
     * One pack being downloaded: bytes at the declared size, chunks as announced, and received
     * holding the indexes that have arrived.
     */
    private static final class Download {
        private final byte[] bytes;
        private final int chunks;
        private final BitSet received = new BitSet();

        private Download(final byte[] bytes, final int chunks) {
            this.bytes = bytes;
            this.chunks = chunks;
        }
    }

}
