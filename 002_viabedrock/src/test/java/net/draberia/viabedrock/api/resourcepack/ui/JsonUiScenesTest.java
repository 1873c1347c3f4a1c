/*
 * Resolves JSON UI definitions into scene trees and checks the parts that screens read back: label
 * texts, slot and action nodes, clip ratios and missing templates. Definitions come from the
 * built-in archive, from packs, or from maps of path to bytes written inline. A JsonUiProgram is
 * built from these layers and handed to a screen resolver such as ContainerUi, the HUD classes,
 * ServerFormUi or NpcDialogueUi. The helpers flatten a scene into its nodes in tree order so
 * assertions can search them.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;

import org.junit.jupiter.api.Test;

/**
 * From a UI definition (the built-in archive or one made here) to the resolved scene, one test per
 * job of the JSON UI program.
 */
class JsonUiScenesTest {

    /**
     * Built from the built-in files alone, with no extra layers, and shared by every test that
     * needs only the default screens.
     */
    private static final JsonUiProgram BUILTIN = new JsonUiProgram(JsonUiProgram.builtinFiles(), List.of());

    /**
     * Turns every single quote into a double quote so JSON can be written inside Java strings; a
     * backslash before a single quote becomes an escaped double quote inside a JSON string, which
     * the row text in the expressions test relies on.
     */
    private static byte[] json(final String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject object(final String text) {
        return JsonParser.parseString(new String(json(text), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Flattens a node and its "children" depth-first, each parent before its children, so list
     * order follows the tree.
     */
    private static List<JsonObject> nodes(final JsonObject node) {
        final List<JsonObject> result = new ArrayList<>(List.of(node));
        if (node.has("children")) node.getAsJsonArray("children").forEach(child -> result.addAll(nodes(child.getAsJsonObject())));
        return result;
    }

    /**
     * Keeps the label nodes under the scene root that pass the filter and returns their texts in
     * tree order.
     */
    private static List<String> texts(final JsonObject scene, final Predicate<JsonObject> filter) {
        return nodes(scene.getAsJsonObject("root")).stream().filter(node -> "label".equals(JsonUiProgram.string(node, "type")))
            .filter(filter).map(node -> node.get("text").getAsString()).toList();
    }

    /**
     * A three-row chest view with 63 slots, each with a stack count binding of 0 except slot 3,
     * which holds 5.
     */
    private static ContainerUi.MenuView chest(final String title) {
        final List<ContainerUi.Slot> slots = IntStream.range(0, 63).mapToObj(slot -> new ContainerUi.Slot(slot,
            Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(slot == 3 ? 5 : 0)))).toList();
        return new ContainerUi.MenuView(1, ContainerUi.Kind.CHEST_3_ROWS, title, slots, Map.of(), List.of());
    }

    @Test
    void packLayerModifiesBuiltInDefinitionsItInherits() {
        final var content = new InMemoryContent();
        // The extra file is named by path in _ui_defs.
        content.put("ui/_ui_defs.json", json("{'ui_defs':['ui/extra.json']}"));
        // Comments are allowed in pack files; the extra file is only read because _ui_defs lists it.
        content.put("ui/extra.json", json("{'namespace':'extra', /* a note */ 'note@common.screen_title':{'$container_title':'From the pack'}}"));
        // Inserts the extra note control at the back of the small chest content, so it comes after
        // the built-in title.
        content.put("ui/chest_screen.json", json("{'namespace':'chest','small_chest_content':{'modifications':[{'operation':'insert_back',"
            + "'value':[{'note@extra.note':{}}]}]}}"));
        // Every pack is accepted, and keys are passed through unchanged.
        final var program = new JsonUiProgram(List.of(new ResourcePack(content)), pack -> true, key -> key);
        // Only files that the pack layer provides count as customized.
        assertTrue(program.customizes("ui/chest_screen.json"));
        assertFalse(program.customizes("ui/hud_screen.json"));
        // Keeping texts longer than one character leaves only the titles; the note sets
        // $container_title to its own text, so the pack adds a second title after "Chest".
        assertEquals(List.of("Chest", "From the pack"), texts(new ContainerUi(program).resolve(chest("Chest")), node -> node.get("text").getAsString().length() > 1));
        assertEquals(List.of("Chest"), texts(new ContainerUi(BUILTIN).resolve(chest("Chest")), node -> node.get("text").getAsString().length() > 1));
        // A path definition whose parent no layer declares is recorded as missing; the rest resolves.
        final var missing = new JsonUiProgram(List.of(Map.of("ui/t.json", json("{'namespace':'t','list':{'type':'stack_panel',"
            + "'controls':[{'row':{'type':'label','text':'a'}}]},'list/row@t.nope':{}}")))).resolve("t.list", new HudFactoryUi("", "", Map.of()) { });
        // Only the undeclared parent t.nope is reported as missing.
        assertEquals(Set.of("t.nope"), missing.missingTemplates());
    }

    @Test
    void expressionsVariablesAndCollectionRowsResolve() {
        // The row label joins #name, a quoted " x" and #count. The list inherits its type from
        // t.base, sets $word only when $show holds, fills a one-by-two grid with t.row, and adds a
        // label hidden by (not $show).
        final var program = new JsonUiProgram(List.of(Map.of("ui/t.json", json("{'namespace':'t','base':{'type':'stack_panel'},"
            + "'row':{'type':'label','text':'(#name + \\' x\\' + #count)','bindings':[{'binding_name':'#name','binding_type':'collection','binding_collection_name':'items'},"
            + "{'binding_name':'#count','binding_type':'collection','binding_collection_name':'items'}]},"
            + "'list@t.base':{'$show':true,'variables':[{'requires':'$show','$word':'shown'}],'controls':[{'grid':{'type':'grid','grid_item_template':'t.row','collection_name':'items','grid_dimensions':[1,2]}},"
            + "{'hidden':{'type':'label','text':'$word','visible':'(not $show)'}}]}}"))));
        final var rows = List.of(Map.<String, JsonElement>of("#name", new JsonPrimitive("apple"), "#count", new JsonPrimitive(2)),
            Map.<String, JsonElement>of("#name", new JsonPrimitive("pear"), "#count", new JsonPrimitive(3)));
        // Claims the items collection, serves both rows for it, and returns each row's bindings by
        // scope index, or none when there is no scope.
        final HudFactoryUi bindings = new HudFactoryUi("", "", Map.of()) {
            @Override
            public boolean ownsCollection(final String name) {
                return name.equals("items");
            }

            @Override
            public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
                return new UiBindings.Collection(rows, Map.of());
            }

            @Override
            public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
                return scope == null ? Map.of() : rows.get(scope.index());
            }
        };
        final JsonObject root = program.resolve("t.list", bindings).root();
        assertEquals("stack_panel", root.get("type").getAsString());
        final List<JsonObject> labels = nodes(root).stream().filter(node -> "label".equals(JsonUiProgram.string(node, "type"))).toList();
        // Each grid cell evaluates its own row, so "apple" + " x" + 2 gives "apple x2"; the hidden
        // label shows $word as "shown".
        assertEquals(List.of("apple x2", "pear x3", "shown"), labels.stream().map(node -> node.get("text").getAsString()).toList());
        // The hidden label stays in the tree with visible false, since $show is true.
        assertFalse(labels.get(2).get("visible").getAsBoolean());
    }

    @Test
    void hudToastTitleAndCustomizedBossBarsResolve() {
        // Fading in, both toast lines are visible; fading out with an empty second line leaves
        // only the title visible.
        assertEquals(List.of("Saved", "World"), texts(new HudToastUi("Saved", "World", HudToastUi.Phase.IN).resolve(BUILTIN), node -> node.get("visible").getAsBoolean()));
        assertEquals(List.of("Saved"), texts(new HudToastUi("Saved", "", HudToastUi.Phase.OUT).resolve(BUILTIN), node -> node.get("visible").getAsBoolean()));
        assertEquals(List.of("Round 2", "Fight"), texts(new HudTitleUi("Round 2", "Fight", 10, 70, 20, new UiRetainedBindings()).resolve(BUILTIN), node -> true));
        assertEquals(List.of("Hold on"), texts(new HudActionbarUi("Hold on").resolve(BUILTIN), node -> true));
        final JsonObject message = new JsonObject();
        message.addProperty("#chat_text", "hello");
        // One chat instance, id 7, whose #chat_text binding supplies the label.
        assertEquals(List.of("hello"), texts(new HudChatUi("", List.of(new UiFactoryInstances.Instance(7, message))).resolve(BUILTIN), node -> true));
        // The built-in HUD draws nothing of its own; a pack's boss bar cell does.
        assertNull(new HudRootUi(List.of("Wither"), List.of(0.25F)).resolve(BUILTIN));
        // The pack layer only sets a size on boss_health_panel, and that alone makes the bar
        // appear.
        final var program = new JsonUiProgram(JsonUiProgram.builtinFiles(), List.of(Map.of("ui/hud_screen.json",
            json("{'namespace':'hud','boss_health_panel':{'size':[182,20]}}"))));
        final JsonObject scene = new HudRootUi(List.of("Wither"), List.of(0.25F)).resolve(program);
        assertEquals(List.of("Wither"), texts(scene, node -> true));
        // A health of 0.25 comes out as a clip ratio of 0.75, that is, 1 - 0.25.
        assertTrue(nodes(scene.getAsJsonObject("root")).stream().anyMatch(node -> node.has("clip_ratio") && node.get("clip_ratio").getAsFloat() == 0.75F));
        // A pack's own sidebar in the HUD root keeps its score column.
        final var sidebar = new JsonUiProgram(JsonUiProgram.builtinFiles(), List.of(Map.of("ui/hud_screen.json", json("{'namespace':'hud',"
            + "'root_panel':{'modifications':[{'operation':'replace','control_name':'sidebar','value':[{'my_sidebar@hud.my_sidebar':{}}]}]},"
            + "'my_sidebar':{'type':'panel','controls':[{'scores':{'type':'grid','grid_item_template':'scoreboard.score_row','collection_name':'scoreboard_scores','grid_dimensions':[1,1]}}]}}"))));
        // The pack's sidebar replaces the built-in one, and its score grid yields 7 as the only
        // label.
        assertEquals(List.of("7"), texts(new HudRootUi(List.of(), List.of(), "", "", null,
            new HudRootUi.Sidebar("Kills", List.of(new ScoreboardUi.Row("Alex", 7)))).resolve(sidebar), node -> true));
    }

    @Test
    void chestSceneBindsSlotsCountsAndActions() {
        final JsonObject scene = new ContainerUi(BUILTIN).resolve(chest("Chest"));
        // The built-in chest scene resolves with no missing templates.
        assertEquals(0, scene.getAsJsonArray("missing_templates").size());
        final List<JsonObject> nodes = nodes(scene.getAsJsonObject("root"));
        // Every slot from 0 to 62 has a node with inventory actions.
        final Set<Integer> slots = nodes.stream().filter(node -> node.has("inventory_actions"))
            .map(node -> node.get("inventory_slot").getAsInt()).collect(Collectors.toSet());
        assertEquals(IntStream.range(0, 63).boxed().collect(Collectors.toSet()), slots);
        // The count label for slot 3 shows its binding of 5.
        assertTrue(nodes.stream().anyMatch(node -> "slot".equals(JsonUiProgram.string(node, "inventory_count"))
            && node.get("inventory_slot").getAsInt() == 3 && node.get("text").getAsString().equals("5")));
        assertTrue(nodes.stream().anyMatch(node -> "close".equals(JsonUiProgram.string(node, "inventory_command"))));
        assertFalse(ContainerUi.actionScope(scene, 27).subset());
        // Every container family has its built-in scene.
        for (final ContainerUi.Kind kind : ContainerUi.Kind.values()) {
            // Logical kinds get 10 container slots; the total adds the 36 player slots and the
            // extra slots that extraSlots derives from the kind's initial data.
            final int container = kind.logical() ? 10 : kind.containerSlots();
            final int size = container + 36 + kind.extraSlots(kind.initialData());
            final List<ContainerUi.Slot> all = IntStream.range(0, size).mapToObj(slot -> new ContainerUi.Slot(slot,
                Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(1)))).toList();
            // The brewing stand gets its own data, and one of its bars is expected to show a clip
            // ratio of 0.25.
            final List<Integer> data = kind == ContainerUi.Kind.BREWING_STAND ? List.of(100, 10, 20) : kind.initialData();
            final JsonObject resolved = new ContainerUi(BUILTIN).resolve(new ContainerUi.MenuView(1, kind, "", all, Map.of(), data, container));
            // The kind's name is the failure message, so a failure names the family whose scene is
            // incomplete.
            assertEquals(0, resolved.getAsJsonArray("missing_templates").size(), kind.name());
            if (kind == ContainerUi.Kind.BREWING_STAND) {
                assertTrue(nodes(resolved.getAsJsonObject("root")).stream().anyMatch(node -> node.has("clip_ratio") && node.get("clip_ratio").getAsFloat() == 0.25F));
            }
        }
    }

