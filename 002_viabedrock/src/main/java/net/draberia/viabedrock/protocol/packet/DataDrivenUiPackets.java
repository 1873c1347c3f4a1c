/*
 * Translates Bedrock data-driven UI packets into Java dialogs or into messages on a custom
 * channel, and turns the client's answers back into Bedrock data-store updates. Show, data-store
 * and reload packets update DataDrivenUiStorage and then call present. present resolves the
 * screen's form from the resource-pack UI using the stored values. It then sends either a native
 * channel message or a SHOW_DIALOG built by dialog. Client answers come back through
 * handleResponse or handleEdit, which compare them with the form last presented. They send
 * DATA_STORE updates through set, then close or re-present. close clears the client view and
 * reports the reason to the server through sendClosed.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5.NbtConverter_v1_21_5;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;
import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Dialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.CustomAllAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.NoticeDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.BooleanInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.NumberRangeInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.SingleOptionInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.TextInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.serializer.DialogSerializer;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.DataDrivenScreenClosedReason;
import net.draberia.viabedrock.protocol.model.DataStoreAction;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.DataDrivenUiStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Static-only holder for the packet handlers. Every Bedrock packet it handles is cancelled, and
 * any reply is built as a new packet.
 */
public final class DataDrivenUiPackets {

    /**
     * handleResponse claims only custom payload ids that start with this prefix. Once it claims
     * one, it returns true even when it ignores the contents.
     */
    public static final String RESPONSE_PREFIX = "viabedrock:ddui/";

    private DataDrivenUiPackets() {
    }

    /**
     * Wires four clientbound Bedrock packets to the handlers below. Reload rebuilds the UI
     * definitions and then re-presents with resend set, so an open screen is sent again even if
     * its form did not change.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.DATA_STORE, null, DataDrivenUiPackets::handleDataStore);
        protocol.registerClientbound(ClientboundBedrockPackets.DATA_DRIVEN_UI_SHOW_SCREEN, null, DataDrivenUiPackets::handleShowScreen);
        protocol.registerClientbound(ClientboundBedrockPackets.DATA_DRIVEN_UI_CLOSE_SCREEN, null, DataDrivenUiPackets::handleCloseScreen);

        protocol.registerClientbound(ClientboundBedrockPackets.DATA_DRIVEN_UI_RELOAD, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            user.get(ResourcePackStorage.class).reloadDataDrivenScreenUi();
            present(user, true);
        });
    }

    /**
     * Applies each data-store action in the order received, then calls present without resend. The
     * screen is refreshed only when a form was already presented and the resolved form now
     * differs.
     */
    static void handleDataStore(final PacketWrapper wrapper) {
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final DataDrivenUiStorage storage = user.get(DataDrivenUiStorage.class);
        for (final DataStoreAction action : wrapper.read(BedrockTypes.DATA_STORE_ACTION_ARRAY)) {
            storage.apply(action);
        }
        present(user, false);
    }

    /**
     * Reads the screen id and form id, then an instance id that is present only when a boolean
     * flag precedes it. A busy player gets UserBusy and an undefined screen id gets InvalidForm,
     * both reported to the server without opening anything. Otherwise any open container is
     * closed, the screen is recorded in storage and presented with resend.
     */
    static void handleShowScreen(final PacketWrapper wrapper) {
        wrapper.cancel();
        final String screenId = wrapper.read(BedrockTypes.STRING);
        final long formId = wrapper.read(BedrockTypes.UNSIGNED_INT_LE);
        final Long instanceId = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.UNSIGNED_INT_LE) : null;

