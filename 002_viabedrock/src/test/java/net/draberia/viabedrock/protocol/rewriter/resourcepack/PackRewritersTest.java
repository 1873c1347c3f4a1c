/*
 * Checks the resource pack rewriters that turn Bedrock pack content into Java pack files. Each
 * test builds an in-memory Bedrock pack, wraps it in a ResourcePackStorage, then lets a rewriter
 * submit its tasks and runs them to get the output content. The attachable test also shows
 * ItemRewriter pointing a translated item at the generated item model, which needs the storage on
 * the user and a temporary Java item entry in the shared mappings. The slab test compiles a custom
 * block through CustomBlockModel before the block rewriter writes its model and culling data.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.channel.embedded.EmbeddedChannel;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackRewritersTest {

    /**
     * One bone, "body", with one cube 16 wide, 8 high and 16 deep from -8, 0, -8, the lower half
     * of a block in pixel units; %s takes the geometry identifier.
     */
    private static final String SLAB = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":{\"identifier\":\"%s\",\"texture_width\":16,\"texture_height\":16},"
        + "\"bones\":[{\"name\":\"body\",\"pivot\":[0,0,0],\"cubes\":[{\"origin\":[-8,0,-8],\"size\":[16,8,16],\"uv\":[0,0]}]}]}]}";

    /**
     * The one pack is passed both in the list and in the set.
     */
    private static ResourcePackStorage storage(final Content content) {
        final ResourcePack pack = new ResourcePack(content);
        return new ResourcePackStorage(BaseGameVersion.CURRENT, List.of(pack), Set.of(pack), true);
    }

    /**
     * A rewriter hands over its work as suppliers; calling each in submission order, on this
     * thread, gives the contents it produces.
     */
    private static List<Content> run(final ResourcePackRewriter.Rewriter rewriter, final ResourcePackStorage storage) {
        final List<Supplier<Content>> tasks = new ArrayList<>();
        rewriter.submitTasks(storage, tasks::add);
        return tasks.stream().map(Supplier::get).toList();
    }

    @Test
    void anAttachableBecomesAJavaItemModelThatItemsPointTo() {
        final Content content = new InMemoryContent();
        // The attachable binds item test:sword under the condition query.is_using and names its
        // default texture and geometry, which the next two files supply.
        content.putString("attachables/sword.json", "{\"minecraft:attachable\":{\"description\":{\"identifier\":\"test:sword\",\"item\":{\"test:sword\":\"query.is_using\"},"
            + "\"textures\":{\"default\":\"textures/entity/sword\"},\"geometry\":{\"default\":\"geometry.sword\"}}}}");
        content.putString("models/entity/sword.geo.json", SLAB.formatted("geometry.sword"));
        content.putPngImage("textures/entity/sword.png", new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        final ResourcePackStorage storage = storage(content);
        // The callback answers every condition false, so no attachable is selected for the item.
        assertNull(storage.getAttachables().selectItem("test:sword", condition -> false));

        final Content output = run(new CustomAttachableResourceRewriter(), storage).getFirst();
        // The identifier test:sword becomes the file name test_sword.
        final JsonObject definition = output.getJson("assets/viabedrock/items/attachables/test_sword.json");
        assertEquals("viabedrock:attachables/test_sword/default", definition.getAsJsonObject("model").getAsJsonObject("fallback").get("model").getAsString());
        final JsonObject model = output.getJson("assets/viabedrock/models/attachables/test_sword/default.json");
        // The texture id is read back from the model so its PNG can be checked without hard-coding
        // the generated name.
        final String texture = model.getAsJsonObject("textures").get("north").getAsString();
        assertTrue(output.contains("assets/viabedrock/textures/" + texture.substring("viabedrock:".length()) + ".png"));
        final String parent = model.get("parent").getAsString();
        // The parent model holds one element, the SLAB geometry's single cube.
        assertEquals(1, output.getJson("assets/viabedrock/models/" + parent.substring("viabedrock:".length()) + ".json").getAsJsonArray("elements").size());

        // The translator's items of the attachable's item point at the converted model.
        final UserConnection user = new UserConnection(new EmbeddedChannel());
        user.put(storage);
        // MAPPINGS is static and shared, so the finally block removes the entry again for the
        // tests that follow.
        BedrockProtocol.MAPPINGS.getJavaItems().put("test:sword", 9000); // an id past the Java items
        try {
            // The registry entry ties Bedrock id 300 to test:sword.
            final ItemRewriter items = new ItemRewriter(user, new ItemRegistry(new ItemEntry[]{new ItemEntry("test:sword", 300, false, null)}));
            final Item item = items.javaItem(new BedrockItem(300));
            assertEquals("viabedrock:attachables/test_sword", item.dataContainer().get(StructuredDataKey.ITEM_MODEL).model().toString());
            // The custom model data string is the attachable's only variant key, default.
            assertEquals("default", item.dataContainer().get(StructuredDataKey.CUSTOM_MODEL_DATA1_21_4).strings()[0]);
        } finally {
            BedrockProtocol.MAPPINGS.getJavaItems().remove("test:sword");
        }
    }

    @Test
    void aCustomSlabKeepsItsCullingRulesAndSidesInTheConvertedPack() {
        final Content content = new InMemoryContent();
        // The terrain texture table maps the short name ruby, used by the material instance below,
        // to its texture path.
        content.putString("textures/terrain_texture.json", "{\"texture_data\":{\"ruby\":{\"textures\":\"textures/blocks/ruby\"}}}");
        final BufferedImage ruby = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        ruby.setRGB(0, 0, 0xFFAA0000);
        content.putPngImage("textures/blocks/ruby.png", ruby);
        content.putString("models/blocks/slab.geo.json", SLAB.formatted("geometry.slab"));
        // One rule: the down face of cube 0 in bone body, under the condition same_culling_layer.
        content.putString("block_culling/slab.json", "{\"minecraft:block_culling_rules\":{\"description\":{\"identifier\":\"test:slab_culling\"},"
            + "\"rules\":[{\"direction\":\"down\",\"condition\":\"same_culling_layer\",\"geometry_part\":{\"bone\":\"body\",\"cube\":0,\"face\":\"down\"}}]}}");
        final ResourcePackStorage storage = storage(content);

        // The tag mirrors Bedrock block components: geometry with its culling references, a "*"
        // material for every face, and a selection box.
        final CompoundTag block = new CompoundTag();
        final CompoundTag geometry = new CompoundTag();
        geometry.putString("identifier", "geometry.slab");
        geometry.putString("culling", "test:slab_culling");
        geometry.putString("culling_layer", "test:layer");
        block.put("minecraft:geometry", geometry);
        final CompoundTag materials = new CompoundTag();
        final CompoundTag all = new CompoundTag();
        all.putString("texture", "ruby");
        materials.put("*", all);
        block.put("minecraft:material_instances", materials);
        final CompoundTag selection = new CompoundTag();
        selection.put("origin", floats(-8, 0, -8));
        selection.put("size", floats(16, 8, 16));
        block.put("minecraft:selection_box", selection);

        // 9000 is the slot the visual is compiled for and stored under below. The selection box
        // traces as x -8..8 to 0..1 and y 0..8 to 0..0.5, after adding 8 to x and z and dividing
        // by 16.
        final CustomBlockVisual visual = CustomBlockModel.compile(storage, "test:slab[half=bottom]", 9000, block);
        assertNotNull(visual);
        assertEquals(List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 0.5, 1)), visual.selectionBoxes());
        final JsonObject model = JsonParser.parseString(visual.modelJson()).getAsJsonObject();
        final JsonObject culling = model.getAsJsonObject(CustomBlockCulling.KEY);
        // The identifier drops the state part, [half=bottom].
        assertEquals("test:slab", culling.get("identifier").getAsString());
        assertEquals("test:layer", culling.get("layer").getAsString());
        // The rule's only direction is down, so up is absent.
        assertTrue(culling.getAsJsonArray("directions").toString().contains("DOWN"));
        assertTrue(!culling.getAsJsonArray("directions").toString().contains("UP"));
        // The same rule is also attached to the down face of the model element.
        final JsonObject down = model.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonObject("faces").getAsJsonObject("down");
        assertEquals(List.of(new CustomBlockCulling.Rule(CustomBlockCulling.Direction.DOWN, CustomBlockCulling.Condition.SAME_CULLING_LAYER, true)),
            CustomBlockCulling.rules(down.get(CustomBlockCulling.KEY)));

        // The block rewriter reads visuals from storage, so the compiled one must be stored under
        // its slot before it runs.
        storage.getCustomBlockVisuals().put(9000, visual);
        final Content output = run(new CustomBlockResourceRewriter(), storage).getFirst();
        // The culling resource decodes back to a map keyed by slot, here 9000.
        assertEquals("test:slab", CustomBlockCulling.decode(output.getJson(CustomBlockCulling.RESOURCE_PATH)).get(9000).identifier());
        assertTrue(output.contains("assets/viabedrock/models/block/custom/slot_9000.json"));
    }

    /**
     * Builds the NBT float list used for the origin and size vectors.
     */
    private static ListTag<FloatTag> floats(final float... values) {
        final ListTag<FloatTag> list = new ListTag<>(FloatTag.class);
        for (final float value : values) list.add(new FloatTag(value));
        return list;
    }

}
