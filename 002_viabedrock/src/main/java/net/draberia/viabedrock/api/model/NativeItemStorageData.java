package net.draberia.viabedrock.api.model;

/**
 * How full a storage item (a bundle) is: weight of capacity, with the weight limit modifier its
 * item carries. The fullness bar shows once it holds anything.
 */
public record NativeItemStorageData(int modifier, int weight, int capacity) {

    public boolean visible() {
        return this.weight > 0 && this.capacity > 0;
    }
}
