/*
 * Exercises the server-screen paths end to end with live sessions. Translator messages are
 * received on their channels and the resulting screen is read from the game's GUI. The
 * click-action packets the client sent back are then read through answers. The press helper
 * extracts one frame so the screen has a layout, then scans it and clicks the control bound to a
 * given action. Where a scene is expected, tests publish an empty UI program context; finally
 * blocks clear it, close any screen and close the session. One test swaps the resource manager and
 * one changes a setting, and both are restored afterwards.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;
import com.viaversion.viafabricplus.bedrock.render.BedrockEntityRenderer;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockServerSettings;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeUiScale;
import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server screens as the program joins them: the translator's payload reaches the receiver the
 * entry class registers, the screen opens, and pressing it answers the server.
 */
class BedrockScreenJoinsTest {

    /**
     * Brings up the translator joins once for the class, before any session is opened.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /** The click actions the client sent on its connection. */
    private static List<ServerboundCustomClickActionPacket> answers() {
        // The tests treat each call as draining: a bare call discards earlier packets, and a later
        // call's size counts only packets sent since then.
        return TranslatorJoins.sent(ServerboundCustomClickActionPacket.class);
    }

    /** Clicks the scene's control that answers with this action, as laid out in one frame. */
    private static void press(final NativeUiSceneScreen screen, final int action) {
        // One frame is extracted first so the screen has laid out its scene; the at lookups below
        // read that layout.
        screen.extractRenderState(new GuiGraphicsExtractor(Minecraft.getInstance(), new GuiRenderState(), 0, 0), 0, 0, 0);
        // Probes every second point of the screen area, so any control at least two units wide and
        // tall is found; the first hit in column order is pressed.
        for (int x = 0; x < screen.width; x += 2) {
            for (int y = 0; y < screen.height; y += 2) {
                final NativeUiScene.Node node = screen.at(x, y);
                if (node != null && node.action() == action) {
                    // A click followed by a release at the same point, since the scene screen
                    // activates a control only on a release over it.
                    screen.mouseClicked(new MouseButtonEvent(x, y, 0, 0), false);
                    screen.mouseReleased(new MouseButtonEvent(x, y, 0, 0));
                    return;
                }
            }
        }
        // Reached only when no sampled point holds a node with that action; the failure names the
        // action.
        fail("no control answers " + action);
    }

    /**
     * An action form shows as the UI program's scene; its first button, clicked, answers the form
     * with its index and closes it. Without a published program the server is asked for the
     * ordinary controls instead.
     */
    @Test
    void formOpensAsSceneAndItsButtonAnswers() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final String form = "{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"Pick\",\"buttons\":[{\"text\":\"Warp\"}]}";
            // With context 0 and no program published, form 3 does not open as a scene; the client
            // answers on viabedrock:form/3 with fallback set, asking for the ordinary controls.
            receive(session, NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(0, 3, form));
            final ServerboundCustomClickActionPacket fallback = answers().getFirst();
            assertEquals("viabedrock:form/3", fallback.id().toString());
            assertEquals(true, ((CompoundTag) fallback.payload().orElseThrow()).getBooleanOr("fallback", false));

