package com.lansosdk.box;

final class MVLayerTask implements Runnable {
    private MVLayer layer;

    MVLayerTask(MVLayer mvLayer) {
        this.layer = mvLayer;
    }

    /**
     * Decodes one frame, then clears the layer's decoding flag so the next decode can be scheduled.
     */
    @Override
    public final void run() {
        this.layer.decodeNextFrame();
        this.layer.decoding = false;
    }
}
