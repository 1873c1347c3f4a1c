package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.BiomeDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.BlockDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.FogDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ItemDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ModelDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.RenderControllerDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;

/**
 * The resource packs of a Bedrock session, as the server's pack stack applies them, and what is
 * read and converted from them. The definitions are read from the packs on first use.
 */
public class ResourcePackStorage implements StorableObject {

    private final BaseGameVersion baseGameVersion;
    private final List<ResourcePack> bottomToTop;
    private final Set<ResourcePack> serverPacks = Collections.newSetFromMap(new IdentityHashMap<>());
    private final boolean loadedOnJavaClient;
    private final Map<Class<?>, Object> definitions = new HashMap<>();
    private final Map<String, Object> converterData = new ConcurrentHashMap<>();
    private final Map<Integer, CustomBlockVisual> customBlockVisuals = Collections.synchronizedMap(new LinkedHashMap<>());
    private VoxelShapeRegistry.Snapshot voxelShapes = new VoxelShapeRegistry.Snapshot(List.of(), Map.of(), 0);
    private DataDrivenScreenUi dataDrivenScreenUi;
    private NativeUiContext.Confirmation uiContext;
    private String uiContextToken;

    /**
     * @param bottomToTop        the pack stack from the lowest to the highest pack
     * @param serverPacks        the packs of the stack that the server sent
     * @param loadedOnJavaClient whether the client loads the pack converted from the stack
     */
    public ResourcePackStorage(final BaseGameVersion baseGameVersion, final List<ResourcePack> bottomToTop, final Set<ResourcePack> serverPacks, final boolean loadedOnJavaClient) {
        this.baseGameVersion = baseGameVersion;
        this.bottomToTop = List.copyOf(bottomToTop);
        this.serverPacks.addAll(serverPacks);
        this.loadedOnJavaClient = loadedOnJavaClient;
    }

    /**
     * A storage over accepted pack layers, as the client rebuilds them from the exported sources.
     */
    public static ResourcePackStorage nativeActors(final List<NativeActorLibrary.Layer> bottomToTop, final BaseGameVersion baseGameVersion) {
        final List<ResourcePack> packs = new ArrayList<>(bottomToTop.size());
        final Set<ResourcePack> servers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final NativeActorLibrary.Layer layer : bottomToTop) {
            final InMemoryContent content = new InMemoryContent();
            layer.resources().forEach(content::put);
            final ResourcePack pack = new ResourcePack(content);
            packs.add(pack);
            if (layer.server()) {
                servers.add(pack);
            }
        }
        return new ResourcePackStorage(baseGameVersion, packs, servers, true);
    }

    /**
     * The generation of the UI context that the client confirmed for this session's packs, or 0
     * when it confirmed none, a withdrawn or an outdated one, or it does not listen on the
     * channel.
     */
    public static int nativeUiContext(final UserConnection user, final String channel) {
        final ResourcePackStorage storage = user.get(ResourcePackStorage.class);
        final ChannelStorage channels = user.get(ChannelStorage.class);
        if (storage == null || channels == null || !channels.hasChannel(channel)) {
            return 0;
        }
        final NativeUiContext.Confirmation confirmation = storage.uiContext;
        return confirmation == null || !confirmation.token().equals(storage.uiContextToken()) ? 0 : confirmation.generation();
    }

    /**
     * Keeps the UI context the client last confirmed on {@link NativeUiContext#CHANNEL}.
     */
    public void setNativeUiContext(final NativeUiContext.Confirmation confirmation) {
        this.uiContext = confirmation;
    }

    /**
     * The token of the UI program the client builds from the packs it gets from this storage.
     */
    private synchronized String uiContextToken() {
        if (this.uiContextToken == null) {
            final JsonObject index = NativeResourcePayloadPack.create(this).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION);
            this.uiContextToken = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(index));
        }
        return this.uiContextToken;
    }

    public BaseGameVersion getBaseGameVersion() {
        return this.baseGameVersion;
    }

    public List<ResourcePack> getPackStackBottomToTop() {
        return this.bottomToTop;
    }

    public List<ResourcePack> getPackStackTopToBottom() {
        return this.bottomToTop.reversed();
    }

    public boolean isServerPack(final ResourcePack pack) {
        return this.serverPacks.contains(pack);
    }

    public boolean isLoadedOnJavaClient() {
        return this.loadedOnJavaClient;
    }

    /**
     * What the pack rewriters record about the conversion, such as which attachable models exist.
     */
    public Map<String, Object> getConverterData() {
        return this.converterData;
    }

    /**
     * The compiled custom block visuals by Java carrier state, in the order they were added.
     */
    public Map<Integer, CustomBlockVisual> getCustomBlockVisuals() {
        return this.customBlockVisuals;
    }

    public VoxelShapeRegistry.Snapshot getVoxelShapes() {
        return this.voxelShapes;
    }

    public void setVoxelShapes(final VoxelShapeRegistry.Snapshot voxelShapes) {
        this.voxelShapes = voxelShapes;
    }

    public TextDefinitions getTexts() {
        return this.definition(TextDefinitions.class, TextDefinitions::new);
    }

    public TextureDefinitions getTextures() {
        return this.definition(TextureDefinitions.class, packs -> new TextureDefinitions(this));
    }

    public ItemDefinitions getItems() {
        return this.definition(ItemDefinitions.class, ItemDefinitions::new);
    }

    public BlockDefinitions getBlocks() {
        return this.definition(BlockDefinitions.class, BlockDefinitions::new);
    }

    public AttachableDefinitions getAttachables() {
        return this.definition(AttachableDefinitions.class, AttachableDefinitions::new);
    }

    public EntityDefinitions getEntities() {
        return this.definition(EntityDefinitions.class, EntityDefinitions::new);
    }

    public ModelDefinitions getModels() {
        return this.definition(ModelDefinitions.class, ModelDefinitions::new);
    }

    public RenderControllerDefinitions getRenderControllers() {
        return this.definition(RenderControllerDefinitions.class, RenderControllerDefinitions::new);
    }

    public BiomeDefinitions getBiomes() {
        return this.definition(BiomeDefinitions.class, BiomeDefinitions::new);
    }

    public FogDefinitions getFogs() {
        return this.definition(FogDefinitions.class, FogDefinitions::new);
    }

    /**
     * The JSON UI of the built-in files with the packs above them.
     */
    public JsonUiProgram getJsonUiProgram() {
        return this.definition(JsonUiProgram.class, packs -> new JsonUiProgram(this));
    }

    public synchronized DataDrivenScreenUi getDataDrivenScreenUi() {
        if (this.dataDrivenScreenUi == null) {
            this.dataDrivenScreenUi = DataDrivenScreenUi.of(this.bottomToTop);
        }
        return this.dataDrivenScreenUi;
    }

    /**
     * Reads the data-driven screens anew, as the server asks when it changed them.
     */
    public synchronized void reloadDataDrivenScreenUi() {
        this.dataDrivenScreenUi = DataDrivenScreenUi.of(this.bottomToTop);
    }

    /**
     * Read once; a reader may use other definitions (the JSON UI uses the texts).
     */
    @SuppressWarnings("unchecked")
    private synchronized <T> T definition(final Class<T> type, final Function<List<ResourcePack>, T> reader) {
        T definition = (T) this.definitions.get(type);
        if (definition == null) {
            definition = reader.apply(this.bottomToTop);
            this.definitions.put(type, definition);
        }
        return definition;
    }

}