            // Once a program is published, its context id makes the same form, now id 7, open as a
            // scene screen.
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            receive(session, NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(context, 7, form));
            final NativeUiSceneScreen screen = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
            // Action 0 is the first button's index; the answer carries it as button_id on the
            // form's own id.
            press(screen, 0);
            final List<ServerboundCustomClickActionPacket> answers = answers();
            assertEquals(1, answers.size());
            assertEquals("viabedrock:form/7", answers.getFirst().id().toString());
            assertEquals(0, ((CompoundTag) answers.getFirst().payload().orElseThrow()).getIntOr("button_id", -1));
            assertNull(minecraft.gui.screen());
        } finally {
            BedrockUiContext.clear();
            // Resetting the screen in finally keeps a failed test from leaving a screen open for
            // the next one.
            minecraft.gui.setScreen(null);
            session.close();
        }
    }

    /**
     * An NPC dialogue shows as the UI program's scene; its close button answers exit on the
     * dialogue's response id and closes it.
     */
    @Test
    void npcDialogueOpensAsSceneAndItsCloseButtonAnswers() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            receive(session, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, "npc:1",
                    "{\"response_id\":\"npc:1\",\"name\":\"Bob\",\"dialogue\":\"Hi\",\"buttons\":[{\"text\":\"Trade\",\"action\":3}]}"));
            // Action -1 selects the dialogue's close control rather than the Trade button; its
            // answer is exit on the response id npc:1.
            press(assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen()), -1);
            final List<ServerboundCustomClickActionPacket> answers = answers();
            assertEquals(1, answers.size());
            assertEquals("npc:1", answers.getFirst().id().toString());
            assertTrue(((CompoundTag) answers.getFirst().payload().orElseThrow()).getBooleanOr("exit", false));
            assertNull(minecraft.gui.screen());
        } finally {
            BedrockUiContext.clear();
            minecraft.gui.setScreen(null);
            session.close();
        }
    }

    /**
     * An NPC dialogue whose scene holds an actor portrait draws there the NPC the translator names,
     * from the server pack's actor, through the GUI actor renderer; an actor no pack defines is
     * left out and its dialogue stays open.
     */
    @Test
    void npcDialogueDrawsItsActorInThePortrait() throws Exception {
        // Builds a pack in memory with a manifest and resources module, a client entity named
        // test:npc, and an NPC screen whose panel holds a 40 by 80 custom control drawn by the
        // actor portrait renderer.
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"format_version\":2,\"header\":{\"name\":\"Npc\",\"uuid\":\"5f3a9d2e-0c4b-4b8e-9a57-1d2c3b4a5e70\",\"version\":[1,0,0]},"
                + "\"modules\":[{\"type\":\"resources\",\"uuid\":\"6a4b0e3f-1d5c-4c9f-8b68-2e3d4c5b6f71\",\"version\":[1,0,0]}]}");
        pack.putString("entity/npc.entity.json", "{\"format_version\":\"1.10.0\",\"minecraft:client_entity\":{\"description\":{\"identifier\":\"test:npc\"}}}");
        pack.putString("ui/npc_interact_screen.json", "{\"namespace\":\"npc_interact\",\"npc_screen\":{\"type\":\"panel\",\"controls\":[{\"portrait\":"
                + "{\"type\":\"custom\",\"renderer\":\"actor_portrait_renderer\",\"size\":[40,80]}}]}}");
        // Exports the pack, accepting every resource, and serves it as the game's only pack; the
        // previous manager is kept so finally can restore it.
        final Content exported = BedrockResourcePackPayloads.export("1.26.60", List.of(new ResourcePack(pack)), accepted -> true);
        final Minecraft minecraft = Minecraft.getInstance();
        final ResourceManager resources = minecraft.getResourceManager();
        minecraft.setResourceManager(() -> Stream.of(TranslatorJoins.pack(exported::get)));
        final ExampleClient.Session session = ExampleClient.Session.open();
        final List<EntityRenderState> drawn = new ArrayList<>();
        try {
            BedrockEntityRenderer.context(TranslatorJoins.rendererContext());
            // Spawns actor 6 as test:npc in the session; the dialogue below names it through its
            // actor field.
            TranslatorJoins.actor(session, new UUID(1, 2), new UUID(3, 4), false, 6L, "test:npc");
            // The program is built from the accepted resource layers, so it includes the pack's
            // NPC screen layout.
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(BedrockAcceptedResources.archive(minecraft.getResourceManager()).orElseThrow().layers()));
            receive(session, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, "npc:1",
                    "{\"response_id\":\"npc:1\",\"name\":\"Bob\",\"dialogue\":\"Hi\",\"buttons\":[],\"actor\":6}"));
            // The entity override records each render state the portrait asks to draw instead of
            // drawing it.
            final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0) {
                @Override
                public void entity(final EntityRenderState state, final float scale, final Vector3f translation, final Quaternionf rotation,
                                   final Quaternionf overrideCameraAngle, final int x0, final int y0, final int x1, final int y1) {
                    drawn.add(state);
                }
            };
            assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen()).extractRenderState(graphics, 0, 0, 0);
            assertEquals(1, drawn.size());
            // The one recorded state resolves to the GUI actors renderer, showing the portrait
            // went through it.
            assertSame(BedrockEntityRenderer.guiActors(), BedrockEntityRenderer.renderer(drawn.getFirst(), null));

            // Actor 7 is test:spider, an entity no pack defines.
            TranslatorJoins.actor(session, new UUID(5, 6), new UUID(7, 8), false, 7L, "test:spider");
            receive(session, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, "npc:2",
                    "{\"response_id\":\"npc:2\",\"name\":\"Sid\",\"dialogue\":\"Hi\",\"buttons\":[],\"actor\":7}"));
            final Screen spider = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
            // Discards the answers sent so far, so the check below sees only what drawing the
            // spider dialogue sends.
            answers();
            // Drawing this dialogue adds no entity, sends nothing and keeps the screen open; the
            // count stays at the one from the first dialogue.
            spider.extractRenderState(graphics, 0, 0, 0);
            assertSame(spider, minecraft.gui.screen());
            assertTrue(answers().isEmpty());
            assertEquals(1, drawn.size());
        } finally {
            BedrockUiContext.clear();
            minecraft.gui.setScreen(null);
            session.close();
            // Restored last, after the session is closed.
            minecraft.setResourceManager(resources);
        }
    }

    /**
     * A settings screen opened in a Bedrock world asks the server for its settings form; the form
     * that arrives becomes a button, which shows it as a scene, and leaving the scene sends its
     * state and goes back to the settings screen.
     */
    @Test
    void serverSettingsFormBecomesAButtonThatShowsIt() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        // An anonymous Screen subclass with no widgets of its own, titled Options; the server
        // settings button is attached to it.
        final Screen settings = new Screen(Component.literal("Options")) {
        };
        try {
            // A level is set so the settings screen is opened in a world; finally sets it back to
            // null.
            minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
            minecraft.gui.setScreen(settings);
            // Opening sends a request on viabedrock:server_settings, and no button exists until a
            // form arrives.
            BedrockServerSettings.open(settings);
            assertEquals("viabedrock:server_settings", answers().getFirst().id().toString());
            assertNull(BedrockServerSettings.button(settings));

            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            // Form id 5 arrives with one toggle; its reply later goes out on
            // viabedrock:server_settings/5.
            receive(session, ServerSettingsFormMessage.CHANNEL, ServerSettingsFormMessage.TYPE, new ServerSettingsFormMessage(context, 5,
                    "{\"type\":\"custom_form\",\"title\":\"Server\",\"content\":[{\"type\":\"toggle\",\"text\":\"PvP\",\"default\":true}]}"));
            // Pressing the new button with a key event opens the form as a scene screen.
            BedrockServerSettings.button(settings).onPress(new KeyEvent(257, 0, 0));
            final NativeUiSceneScreen scene = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
            // Escape leaves the scene: the settings screen comes back and exactly one answer is
            // sent.
            scene.keyPressed(new KeyEvent(256, 0, 0));
            assertSame(settings, minecraft.gui.screen());
            final List<ServerboundCustomClickActionPacket> answers = answers();
            assertEquals(1, answers.size());
            assertEquals("viabedrock:server_settings/5", answers.getFirst().id().toString());
        } finally {
            // Removes what BedrockServerSettings attached to the settings screen before the
            // context, screen and level are reset.
            BedrockServerSettings.close(settings);
            BedrockUiContext.clear();
            minecraft.gui.setScreen(null);
            minecraft.level = null;
            session.close();
        }
    }

    /**
     * A data-driven screen opens with a field per bound text input; typing into it sends the edit,
     * and backspace presses the close binding, which closes the screen.
     */
    @Test
    void dataDrivenScreenOpensAndSendsItsEdits() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            // Both bindings are in the store namespace; their names, name and close, appear as
            // property in the answers.
            final DataDrivenScreenUi.Binding name = new DataDrivenScreenUi.Binding("store", "name", "");
            final DataDrivenScreenUi.Binding close = new DataDrivenScreenUi.Binding("store", "close", "");
            // Screen id 4 with one text field bound to name, plus the close binding; answers go to
            // viabedrock:ddui/4.
            receive(session, DataDrivenScreenMessage.CHANNEL, DataDrivenScreenMessage.TYPE, new DataDrivenScreenMessage(4, 10L,
                    new DataDrivenScreenUi.Form("Profile", List.of(new DataDrivenScreenUi.TextField("Name", "", name, "", false)), close)));
            final Screen screen = minecraft.gui.screen();
            assertEquals("BedrockDataDrivenScreen", screen.getClass().getSimpleName());
            // The first EditBox among the children is the Name field, since the form holds one
            // input.
            final EditBox field = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            field.setValue("Steve");
            // Backspace with no focused field reaches the screen, which presses the close binding
            // and closes.
            screen.keyPressed(new KeyEvent(259, 0, 0));
            assertNull(minecraft.gui.screen());

            final List<ServerboundCustomClickActionPacket> answers = answers();
            // Two answers in order: the set of Steve on name from setValue, then the press of
            // close.
            assertEquals(2, answers.size());
            final CompoundTag edit = (CompoundTag) answers.get(0).payload().orElseThrow();
            assertEquals("viabedrock:ddui/4", answers.get(0).id().toString());
            assertEquals("set", edit.getStringOr("op", ""));
            assertEquals("Steve", edit.getStringOr("value", ""));
            assertEquals("name", edit.getStringOr("property", ""));
            final CompoundTag press = (CompoundTag) answers.get(1).payload().orElseThrow();
            assertEquals("press", press.getStringOr("op", ""));
            assertEquals("close", press.getStringOr("property", ""));
        } finally {
            minecraft.gui.setScreen(null);
            session.close();
        }
    }

    /** The native UI scale setting moves the native screens one GUI scale step down or up. */
    @Test
    void nativeUiScaleSettingStepsTheViewportScale() {
        // Reads the setting from JSON, then checks the viewport it produces.
        final EnumSetting<NativeUiScale> setting = ViaFabricPlusBedrock.impl().settings().nativeUiScale();
        final int guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        try {
            setting.read(JsonParser.parseString("{\"native_ui_scale\":\"LARGER\"}").getAsJsonObject());
            // LARGER gives one step above the window's scale, so GUI scale 2 becomes 3, and the
            // render scale is their ratio, 3 / 2 = 1.5.
            assertEquals(guiScale + 1, NativeUiViewport.current().scale());
            assertEquals((guiScale + 1) / (float) guiScale, NativeUiViewport.current().renderScale());
        } finally {
            // Reset to DEFAULT even when an assertion fails, since the setting persists beyond
            // this test.
            setting.read(JsonParser.parseString("{\"native_ui_scale\":\"DEFAULT\"}").getAsJsonObject());
        }
    }
}