        final UserConnection user = wrapper.user();
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        if (inventory.isNonInventoryScreenOpen()) {
            sendClosed(user, formId, DataDrivenScreenClosedReason.UserBusy);
            return;
        }
        if (!user.get(ResourcePackStorage.class).getDataDrivenScreenUi().defines(screenId)) {
            sendClosed(user, formId, DataDrivenScreenClosedReason.InvalidForm);
            return;
        }
        inventory.closeContainerForForm();
        user.get(DataDrivenUiStorage.class).open(screenId, formId, instanceId);
        present(user, true);
    }

    static void handleCloseScreen(final PacketWrapper wrapper) {
        wrapper.cancel();
        // An absent form id means close whatever is open, reported as ProgrammaticCloseAll. A
        // given id is compared with the open screen's id, and the packet is ignored when nothing
        // is open or the ids differ.
        final Long formId = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.UNSIGNED_INT_LE) : null;
        final DataDrivenUiStorage storage = wrapper.user().get(DataDrivenUiStorage.class);
        final DataDrivenUiStorage.Screen screen = storage.screen();
        if (screen == null || formId != null && formId != screen.formId()) return;
        close(wrapper.user(), formId == null ? DataDrivenScreenClosedReason.ProgrammaticCloseAll : DataDrivenScreenClosedReason.ProgrammaticClose);
    }

    /**
     * Returns false only for foreign payload ids, so the caller can keep looking for another
     * handler.
     */
    public static boolean handleResponse(final PacketWrapper wrapper, final String customPayloadId, final CompoundTag data) {
        if (!customPayloadId.startsWith(RESPONSE_PREFIX)) return false;
        wrapper.cancel();

        final UserConnection user = wrapper.user();
        final DataDrivenUiStorage storage = user.get(DataDrivenUiStorage.class);
        final DataDrivenUiStorage.Screen screen = storage.screen();
        // The payload id must equal the current screen's response identifier. An answer to a
        // screen that has since closed or been replaced therefore changes nothing.
        if (data == null || screen == null || screen.presented() == null || !customPayloadId.equals(screen.responseIdentifier())) return true;

        if (data.contains("edit")) {
            // Edits are only honoured from the native frontend.
            if (screen.nativeFrontend()) {
                handleEdit(user, storage, screen, data);
            }
            return true;
        }

        // Values are keyed "e" plus the control's index, the same keys dialog assigns. The index
        // therefore refers to the presented form that the dialog was built from.
        final List<DataDrivenScreenUi.Element> controls = screen.presented().controls();
        for (int i = 0; i < controls.size(); i++) {
            final String key = "e" + i;
            // Absent keys leave the control unchanged.
            if (!data.contains(key)) continue;
            switch (controls.get(i)) {
                case DataDrivenScreenUi.Toggle toggle when toggle.binding() != null -> {
                    // An update is sent only when the toggle differs from its presented value, so
                    // unchanged inputs cause no traffic.
                    final boolean value = data.getBoolean(key);
                    if (value != toggle.value()) set(user, toggle.binding(), value);
                }
                case DataDrivenScreenUi.Slider slider when slider.binding() != null -> {
                    if (!(data.get(key) instanceof final NumberTag number)) continue;
                    // Example: min 0, max 10, stored value 12. The dialog started at 10f, so a
                    // submitted 10 counts as no change and nothing is written. A submitted 7
                    // writes 7.0.
                    final double value = number.asDouble();
                    // The dialog started at the clamped value as a float, so that counts as no change.
                    if ((float) value != (float) Math.max(slider.min(), Math.min(slider.max(), slider.value()))) set(user, slider.binding(), value);
                }
                case DataDrivenScreenUi.Dropdown dropdown when dropdown.binding() != null -> {
                    // The dialog returns the option index as a string. parseIndex yields -1 for
                    // anything else, and that fails the range check. The option's value is
                    // written, not its index.
                    final int selected = parseIndex(data.getString(key, ""));
                    if (selected >= 0 && selected < dropdown.options().size() && dropdown.options().get(selected).value() != dropdown.value()) {
                        set(user, dropdown.binding(), dropdown.options().get(selected).value());
                    }
                }
                case DataDrivenScreenUi.TextField field when field.binding() != null -> {
                    // A missing or non-string entry falls back to the presented value and so
                    // causes no update.
                    final String value = data.getString(key, field.value());
                    if (!value.equals(field.value())) set(user, field.binding(), value);
                }
                default -> {
                }
            }
        }

        // The exit flag comes from the dialog's exit button. Control values are applied before
        // this check, so changes made just before closing are kept.
        if (data.getBoolean("exit", false)) {
            close(user, DataDrivenScreenClosedReason.ClientCanceled);
            return true;
        }

        // The element index comes from the button's extra tag, built in dialog. Disabled buttons
        // and buttons without an action are ignored, even if the index is forged.
        final int element = data.getInt("element", -1);
        if (element >= 0 && element < controls.size() && controls.get(element) instanceof final DataDrivenScreenUi.Button button && button.action() != null && !button.disabled()) {
            // A press increments the bound counter.
            final Object count = storage.get(button.action().dataStore(), button.action().property(), button.action().path());
            set(user, button.action(), (count instanceof final Number number ? number.doubleValue() : 0) + 1);
            // A stored value that is absent or not a number counts as 0, so the first press writes
            // 1.0 and a stored 2 becomes 3.0.
            if (button.closes()) {
                close(user, DataDrivenScreenClosedReason.ClientCanceled);
                return true;
            }
        }
        // The form stays open; re-resolve and resend it.
        present(user, true);
        return true;
    }

    /**
     * Edits arrive only from the native frontend. The edit number must be accepted by
     * screen.acknowledge, otherwise the edit is dropped. The target binding is built from the
     * store, property and path strings, each defaulting to empty. "set" needs a convertible value
     * that an enabled control bound to the target accepts. "press" needs a matching action and
     * increments its counter. "close" closes the screen. Any other op is ignored without
     * presenting.
     */
    private static void handleEdit(final UserConnection user, final DataDrivenUiStorage storage, final DataDrivenUiStorage.Screen screen, final CompoundTag data) {
        if (!(data.get("edit") instanceof final NumberTag edit) || !screen.acknowledge(edit.asLong())) return;
        final var form = screen.presented();
        final DataDrivenScreenUi.Binding target = new DataDrivenScreenUi.Binding(data.getString("store", ""), data.getString("property", ""), data.getString("path", ""));
        switch (data.getString("op", "")) {
            case "set" -> {
                final Object value = value(data.get("value"));
                if (value == null || !accepts(form.controls(), target, value)) return;
                set(user, target, value);
            }
            case "press" -> {
                final Boolean closes = action(form, target);
                if (closes == null) return;
                final Object count = storage.get(target.dataStore(), target.property(), target.path());
                set(user, target, (count instanceof final Number number ? number.doubleValue() : 0) + 1);
                // A closing press ends the screen here. Otherwise control falls through to present
                // without resend, which refreshes only if the form changed.
                if (closes) {
                    close(user, DataDrivenScreenClosedReason.ClientCanceled);
                    return;
                }
            }
            case "close" -> {
                close(user, DataDrivenScreenClosedReason.ClientCanceled);
                return;
            }
            default -> {
                return;
            }
        }
        present(user, false);
    }

    /**
     * ByteTag is matched before the general number case, so any byte becomes a Boolean (nonzero
     * means true) and never a number. Other numbers become Double only when finite. NaN,
     * infinities, other tags and null give null, and handleEdit rejects null.
     */
    private static Object value(final Tag tag) {
        return switch (tag) {
            case final StringTag string -> string.getValue();
            case final ByteTag bool -> bool.asByte() != 0;
            case final NumberTag number when Double.isFinite(number.asDouble()) -> number.asDouble();
            case null, default -> null;
        };
    }

    /**
     * Toggles take Booleans, sliders and dropdowns take Doubles, and text fields take Strings of
     * at most 5000 characters. A disabled control never accepts, even if it has the matching
     * binding.
     */
    private static boolean accepts(final List<DataDrivenScreenUi.Element> controls, final DataDrivenScreenUi.Binding target, final Object value) {
        // An enabled control bound to the target must accept the value's type.
        return controls.stream().anyMatch(control -> switch (control) {
            case final DataDrivenScreenUi.Toggle toggle -> !toggle.disabled() && target.equals(toggle.binding()) && value instanceof Boolean;
            case final DataDrivenScreenUi.Slider slider -> !slider.disabled() && target.equals(slider.binding()) && value instanceof Double;
            case final DataDrivenScreenUi.Dropdown dropdown -> !dropdown.disabled() && target.equals(dropdown.binding()) && value instanceof Double;
            case final DataDrivenScreenUi.TextField field -> !field.disabled() && target.equals(field.binding()) && value instanceof final String text && text.length() <= 5000;
            default -> false;
        });
    }

    /**
     * Returns true when the target is the form's close binding or an enabled closing button.
     * Returns false for an enabled non-closing button or a clickable image. Returns null when
     * nothing matches, and handleEdit treats null as a rejected press. The close binding is
     * checked first, then the first matching control in form order wins.
     */
    private static Boolean action(final DataDrivenScreenUi.Form form, final DataDrivenScreenUi.Binding target) {
        if (target.equals(form.close())) return true;
        for (final DataDrivenScreenUi.Element element : form.controls()) {
            if (element instanceof final DataDrivenScreenUi.Button button && !button.disabled() && target.equals(button.action())) return button.closes();
            if (element instanceof final DataDrivenScreenUi.Image image && image.clickable() && target.equals(image.action())) return false;
        }
        return null;
    }

    /**
     * Returns -1 for any non-integer text, including the empty default used by handleResponse.
     */
    private static int parseIndex(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * The storage turns the change into an update. A null result sends nothing; otherwise the
     * update goes to the server in a DATA_STORE packet.
     */
    private static void set(final UserConnection user, final DataDrivenScreenUi.Binding binding, final Object newValue) {
        final DataStoreAction.Update update = user.get(DataDrivenUiStorage.class).set(binding.dataStore(), binding.property(), binding.path(), newValue);
        if (update == null) return;
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.DATA_STORE, user);
        packet.write(BedrockTypes.DATA_STORE_UPDATE, update);
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * storage.close returns the screen it closed, or null when none was open, in which case
     * nothing is sent. A native frontend gets a message with a null form; the dialog frontend gets
     * CLEAR_DIALOG. Either way the server is told the form id and the reason.
     */
    private static void close(final UserConnection user, final DataDrivenScreenClosedReason reason) {
        final DataDrivenUiStorage.Screen screen = user.get(DataDrivenUiStorage.class).close();
        if (screen == null) return;
        if (screen.nativeFrontend()) {
            sendNative(user, new DataDrivenScreenMessage(screen.sequence(), screen.acknowledged(), null));
        } else {
            PacketWrapper.create(ClientboundPackets26_3.CLEAR_DIALOG, user).send(BedrockProtocol.class);
        }
        sendClosed(user, screen.formId(), reason);
    }

    static void sendClosed(final UserConnection user, final long formId, final DataDrivenScreenClosedReason reason) {
        final PacketWrapper wrapper = PacketWrapper.create(ServerboundBedrockPackets.DATA_DRIVEN_SCREEN_CLOSED, user);
        wrapper.write(BedrockTypes.UNSIGNED_INT_LE, formId);
        // The reason goes out as its lowercased enum name, for example UserBusy becomes
        // "userbusy". Locale.ROOT keeps the result the same whatever the default locale is.
        wrapper.write(BedrockTypes.STRING, reason.name().toLowerCase(Locale.ROOT));
        wrapper.sendToServer(BedrockProtocol.class);
    }

    /**
     * With resend false, nothing happens unless a form was already presented, and nothing is sent
     * when the resolved form equals it. With resend true, the form is always sent.
     */
    static void present(final UserConnection user, final boolean resend) {
        final DataDrivenUiStorage storage = user.get(DataDrivenUiStorage.class);
        final DataDrivenUiStorage.Screen screen = storage.screen();
        if (screen == null || !resend && screen.presented() == null) return;
        final ResourcePackStorage resources = user.get(ResourcePackStorage.class);
        final DataDrivenScreenUi.Form form = resources.getDataDrivenScreenUi().resolve(screen.screenId(), screen.dataInstanceId(), storage::get, text -> {
            // Strings that start with a brace and mention "rawtext" are resolved as raw-text JSON
            // through the pack's translations. Every other string is used as it is.
            if (text.startsWith("{") && text.contains("\"rawtext\"")) {
                return TextUtil.resolveRawText(text, resources.getTexts()::translate);
            }
            return text;
        });
        // A screen that no longer resolves is closed and reported as InvalidForm.
        if (form == null) {
            close(user, DataDrivenScreenClosedReason.InvalidForm);
            return;
        }
        if (!resend && form.equals(screen.presented())) return;
        // The form is recorded before it is sent, so answers are later checked against exactly
        // this form.
        screen.present(form);

        final ChannelStorage channels = user.get(ChannelStorage.class);
        // A client that registered the channel gets the form natively, and the screen is marked
        // native so later edits and closes go through the channel.
        if (channels != null && channels.hasChannel("viabedrock:data_driven_ui_v1")) {
            screen.nativeFrontend(true);
            sendNative(user, new DataDrivenScreenMessage(screen.sequence(), screen.acknowledged(), form));
            return;
        }
        // Otherwise the form becomes a dialog whose exit button uses the pack's "gui.close" text.
        // It is serialized with the 1.21.6 dialog codec into NBT and sent inline.
        final Dialog dialog = dialog(user, screen.responseIdentifier(), form, resources.getTexts().get("gui.close"));
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.SHOW_DIALOG, user);
        packet.write(Types.TRUSTED_COMPOUND_TAG_HOLDER, Holder.of((CompoundTag) DialogSerializer.V1_21_6.getDirectCodec().serialize(NbtConverter_v1_21_5.INSTANCE, dialog).get()));
        packet.send(BedrockProtocol.class);
    }

    /**
     * Wraps the message in a custom payload on the data-driven UI channel. The message carries the
     * screen's sequence and acknowledged edit number.
     */
    private static void sendNative(final UserConnection user, final DataDrivenScreenMessage message) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, "viabedrock:data_driven_ui_v1");
        packet.write(DataDrivenScreenMessage.TYPE, message);
        packet.send(BedrockProtocol.class);
    }

    /**
     * Builds a multi-action dialog whose exit button sends {"exit": true} to the response
     * identifier. Each control at index i uses input key "e"+i, and each button sends {"element":
     * i}, the same keys handleResponse reads. A control that is unbound, disabled or, for a
     * slider, has max not above min is shown as plain text instead of an input.
     */
    static Dialog dialog(final UserConnection user, final String responseIdentifier, final DataDrivenScreenUi.Form form, final String closeLabel) {
        final Identifier response = Identifier.of(responseIdentifier);
        final CompoundTag exitTag = new CompoundTag();
        exitTag.putBoolean("exit", true);
        final MultiActionDialog dialog = new MultiActionDialog(TextUtil.stringToTextComponent(form.title()), true, false, AfterAction.WAIT_FOR_RESPONSE,
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
            new ActionButton(TextUtil.stringToTextComponent(closeLabel), 200, new CustomAllAction(response, exitTag)), 1);

        final List<DataDrivenScreenUi.Element> controls = form.controls();
        for (int i = 0; i < controls.size(); i++) {
            final String key = "e" + i;
            switch (controls.get(i)) {
                case DataDrivenScreenUi.Text text -> {
                    if (!text.text().isEmpty()) InventoryPackets.addTextToDialog(user, dialog, text.text());
                }
                case DataDrivenScreenUi.Button button -> {
                    // break leaves only the switch, so the loop goes on. Buttons without an action
                    // and disabled buttons are left out entirely.
                    if (button.action() == null || button.disabled()) break;
                    final CompoundTag additional = new CompoundTag();
                    additional.putInt("element", i);
                    dialog.getActions().add(new ActionButton(InventoryPackets.buttonLabel(button.label()), button.tooltip().isEmpty() ? null : TextUtil.stringToTextComponent(button.tooltip()), 200, new CustomAllAction(response, additional)));
                }
                case DataDrivenScreenUi.Toggle toggle -> {
                    if (toggle.binding() != null && !toggle.disabled()) {
                        final BooleanInput input = new BooleanInput(TextUtil.stringToTextComponent(toggle.label()));
                        input.setInitial(toggle.value());
                        dialog.getInputs().add(new Input(key, input));
                    } else {
                        InventoryPackets.addTextToDialog(user, dialog, toggle.label());
                    }
                    description(user, dialog, toggle.description());
                }
                case DataDrivenScreenUi.Slider slider -> {
                    if (slider.binding() != null && !slider.disabled() && slider.max() > slider.min()) {
                        // The initial value is clamped into range. For example, a value of -3 with
                        // a range of 0 to 10 starts at 0.
                        final float value = (float) Math.clamp(slider.value(), slider.min(), slider.max());
                        dialog.getInputs().add(new Input(key, new NumberRangeInput(TextUtil.stringToTextComponent(slider.label()), new NumberRangeInput.Range((float) slider.min(), (float) slider.max(), value, (float) slider.step()))));
                    } else {
                        InventoryPackets.addTextToDialog(user, dialog, slider.label());
                    }
                    description(user, dialog, slider.description());
                }
                case DataDrivenScreenUi.Dropdown dropdown -> {
                    // A dropdown with no options has nothing to pick.
                    if (dropdown.binding() != null && !dropdown.disabled() && !dropdown.options().isEmpty()) {
                        final SingleOptionInput input = new SingleOptionInput(new ArrayList<>(), TextUtil.stringToTextComponent(dropdown.label()));
                        for (int option = 0; option < dropdown.options().size(); option++) {
                            final DataDrivenScreenUi.Option entry = dropdown.options().get(option);
                            // The dialog reports the selected id back as a string.
                            input.getOptions().add(new SingleOptionInput.Entry(String.valueOf(option), TextUtil.stringToTextComponent(entry.label()), entry.value() == dropdown.value()));
                        }
                        dialog.getInputs().add(new Input(key, input));
                    } else {
                        InventoryPackets.addTextToDialog(user, dialog, dropdown.label());
                    }
                    description(user, dialog, dropdown.description());
                }
                case DataDrivenScreenUi.TextField field -> {
                    if (field.binding() != null && !field.disabled()) {
                        final TextInput input = new TextInput(TextUtil.stringToTextComponent(field.label()));
                        // Same limit as accepted edits, but never shorter than the initial value.
                        input.setMaxLength(Math.max(5000, field.value().length()));
                        input.setInitial(field.value());
                        dialog.getInputs().add(new Input(key, input));
                    } else {
                        InventoryPackets.addTextToDialog(user, dialog, field.label());
                    }
                    description(user, dialog, field.description());
                }
                // Applies only once an input exists, so leading dividers are dropped.
                // handleResponse reads only "e" keys, so the "dummy" spacer's value is never used.
                case DataDrivenScreenUi.Divider ignored when !dialog.getInputs().isEmpty() -> {
                    // A divider between inputs becomes an empty, label-less input line.
                    final TextInput spacer = new TextInput(TextUtil.stringToTextComponent(""));
                    spacer.setLabelVisible(false);
                    spacer.setMaxLength(Integer.MAX_VALUE);
                    spacer.setMultiline(new TextInput.MultilineOptions(null, 1));
                    dialog.getInputs().add(new Input("dummy", spacer));
                }
                default -> {
                }
            }
        }
        // Without any actions the form is shown as a notice dialog.
        return dialog.getActions().isEmpty()
            ? new NoticeDialog(dialog.getTitle(), true, false, AfterAction.WAIT_FOR_RESPONSE, dialog.getBody(), dialog.getInputs(), dialog.getExitAction())
            : dialog;
    }

    /**
     * Adds the description as a text line only when it is non-empty.
     */
    private static void description(final UserConnection user, final MultiActionDialog dialog, final String description) {
        if (!description.isEmpty()) InventoryPackets.addTextToDialog(user, dialog, description);
    }
}
