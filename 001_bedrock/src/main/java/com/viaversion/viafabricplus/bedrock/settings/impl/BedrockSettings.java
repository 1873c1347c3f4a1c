/*
 * Creates the Bedrock settings group and owns every setting in it, exposing each through an
 * accessor for the rest of the mod. The constructor registers five action buttons first (account,
 * dressing room, servers, LAN, feel preset), then the stored toggles and choices with their
 * defaults. It ends by tying seven booleans into the feel preset list. replaceDefaultPort rewrites
 * a server address for the latest Bedrock version.
 */
package com.viaversion.viafabricplus.bedrock.settings.impl;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.BedrockDressingRoomScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockLanScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockServersScreen;
import com.viaversion.viafabricplus.bedrock.settings.base.ActionSetting;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionDuration;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionPosition;
import com.viaversion.viafabricplus.bedrock.settings.base.FeelPreset;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeUiScale;
import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;
import com.viaversion.viafabricplus.bedrock.settings.base.ResourcePackDownloads;
import com.viaversion.viafabricplus.bedrock.settings.base.ResourceReloadingBooleanSetting;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

public final class BedrockSettings {
    private final BooleanSetting replaceDefaultPort;
    private final BooleanSetting muteEmoteChat;
    private final BooleanSetting alwaysUseJavaHand;
    private final BooleanSetting allowCameraShake;
    private final BooleanSetting nativeMouseSensitivity;
    private final EnumSetting<NativeUiScale> nativeUiScale;
    private final BooleanSetting nativeInventoryScreens;
    /**
     * Kept as its concrete type because it is built here rather than through registerBoolean; the
     * accessor still exposes it as BooleanSetting.
     */
    private final ResourceReloadingBooleanSetting bedrockFonts;
    private final BooleanSetting nativeNameTags;
    private final BooleanSetting nativeSidebar;
    private final EnumSetting<NativeCookingControlStyle> nativeCookingControls;
    private final ParticleViewDistanceSetting particleViewDistance;
    private final BooleanSetting captions;
    private final BooleanSetting hideOwnCaptions;
    private final BooleanSetting hideAmbientCaptions;
    private final EnumSetting<CaptionDuration> captionDuration;
    private final EnumSetting<CaptionPosition> captionPosition;
    /**
     * Pairs each feel setting with its Bedrock-preset value; FeelPreset reads and writes the
     * settings only through this list and holds no state of its own.
     */
    private final List<FeelPreset.Choice> feelChoices;
    private final EnumSetting<ResourcePackDownloads> resourcePackDownloads;

    public BedrockSettings() {
        // Every setting below is registered into this one group, keyed by the string passed at
        // registration.
        final SettingGroup group = ViaFabricPlus.api().settings().register("bedrock");

        // The label is a method reference rather than a fixed Component, so it comes from
        // accountName when it is asked for, not at construction.
        group.register("account", new ActionSetting(
            Component.translatable("bedrock_settings.viafabricplus.account"),
            BedrockSettings::accountName,
            () -> ViaFabricPlusBedrock.impl().account().login()
        ));
        // Each click builds a new screen and hands it the screen open at that moment.
        group.register("dressing_room", new ActionSetting(
            Component.translatable("bedrock_settings.viafabricplus.dressing_room"),
            () -> Component.translatable("bedrock_settings.viafabricplus.dressing_room.open"),
            () -> new BedrockDressingRoomScreen().open(Minecraft.getInstance().gui.screen())
        ));
        // The Bedrock server list and the LAN games open the same way.
        group.register("servers", new ActionSetting(
            Component.translatable("bedrock_settings.viafabricplus.servers"),
            () -> Component.translatable("bedrock_settings.viafabricplus.dressing_room.open"),
            () -> new BedrockServersScreen().open(Minecraft.getInstance().gui.screen())
        ));
        // Shares the dressing room's open label key, as the servers entry does.
        group.register("lan", new ActionSetting(
            Component.translatable("bedrock_settings.viafabricplus.lan"),
            () -> Component.translatable("bedrock_settings.viafabricplus.dressing_room.open"),
            () -> new BedrockLanScreen().open(Minecraft.getInstance().gui.screen())
        ));
        // Flips every Bedrock-feel setting below at once; the button's label reports the active preset.
        group.register("feel_preset", new ActionSetting(
            Component.translatable("bedrock_settings.viafabricplus.feel_preset"),
            this::feelPresetName,
            this::applyNextFeelPreset
        ));

        // On by default; read by replaceDefaultPort below.
        this.replaceDefaultPort = group.registerBoolean("replace_default_port", true);
        // Defaults to ASK, whose choice() is null.
        this.resourcePackDownloads = group.registerEnum("resource_pack_downloads", ResourcePackDownloads.ASK);
        this.muteEmoteChat = group.registerBoolean("mute_emote_chat", false);
        this.alwaysUseJavaHand = group.registerBoolean("always_use_java_hand", false);
        this.allowCameraShake = group.registerBoolean("allow_camera_shake", true);
        this.nativeMouseSensitivity = group.registerBoolean("native_mouse_sensitivity", true);
        this.nativeUiScale = group.registerEnum("native_ui_scale", NativeUiScale.DEFAULT);
        this.nativeInventoryScreens = group.registerBoolean("native_inventory_screens", true);
        // `register` instead of `registerBoolean` because the setting reloads resources on change.
        this.bedrockFonts = new ResourceReloadingBooleanSetting("bedrock_fonts", true);
        // Uses the same string the setting itself writes and reads in its JSON object, so both
        // keys agree.
        group.register("bedrock_fonts", this.bedrockFonts);
        this.nativeNameTags = group.registerBoolean("native_name_tags", true);
        this.nativeSidebar = group.registerBoolean("native_sidebar", true);
        this.nativeCookingControls = group.registerEnum("native_cooking_controls", NativeCookingControlStyle.MOUSE_AND_KEYBOARD);
        // Built directly and registered by hand, like bedrockFonts, so the field keeps its
        // concrete type for the accessor.
        this.particleViewDistance = new ParticleViewDistanceSetting();
        group.register("particle_view_distance", this.particleViewDistance);
        this.captions = group.registerBoolean("captions", false);
        this.hideOwnCaptions = group.registerBoolean("hide_own_captions", false);
        this.hideAmbientCaptions = group.registerBoolean("hide_ambient_captions", false);
        this.captionDuration = group.registerEnum("caption_duration", CaptionDuration.ONE_AND_A_HALF_SECONDS);
        this.captionPosition = group.registerEnum("caption_position", CaptionPosition.TOP_RIGHT);
        // Must follow the assignments of every setting it references. Under BEDROCK the first six
        // become true and alwaysUseJavaHand false; JAVA inverts all seven. If only nativeSidebar
        // differs from the Bedrock values, neither preset matches, the label reads custom, and a
        // click applies BEDROCK. Because bedrockFonts is included, switching presets can also
        // reload resources.
        this.feelChoices = List.of(
            new FeelPreset.Choice(this.nativeInventoryScreens, true),
            new FeelPreset.Choice(this.bedrockFonts, true),
            new FeelPreset.Choice(this.nativeNameTags, true),
            new FeelPreset.Choice(this.nativeSidebar, true),
            new FeelPreset.Choice(this.allowCameraShake, true),
            new FeelPreset.Choice(this.nativeMouseSensitivity, true),
            new FeelPreset.Choice(this.alwaysUseJavaHand, false)
        );
    }

