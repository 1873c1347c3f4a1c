// Working replacement of the text library's DialogSerializer: writes a dialog in the game's 1.21.6 dialog format.
package com.viaversion.viaversion.libs.mcstructs.dialog.serializer;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.mcstructs.converter.Result;
import com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5.NbtConverter_v1_21_5;
import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.Dialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.Action;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.CustomAllAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.DialogBody;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.PlainMessageBody;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.NoticeDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.BooleanInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.NumberRangeInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.SingleOptionInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.TextInput;

public final class DialogSerializer {

    public static final DialogSerializer V1_21_6 = new DialogSerializer();

    private final DirectCodec directCodec = new DirectCodec();

    private DialogSerializer() {
    }

    /** The codec of a dialog written in full (not as a registry reference). */
    public DirectCodec getDirectCodec() {
        return this.directCodec;
    }

    public static final class DirectCodec {

        private DirectCodec() {
        }

        public Result<Tag> serialize(final NbtConverter_v1_21_5 converter, final Dialog dialog) {
            final CompoundTag tag = new CompoundTag();
            if (dialog instanceof MultiActionDialog) {
                tag.putString("type", "minecraft:multi_action");
            } else if (dialog instanceof NoticeDialog) {
                tag.putString("type", "minecraft:notice");
            } else {
                // This stub writes only the multi_action and notice dialog types and returns an
                // error for any other dialog, unlike the text library's serializer, which also
                // writes the game's other dialog types such as confirmation and dialog_list.
                return Result.error("Unsupported dialog " + dialog.getClass().getSimpleName());
            }
            tag.put("title", converter.component(dialog.getTitle()));
            tag.putBoolean("can_close_with_escape", dialog.isCanCloseWithEscape());
            tag.putBoolean("pause", dialog.isPause());
            tag.putString("after_action", dialog.getAfterAction().getName());

            final ListTag<CompoundTag> body = new ListTag<>(CompoundTag.class);
            for (final DialogBody element : dialog.getBody()) {
                if (!(element instanceof PlainMessageBody message)) {
                    // Only plain message bodies are written here, and any other body gives an
                    // error, unlike the text library, which also writes the game's item body.
                    return Result.error("Unsupported dialog body " + element.getClass().getSimpleName());
                }
                final CompoundTag messageTag = new CompoundTag();
                messageTag.putString("type", "minecraft:plain_message");
                messageTag.put("contents", converter.component(message.contents()));
                messageTag.putInt("width", message.width());
                body.add(messageTag);
            }
            tag.put("body", body);

            final ListTag<CompoundTag> inputs = new ListTag<>(CompoundTag.class);
            for (final Input input : dialog.getInputs()) {
                final CompoundTag inputTag = input(converter, input);
                if (inputTag == null) {
                    return Result.error("Unsupported dialog input " + input.control().getClass().getSimpleName());
                }
                inputs.add(inputTag);
            }
            tag.put("inputs", inputs);

            if (dialog instanceof MultiActionDialog multiAction) {
                final ListTag<CompoundTag> actions = new ListTag<>(CompoundTag.class);
                for (final ActionButton button : multiAction.getActions()) {
                    actions.add(button(converter, button));
                }
                tag.put("actions", actions);
                if (multiAction.getExitAction() != null) {
                    tag.put("exit_action", button(converter, multiAction.getExitAction()));
                }
                tag.putInt("columns", multiAction.getColumns());
            } else if (((NoticeDialog) dialog).getAction() != null) {
                tag.put("action", button(converter, ((NoticeDialog) dialog).getAction()));
            }
            return Result.success(tag);
        }

        private static CompoundTag input(final NbtConverter_v1_21_5 converter, final Input input) {
            final CompoundTag tag = new CompoundTag();
            tag.putString("key", input.key());
            switch (input.control()) {
                case BooleanInput control -> {
                    tag.putString("type", "minecraft:boolean");
                    tag.put("label", converter.component(control.getLabel()));
                    tag.putBoolean("initial", control.isInitial());
                }
                case NumberRangeInput control -> {
                    tag.putString("type", "minecraft:number_range");
                    tag.putInt("width", control.getWidth());
                    tag.put("label", converter.component(control.getLabel()));
                    tag.putFloat("start", control.getRange().start());
                    tag.putFloat("end", control.getRange().end());
                    if (control.getRange().step() > 0) {
                        tag.putFloat("step", control.getRange().step());
                    }
                    tag.putFloat("initial", control.getRange().initial());
                }
                case SingleOptionInput control -> {
                    tag.putString("type", "minecraft:single_option");
                    tag.putInt("width", control.getWidth());
                    tag.putBoolean("label_visible", control.isLabelVisible());
                    tag.put("label", converter.component(control.getLabel()));
                    final ListTag<CompoundTag> options = new ListTag<>(CompoundTag.class);
                    for (final SingleOptionInput.Entry entry : control.getOptions()) {
                        final CompoundTag option = new CompoundTag();
                        option.putString("id", entry.id());
                        if (entry.display() != null) {
                            option.put("display", converter.component(entry.display()));
                        }
                        option.putBoolean("initial", entry.initial());
                        options.add(option);
                    }
                    tag.put("options", options);
                }
                case TextInput control -> {
                    tag.putString("type", "minecraft:text");
                    tag.putInt("width", control.getWidth());
                    tag.put("label", converter.component(control.getLabel()));
                    tag.putBoolean("label_visible", control.isLabelVisible());
                    tag.putString("initial", control.getInitial());
                    tag.putInt("max_length", control.getMaxLength());
                    if (control.getMultiline() != null) {
                        final CompoundTag multiline = new CompoundTag();
                        if (control.getMultiline().maxLines() != null) {
                            multiline.putInt("max_lines", control.getMultiline().maxLines());
                        }
                        if (control.getMultiline().height() != null) {
                            multiline.putInt("height", control.getMultiline().height());
                        }
                        tag.put("multiline", multiline);
                    }
                }
                default -> {
                    return null;
                }
            }
            return tag;
        }

        private static CompoundTag button(final NbtConverter_v1_21_5 converter, final ActionButton button) {
            final CompoundTag tag = new CompoundTag();
            tag.put("label", converter.component(button.label()));
            if (button.tooltip() != null) {
                tag.put("tooltip", converter.component(button.tooltip()));
            }
            tag.putInt("width", button.width());
            if (button.action() != null) {
                tag.put("action", action(button.action()));
            }
            return tag;
        }

        private static CompoundTag action(final Action action) {
            // This stub writes only the dynamic/custom action and throws for every other action
            // rather than returning an error, unlike the text library, which also writes the
            // game's other click actions such as open_url and run_command.
            if (!(action instanceof CustomAllAction custom)) {
                throw new IllegalArgumentException("Unsupported dialog action " + action.getClass().getSimpleName());
            }
            final CompoundTag tag = new CompoundTag();
            tag.putString("type", "minecraft:dynamic/custom");
            tag.putString("id", custom.id().get());
            if (custom.additions() != null) {
                tag.put("additions", custom.additions());
            }
            return tag;
        }
    }
}
