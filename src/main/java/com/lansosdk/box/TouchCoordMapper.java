/*
 * Builds a matrix from the camera's -1000..1000 area space to a view rectangle, and uses its
 * inverse to map touch rectangles back into camera space.
 */
package com.lansosdk.box;

import android.graphics.Matrix;
import android.graphics.RectF;

public final class TouchCoordMapper
{
  private static final RectF unitRect = new RectF(-1000.0F, -1000.0F, 1000.0F, 1000.0F);
  private final Matrix forwardMatrix;
  private final Matrix inverseMatrix;
  
  public TouchCoordMapper(boolean front, int rotation,  RectF viewDrawPort)
  {
    boolean checkSize;
    if ((viewDrawPort.width() != 0.0F) && (viewDrawPort.height() != 0.0F)) {
      checkSize = true;
    } else {
      checkSize = false;
    }
    // A zero-width or zero-height viewport would make the matrix non-invertible, so it is rejected
    // up front.
    if (!checkSize) {
      throw new IllegalArgumentException("TF");
    }
    
    Matrix rotationMatrix = new Matrix();
    rotationMatrix.setScale(front ? -1.0F : 1.0F, 1.0F);
    rotationMatrix.postRotate(rotation);
    
    Matrix fitMatrix = new Matrix();
    fitMatrix.setRectToRect(unitRect, viewDrawPort, Matrix.ScaleToFit.FILL);
    // setConcat(fit, rotation) applies the mirror and rotation first, then the fill into the
    // viewport; e.g. with viewport 0,0,1000,2000 and no mirror or rotation, camera (0,0) maps to
    // (500,1000).
    rotationMatrix.setConcat(fitMatrix, rotationMatrix);
    this.forwardMatrix = rotationMatrix;
    
    Matrix inverseMatrix = new Matrix();
    this.forwardMatrix.invert(inverseMatrix);
    this.inverseMatrix = inverseMatrix;
  }
  
  public final RectF mapToCameraSpace( RectF touchRect)
  {
    RectF cameraRect = new RectF();
    // The inverse undoes that mapping, so (500,1000) returns to (0,0); mapRect yields the bounding
    // box of the mapped corners.
    this.inverseMatrix.mapRect(cameraRect, touchRect);
    return cameraRect;
  }
}