    /**
     * Recomputes the preset on each call, so the button label follows settings that were changed
     * one by one.
     */
    private net.minecraft.network.chat.Component feelPresetName() {
        return FeelPreset.component(FeelPreset.current(this.feelChoices));
    }

    /**
     * Moves BEDROCK to JAVA, and any other state (JAVA or custom) to BEDROCK.
     */
    private void applyNextFeelPreset() {
        FeelPreset.applyNext(this.feelChoices);
    }

    /**
     * A null display name shows the login prompt key instead.
     */
    private static net.minecraft.network.chat.Component accountName() {
        final String name = ViaFabricPlusBedrock.impl().account().displayName();
        return name != null
            ? net.minecraft.network.chat.Component.nullToEmpty(name)
            : net.minecraft.network.chat.Component.translatable("bedrock_settings.viafabricplus.account.login");
    }

    /**
     * Appends 19132 only when the setting is on, the version equals BEDROCK_LATEST and the address
     * holds no colon. So somehost becomes somehost:19132, while somehost:19133 comes back
     * unchanged, as does any address with a colon, such as a bare IPv6 literal. Every address for
     * other versions is also unchanged. The setting is read via
     * ViaFabricPlusBedrock.impl().settings(), not through the field.
     */
    public String replaceDefaultPort(final String address, final ProtocolVersion version) {
        if (ViaFabricPlusBedrock.impl().settings().replaceDefaultPort().isActive()
            && Objects.equals(version, BedrockProtocolVersion.BEDROCK_LATEST)
            && !address.contains(":")) {
            return address + ":19132";
        }
        return address;
    }

    public BooleanSetting replaceDefaultPort() {
        return this.replaceDefaultPort;
    }

    public BooleanSetting alwaysUseJavaHand() {
        return this.alwaysUseJavaHand;
    }

    public BooleanSetting allowCameraShake() {
        return this.allowCameraShake;
    }

    public BooleanSetting nativeMouseSensitivity() {
        return this.nativeMouseSensitivity;
    }

    public BooleanSetting muteEmoteChat() {
        return this.muteEmoteChat;
    }

    public EnumSetting<ResourcePackDownloads> resourcePackDownloads() {
        return this.resourcePackDownloads;
    }

    public EnumSetting<NativeUiScale> nativeUiScale() {
        return this.nativeUiScale;
    }

    public BooleanSetting nativeInventoryScreens() {
        return this.nativeInventoryScreens;
    }

    /**
     * Changes made through this handle still reload resources when a Bedrock pack source is
     * active.
     */
    public BooleanSetting bedrockFonts() {
        return this.bedrockFonts;
    }

    public BooleanSetting nativeNameTags() {
        return this.nativeNameTags;
    }

    public BooleanSetting nativeSidebar() {
        return this.nativeSidebar;
    }

    public EnumSetting<NativeCookingControlStyle> nativeCookingControls() {
        return this.nativeCookingControls;
    }

    public ParticleViewDistanceSetting particleViewDistance() {
        return this.particleViewDistance;
    }

    public BooleanSetting captions() {
        return this.captions;
    }

    public BooleanSetting hideOwnCaptions() {
        return this.hideOwnCaptions;
    }

    public BooleanSetting hideAmbientCaptions() {
        return this.hideAmbientCaptions;
    }

    public EnumSetting<CaptionDuration> captionDuration() {
        return this.captionDuration;
    }

    public EnumSetting<CaptionPosition> captionPosition() {
        return this.captionPosition;
    }
}
