package net.draberia.viabedrock.api.util;

final class BedrockSineTable {

    private BedrockSineTable() {
    }

    /**
     * One full turn in 65536 steps: entry i is the sine of i / 65536 of a turn.
     */
    static float[] create() {
        final float[] table = new float[65536];
        for (int index = 0; index < table.length; index++) {
            table[index] = (float) Math.sin(index * Math.PI * 2.0D / table.length);
        }
        return table;
    }

}
