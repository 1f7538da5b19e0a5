/*
 * Glide helpers for ImageViews: each request center-crops and caches both source and transformed
 * images on disk. loadImageResized and loadImage cross-fade the drawable into the view itself, the
 * former with placeholder and error drawables; loadBitmapInto decodes a Bitmap for a given target.
 */
package unnamed

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget

fun ImageView.loadImageResized(link: String, @DrawableRes placeholder: Int, @DrawableRes error: Int) {
  Glide.with(context)
    .load(link)
    .apply(
      RequestOptions()
        .centerCrop()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .placeholder(placeholder)
        .error(error)
    )
    .transition(DrawableTransitionOptions().crossFade())
    .into(this)
}

fun ImageView.loadImage(link: String) {
  Glide.with(context)
    .load(link)
    .apply(
      RequestOptions()
        .centerCrop()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
    )
    .transition(DrawableTransitionOptions().crossFade())
    .into(this)
}

/**
 * The receiver supplies only the Glide context; the image goes to bitmapImageViewTarget, which may
 * belong to another view.
 */
fun ImageView.loadBitmapInto(link: String, bitmapImageViewTarget: BitmapImageViewTarget) {
  Glide.with(context)
    .asBitmap()
    .load(link)
    .apply(
      RequestOptions()
        .centerCrop()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
    )
    .into(bitmapImageViewTarget)
}
