/*
 * Checks the edit state behind Bedrock forms and the answer it builds. The custom-form test runs
 * one element of each kind through its edits and compares the JSON array answer. The action-form
 * test reads edit boxes by input index from a scene tree and checks the length limit and the order
 * of the answer.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import org.junit.jupiter.api.Test;

class BedrockFormInputsTest {

    /**
     * Edits of a custom form keep to each element's kind and range, and the answer lists one
     * value per element in Bedrock's order, null for a label.
     */
    @Test
    void customFormEditsMakeTheBedrockAnswer() {
        final JsonObject form = JsonParser.parseString("""
                {"type":"custom_form","title":"T","content":[
                {"type":"label","text":"L"},
                {"type":"input","text":"Name","placeholder":"name"},
                {"type":"toggle","text":"On"},
                {"type":"slider","text":"S","min":0,"max":10,"step":2,"default":4},
                {"type":"dropdown","text":"D","options":["a","b","c"],"default":0},
                {"type":"step_slider","text":"P","steps":["x","y","z"]}]}""").getAsJsonObject();
        final BedrockCustomFormState state = new BedrockCustomFormState(null, form, new JsonObject());
        // Index 1 is the input element; its placeholder comes from the form JSON.
        assertEquals("name", state.placeholder(1));
        // setText reports a change: true for new text, false for the same text again, and false on
        // the label at index 0.
        assertTrue(state.setText(1, "hi"));
        assertFalse(state.setText(1, "hi"));
        assertFalse(state.setText(0, "label"));
        state.toggle(2);
        assertTrue(state.isSlider(3));
        // A slider from 0 to 10 with step 2: 0.55 of the range is 5.5, which lands on the step
        // value 6.0.
        state.slide(3, 0.55);
        assertEquals("6.0", state.text(3));
        // Moving up by 5 from 6 goes past the maximum, and the answer shows 10.0.
        state.adjust(3, 5);
        state.select(4, 2);
        // The dropdown has three options, so 3 is out of range and is refused.
        assertThrows(IllegalArgumentException.class, () -> state.select(4, 3));
        state.adjust(5, -1);
        // Sliding the step slider to the end selects its last step, index 2, whatever the step
        // down before it left.
        state.slide(5, 1.0);
        // One value per element in form order: null for the label, then text, toggle, slider
        // value, dropdown index and step index.
        assertEquals("[null,\"hi\",true,10.0,2,2]", state.response().getString("response").orElseThrow());
    }

    /**
     * An action form's edit boxes hold their text by input index up to their length limit, and
     * submit sends the texts in index order.
     */
    @Test
    void actionFormTextsAnswerByIndexWithinTheirLimit() {
        final BedrockActionFormText text = BedrockActionFormText.parse("""
                {"format":1,"root":{"type":"screen","children":[
                {"type":"edit_box","input":{"index":1},"text":"x","max_length":3,"place_holder_text":"code"},
                {"type":"panel","children":[{"type":"edit_box","input":{"index":0}}]}]}}""");
        assertEquals("x", text.text(1));
        assertEquals("code", text.placeholder(1));
        text.setText(1, "xyz");
        // Four characters exceed max_length 3, so the stored text stays "xyz".
        text.setText(1, "xyzw");
        text.setText(0, "a");
        assertThrows(IllegalArgumentException.class, () -> text.text(2));
        // The answer is ordered by input index, not by tree order, so index 0's "a" comes first.
        assertEquals("[\"a\",\"xyz\"]", text.response().getString("response").orElseThrow());
    }
}
