// Stand-in for RootEncoder (served by no registry reachable here): the GL filter that draws an image
// over the video. No renderer is rebuilt: it holds the image it was given; scale and position change nothing.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap

class ImageObjectFilterRender {
  var bitmap: Bitmap? = null
    private set

  fun setImage(bitmap: Bitmap) {
    this.bitmap = bitmap
  }

  fun setScale(x: Float, y: Float) = Unit

  fun setPosition(x: Float, y: Float) = Unit
}
