/*
 * Pairs a Layer with either one LanSongFilter or a list of filters. isMultiFilter tells which of
 * the two fields is set, the other being null, and all fields are final.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

public final class LayerFilterBinding
{

    public LayerFilterBinding(Layer layer,LanSongFilter filter) 
    {
        this.layer = layer;
        this.filter = filter;
        this.filters = null;
        this.isMultiFilter = false;
    }

 
    public LayerFilterBinding(Layer layer, ArrayList filters) {
        this.layer = layer;
        this.filter = null;
        this.filters = filters;
        this.isMultiFilter = true;
    }

    protected final Layer layer;
    protected final LanSongFilter filter;
    protected final ArrayList filters;
    protected final boolean isMultiFilter; 

}
