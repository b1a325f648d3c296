/*
 * Immutable rectangle model for LanSongAe layers, made of a name, position, size and fill.
 * Rendering gets it through createContent, which builds a RectangleContent from the drawable, the
 * layer and this shape.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.model.layer.Layer;
import com.lansosdk.LanSongAe.model.shape.ShapeModel;
import com.lansosdk.LanSongAe.model.value.FillValue;
import com.lansosdk.LanSongAe.model.value.PositionValue;
import com.lansosdk.LanSongAe.model.value.SizeValue;
import com.lansosdk.LanSongAe.render.content.Content;
import com.lansosdk.LanSongAe.render.content.RectangleContent;

public class RectangleShape
  implements ShapeModel
{
  private final String name;
  private final PositionValue position;
  private final SizeValue size;
  private final FillValue fill;

  public RectangleShape(String name, PositionValue position, SizeValue size, FillValue fill)
  {
    this.name = name;
    this.position = position;
    this.size = size;
    this.fill = fill;
  }

  public String getName()
  {
    return this.name;
  }

  public FillValue getFill()
  {
    return this.fill;
  }

  public SizeValue getSize()
  {
    return this.size;
  }

  public PositionValue getPosition()
  {
    return this.position;
  }

  /**
   * Builds a new content object on every call; the shape keeps no reference to it.
   */
  @Override
  public Content createContent(LSOAeDrawable drawable, Layer layer)
  {
    return new RectangleContent(drawable, layer, this);
  }

  @Override
  public String toString()
  {
    // Name and fill are left out of this text.
    return "RectangleShape{position=" + this.position + ", size=" + this.size + '}';
  }
}
