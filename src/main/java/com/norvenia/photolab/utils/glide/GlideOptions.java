/*
 * RequestOptions subclass whose overrides re-declare each builder method to return GlideOptions,
 * so chained calls keep this type. Each override calls the parent and casts the result. The cast
 * relies on the parent returning this object or a clone of it, and a clone keeps the runtime class
 * GlideOptions.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions implements Cloneable {

  @Override
  public GlideOptions sizeMultiplier(float sizeMultiplier) {
    // Glide rejects values outside 0 to 1 with an IllegalArgumentException; for example, 0.5 loads
    // at half the target size.
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public GlideOptions placeholder(Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }

  @Override
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @Override
  public GlideOptions clone() {
    // The clone keeps the runtime class GlideOptions and starts unlocked, so it can be changed
    // even when this instance is locked.
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions placeholder(int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }

  @Override
  public GlideOptions dontAnimate() {
    return (GlideOptions) super.dontAnimate();
  }

  @Override
  public GlideOptions fitCenter() {
    return (GlideOptions) super.fitCenter();
  }

  @Override
  public GlideOptions lock() {
    // After lock, any further change to this instance throws IllegalStateException unless
    // autoClone is also set.
    return (GlideOptions) super.lock();
  }

  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @Override
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    // With true, a load that misses the memory and disk caches fails instead of fetching the
    // source.
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }

  @Override
  public GlideOptions skipMemoryCache(boolean skip) {
    return (GlideOptions) super.skipMemoryCache(skip);
  }

  @Override
  public GlideOptions override(int size) {
    // The same value is used for both dimensions: override(300) equals override(300, 300).
    return override(size, size);
  }

  @Override
  public GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }

  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideOptions centerInside() {
    return (GlideOptions) super.centerInside();
  }

  @Override
  public GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  @Override
  public GlideOptions error(Drawable drawable) {
    return (GlideOptions) super.error(drawable);
  }

  @Override
  public GlideOptions error(int resourceId) {
    return (GlideOptions) super.error(resourceId);
  }

  @Override
  public GlideOptions override(int width, int height) {
    // Sets the exact target width and height in pixels, so the image is not sized from the view.
    return (GlideOptions) super.override(width, height);
  }

  @Override
  public GlideOptions signature(Key key) {
    return (GlideOptions) super.signature(key);
  }

  @Override
  public <Y> GlideOptions set(Option<Y> option, Y value) {
    return (GlideOptions) super.set(option, value);
  }

  @Override
  public GlideOptions decode(Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }

  @Override
  public GlideOptions frame(long frameTimeMicros) {
    // Time is in microseconds; 1000000 selects the frame one second into a video.
    return (GlideOptions) super.frame(frameTimeMicros);
  }

  @Override
  public GlideOptions format(DecodeFormat format) {
    return (GlideOptions) super.format(format);
  }

  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @Override
  @SafeVarargs
  public final GlideOptions transform(Transformation<Bitmap>... transformations) {
    // The method is final because @SafeVarargs is allowed only on methods that cannot be
    // overridden. Several transformations are applied in the order given.
    return (GlideOptions) super.transform(transformations);
  }

  public GlideOptions apply(BaseRequestOptions<?> options) {
    // Copies only the options set on the argument onto this object, keeping values set here that
    // the argument leaves unset.
    return (GlideOptions) super.apply(options);
  }

  @Override
  public GlideOptions autoClone() {
    // Once locked, a change returns a modified clone instead of throwing, and the locked original
    // stays unchanged.
    return (GlideOptions) super.autoClone();
  }

  @Override
  public GlideOptions transform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }
}