    @Test
    void containerFamilyRules() {
        // 10 logical slots give 18, two rows of nine, and 100 give 54.
        assertEquals(18, ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(10));
        assertEquals(54, ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(100));
        // Nine slots are rejected for a hopper.
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.Kind.HOPPER.validateContainerSlots(9));
        assertEquals(ContainerUi.Kind.BEACON, ContainerUi.Kind.fromWireId(18));
        assertEquals(1, ContainerUi.beaconState(0, List.of(2, 5, 0, 1), true));
    }

    @Test
    void playerInventoryWindowsItsRecipeBook() {
        // Three recipe cells whose first field runs from 10 to 12.
        final List<PlayerInventoryUi.Cell> cells = IntStream.range(0, 3).mapToObj(id -> new PlayerInventoryUi.Cell(10 + id, id, -1, 0, 0, 1, false, false, "", Map.of())).toList();
        final var state = new PlayerInventoryUi.State(false, false, 2, 0, 1, 0, false, "", "", "", List.of(1, 0, 0, 0), cells, "recipe_book", 0);
        // 46 slots, each with a count of 0.
        final List<ContainerUi.Slot> slots = IntStream.range(0, 46).mapToObj(slot -> new ContainerUi.Slot(slot,
            Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(0)))).toList();
        final JsonObject scene = PlayerInventoryUi.forContext(BUILTIN, false).resolve(new PlayerInventoryUi.MenuView(0, state, slots, Map.of()), Map.of());
        final List<JsonObject> nodes = nodes(scene.getAsJsonObject("root"));
        final JsonObject grid = nodes.stream().filter(node -> node.has("collection_window_key")).findFirst().orElseThrow();
        // The recipe grid's window reports three cells in the collection and a count of 1.
        assertEquals(3, grid.get("collection_size").getAsInt());
        assertEquals(1, grid.get("collection_count").getAsInt());
        // Only the cell with recipe id 10 carries recipe actions.
        assertEquals(List.of(10), nodes.stream().filter(node -> node.has("recipe_actions")).map(node -> node.get("recipe_id").getAsInt()).toList());
        // All ten of slots 0 to 8 and slot 45 have inventory actions.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 45), nodes.stream().filter(node -> node.has("inventory_actions"))
            .map(node -> node.get("inventory_slot").getAsInt()).filter(slot -> slot < 9 || slot == 45).collect(Collectors.toSet()));
        assertEquals(List.of(0, 2, 3), new UiBindings.Window(2, 2, 0, 1).indices(4));
        assertEquals(List.of(9), new UiBindings.Window(15, 4).indices(10));
    }

    @Test
    void texturesAndBitmapFontsExportToTheJavaPack() {
        // The built-in cell image is reused as the bytes of a pack texture and of a font glyph.
        final byte[] png = JsonUiProgram.builtinFile("textures/ui/cell_image.png");
        // A second layer adds an image control, a frame texture with a JSON sidecar giving a
        // nineslice size of 4, and a glyph image.
        final var program = new JsonUiProgram(List.of(JsonUiProgram.builtinFiles(), Map.of(
            "ui/t.json", json("{'namespace':'t','icon':{'type':'image','texture':'textures/ui/frame'}}"),
            "textures/ui/frame.png", png, "textures/ui/frame.json", json("{'nineslice_size':4,'base_size':[16,16]}"),
            "font/glyph_E1.png", png)));
        final JsonObject icon = program.resolve("t.icon", new HudFactoryUi("", "", Map.of()) {
        }).root();
        // The resolved texture is the hashed id of the .png path, found from the extensionless
        // name in the definition.
        assertEquals(JsonUiProgram.textureId("textures/ui/frame.png"), icon.get("texture").getAsString());
        // The nineslice size comes from the sidecar JSON beside the texture.
        assertEquals(4, icon.get("nineslice_size").getAsInt());
        assertTrue(program.textures().containsKey("textures/ui/frame.png"));
        final Map<String, byte[]> fonts = program.bitmapFontResources();
        // The exported font definition names the glyph file in lower case with a viabedrock
        // prefix.
        assertTrue(new String(fonts.get("assets/minecraft/font/default.json"), StandardCharsets.UTF_8).contains("viabedrock_glyph_e1.png"));
        final String id = JsonUiProgram.textureId("textures/ui/cell_image.png");
        // A built-in texture resolves by the path part of its id even with no extra sources.
        assertNotNull(UiTextureSources.of(List.of()).resolve(id.substring(id.indexOf(':') + 1)));
    }

    @Test
    void serverFormButtonsAnswerWithTheirIndex() {
        // The second button carries a URL image.
        final var form = object("{'type':'form','title':'Menu','content':'Pick',"
            + "'buttons':[{'text':'Warp'},{'text':'Shop','image':{'type':'url','data':'https://example.org/a.png'}}]}");
        // The URL predicate returns false for every address, and then no visible node carries a
        // texture.
        final JsonObject scene = new ServerFormUi(BUILTIN).resolve(form, url -> false);
        final ServerFormUi.Presentation presentation = ServerFormUi.presentation(scene);
        assertEquals("Menu", presentation.title());
        // Buttons are keyed by their index in the form, the value a choice answers with.
        assertEquals(Map.of(0, "Warp", 1, "Shop"), presentation.buttons());
        assertTrue(texts(scene, node -> true).containsAll(List.of("Menu", "Pick")));
        assertTrue(nodes(scene.getAsJsonObject("root")).stream().noneMatch(node -> node.has("texture") && node.get("visible").getAsBoolean()));
    }

    @Test
    void furnaceRecipeBookOffersItsRecipeActions() {
        // 39 slots, with slot 1 holding 4.
        final List<ContainerUi.Slot> slots = IntStream.range(0, 39).mapToObj(slot -> new ContainerUi.Slot(slot,
            Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(slot == 1 ? 4 : 0)))).toList();
        // Two recipes, with ids 5 and 6.
        final List<CookingUi.Recipe> catalog = List.of(new CookingUi.Recipe(5, 50, 0, true, "Glass", 0, Map.of()),
            new CookingUi.Recipe(6, 60, 0, true, "Brick", 2, Map.of()));
        // The book's last list holds only 6, and only recipe 6 gets actions below.
        final var book = new CookingUi.Book(2, false, 0, false, 0, 1, 1, "", "", new CookingUi.Selection("", -1), catalog, List.of(6));
        final var menu = new CookingUi.MenuView(2, CookingUi.Family.SMOKER, "Smoker", slots, Map.of(), new CookingUi.Progress(50, 100, 0, 200), book);
        final JsonObject scene = CookingUi.forContext(BUILTIN, CookingUi.Family.SMOKER).resolve(menu, BundleTooltipUi.View.inactive(),
            CookingUi.QuantitySelection.inactive(), null);
        // Recipe 6 offers exactly the select and secondary buttons.
        assertEquals(Map.of(6, Set.of("button.recipe_select", "button.recipe_secondary")), CookingUi.actionScope(scene, book).actions());
        final List<JsonObject> nodes = nodes(scene.getAsJsonObject("root"));
        assertTrue(nodes.stream().anyMatch(node -> node.has("clip_ratio") && node.get("clip_ratio").getAsFloat() == 0.5F));
        assertTrue(nodes.stream().anyMatch(node -> node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == 1 && "4".equals(JsonUiProgram.string(node, "text"))));
        // The furnace resolver rejects a smoker menu.
        assertThrows(IllegalArgumentException.class, () -> CookingUi.forContext(BUILTIN, CookingUi.Family.FURNACE).resolve(menu,
            BundleTooltipUi.View.inactive(), CookingUi.QuantitySelection.inactive(), null));
    }

    @Test
    void npcDialogueAndEditorScenes() {
        final var resolver = new NpcDialogueUi(BUILTIN);
        // One button, with action 3.
        final JsonObject dialogue = resolver.resolveDialogue(object("{'response_id':'npc:1','name':'Bob','dialogue':'Hi','buttons':[{'text':'Trade','action':3}]}"));
        assertEquals("Bob", dialogue.getAsJsonObject("conversation").get("title").getAsString());
        // The dialogue holds the button's action 3 and one more node with action -1.
        assertEquals(Set.of(3, -1), nodes(dialogue.getAsJsonObject("root")).stream().filter(node -> node.has("action"))
            .map(node -> node.get("action").getAsInt()).collect(Collectors.toSet()));
        final var state = new NpcEditorState(object("{'response_id':'npc:1','name':'Bob','dialogue':'Hi','actions':[]}"));
        final Predicate<JsonObject> input = node -> node.has("input");
        // The editor starts with two text inputs.
        assertEquals(2, nodes(resolver.resolve(state).getAsJsonObject("root")).stream().filter(input).count());
        assertEquals("npc.name", resolver.placeholder(state, 0));
        // Adding an action brings inputs 2 and 3.
        state.activate("add_action", -1);
        assertEquals(Set.of(2, 3), nodes(resolver.resolve(state).getAsJsonObject("root")).stream().filter(input)
            .map(node -> node.getAsJsonObject("input").get("index").getAsInt()).collect(Collectors.toSet()));
        // Writing to input 2 succeeds.
        assertTrue(state.setText(2, "Go"));
        // Cancelling twice leaves the editor closed.
        state.cancel();
        state.cancel();
        assertTrue(state.closed());
        final List<NpcEditorState.Update> updates = new ArrayList<>();
        state.drainUpdates().forEach(updates::add);
        // The drained updates are two action sets followed by the closing commands, in that order.
        assertEquals(List.of(NpcEditorState.Type.SET_ACTIONS, NpcEditorState.Type.SET_ACTIONS, NpcEditorState.Type.EXECUTE_CLOSING_COMMANDS),
            updates.stream().map(NpcEditorState.Update::type).toList());
        // The second action set carries the text written into input 2.
        assertTrue(updates.get(1).data().contains("\"Go\""));
    }

    @Test
    void dataDrivenScreenReadsItsValuesLive() {
        // A root under ddui/root declares test:menu with a header text, a text bound to the
        // store's greeting, and a button whose click is bound to go.
        final var screens = new DataDrivenScreenUi(List.of(JsonUiProgram.builtinFiles(), Map.of("ddui/root/test.json", json(
            "{'minecraft:ui-root':{'description':{'identifier':'test:menu'},'layout':{'markup':[{'component':'Form.Text','attribs':{'text':'Title','type':'header'}},"
                + "{'component':'Form.Text','attribs':{'text':{'$path':'$.store.greeting.getString'}}},"
                + "{'component':'Form.Button','attribs':{'label':'Go','onClick':{'$path':'$.store.go.action'}}}]}}}"))));
        // The value lookup gives "Hello" only for greeting, and text passes through unchanged.
        final var form = screens.resolve("test:menu", null, (store, property, path) -> property.equals("greeting") ? "Hello" : null, text -> text);
        // The header text becomes the title and does not reappear among the elements.
        assertEquals("Title", form.title());
        assertEquals(List.of(new DataDrivenScreenUi.Text("Hello", false, ""),
            new DataDrivenScreenUi.Button("Go", "", new DataDrivenScreenUi.Binding("store", "go", ""), false, false)), form.elements());
        // An identifier that no root declares resolves to null.
        assertNull(screens.resolve("test:other", null, (store, property, path) -> null, text -> text));
    }

    @Test
    void expressionRules() {
        final Map<String, JsonElement> values = Map.of("#a", new JsonPrimitive(3), "#t", new JsonPrimitive("hello world"));
        // With #a = 3, 3 + 1 = 4 > 3 is true, and 3 = 2 is false, so its not is true; both
        // together give true.
        assertEquals(new JsonPrimitive(true), UiExpression.evaluate("((#a + 1) > 3 and not (#a = 2))", values::get));
        // Multiplying a format string by a value formats it: %.4s cuts "hello world" to "hell".
        assertEquals(new JsonPrimitive("hell"), UiExpression.evaluate("('%.4s' * #t)", values::get));
        // Subtracting a string removes it: "hello world" - " world" is "hello".
        assertEquals(new JsonPrimitive("hello"), UiExpression.evaluate("(#t - ' world')", values::get));
        // An unclosed expression throws.
        assertThrows(IllegalArgumentException.class, () -> UiExpression.evaluate("(#a +", values::get));
        // The string "false" and the number 0 are false, while a string like "yes" is true.
        assertFalse(UiExpression.truth(new JsonPrimitive("false")));
        assertFalse(UiExpression.truth(new JsonPrimitive(0)));
        assertTrue(UiExpression.truth(new JsonPrimitive("yes")));
    }
}
