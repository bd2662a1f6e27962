// Stand-in for RootEncoder (served by no registry reachable here): the GL filter that draws an image
// over the video. No renderer is rebuilt: it holds the image, scale and position it was given.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import android.graphics.PointF

class ImageObjectFilterRender {
  var bitmap: Bitmap? = null
    private set
  val scale = PointF()
  val position = PointF()

  fun setImage(bitmap: Bitmap) {
    this.bitmap = bitmap
  }

  fun setScale(x: Float, y: Float) = scale.set(x, y)

  fun setPosition(x: Float, y: Float) = position.set(x, y)
}
