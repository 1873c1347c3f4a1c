package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.parser.bedrock.controller.BedrockControllerParser;

/**
 * The render controllers of the packs (render_controllers/*.json) by identifier. A higher pack's
 * controller replaces a lower one's.
 */
public class RenderControllerDefinitions {

    private final Map<String, BedrockRenderController> renderControllers = new HashMap<>();

    public RenderControllerDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            for (final String path : pack.content().getFilesDeep("render_controllers/", ".json")) {
                try {
                    for (final BedrockRenderController controller : BedrockControllerParser.parse(pack.content().getString(path))) {
                        this.renderControllers.put(controller.identifier(), controller);
                    }
                } catch (final RuntimeException invalid) {
                    // A broken controller file is left out, as the game skips it.
                }
            }
        }
    }

    public Map<String, BedrockRenderController> renderControllers() {
        return this.renderControllers;
    }

}
