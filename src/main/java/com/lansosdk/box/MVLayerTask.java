package com.lansosdk.box;

final class MVLayerTask implements Runnable {
    private MVLayer layer;

    MVLayerTask(MVLayer mvLayer) {
        this.layer = mvLayer;
    }

    /**
     * Decodes one frame, then reports to the layer that decoding has finished by passing false.
     */
    @Override
    public final void run() {
        this.layer.decodeNextFrame();
        this.layer.decoding = false;
    }
}
