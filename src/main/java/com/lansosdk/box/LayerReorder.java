package com.lansosdk.box;

/**
 * A pending change of layer order, carried to the pad's thread.
 * mode 0 moves layer to position; mode 1 swaps layer with otherLayer.
 */
final class LayerReorder {
    int mode;
    Layer layer;
    Layer otherLayer;
    int position;

    LayerReorder(Layer layer, int position) {
        this.mode = 0;
        this.layer = layer;
        this.position = position;
    }

    LayerReorder(Layer layer, Layer otherLayer) {
        this.mode = 1;
        this.layer = layer;
        this.otherLayer = otherLayer;
    }
}
