package net.draberia.viabedrock.api.resourcepack.content;

/**
 * The view of a pack with one of its subpacks selected: the files of subpacks/NAME/ replace the
 * base files at the same path, and no subpacks/ file is seen. The full pack stays available as
 * source().
 */
public class SubpackContent extends InMemoryContent {

    private final Content source;
    private final String selectedSubpack;

    public SubpackContent(final Content source, final String selectedSubpack) {
        this.source = source;
        this.selectedSubpack = selectedSubpack;
        final String prefix = "subpacks/" + selectedSubpack + "/";
        for (final String path : source.paths()) {
            if (!path.startsWith("subpacks/")) {
                this.content.put(path, source.get(path));
            }
        }
        for (final String path : source.getFilesDeep(prefix, "")) {
            this.content.put(path.substring(prefix.length()), source.get(path));
        }
    }

    public Content source() {
        return this.source;
    }

    public String selectedSubpack() {
        return this.selectedSubpack;
    }

}
