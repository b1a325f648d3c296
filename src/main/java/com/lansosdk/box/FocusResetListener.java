/*
 * Turns a shake event into CameraController.resetFocus, which restores the default focus and
 * metering areas.
 */
package com.lansosdk.box;

final class FocusResetListener
  implements ShakeListener
{
  private CameraController controller;
  FocusResetListener(CameraController _controller)
  {
    this.controller = _controller;
  }
  
  @Override
  public final void onShake()
  {
    this.controller.resetFocus();
  }
}
