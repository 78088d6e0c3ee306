package com.norvenia.photolab.utils.glide;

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

/**
 * Each override casts the superclass result to GlideOptions, so chained calls keep this type. The
 * casts hold only while the superclass methods return this same object or a clone of it.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

  @Override
  public BaseRequestOptions a(float f) {
    return (GlideOptions) super.a(f);
  }

  @Override
  public BaseRequestOptions b(Drawable drawable) {
    return (GlideOptions) super.b(drawable);
  }

  @Override
  public BaseRequestOptions c(boolean z) {
    return (GlideOptions) super.c(z);
  }

  @Override
  public BaseRequestOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public BaseRequestOptions d(int i) {
    return (GlideOptions) super.d(i);
  }

  @Override
  public BaseRequestOptions e() {
    return (GlideOptions) super.e();
  }

  @Override
  public BaseRequestOptions g() {
    return (GlideOptions) super.g();
  }

  @Override
  public BaseRequestOptions i() {
    // Unlike the other overrides, this does not call super. It only sets u and returns this.
    u = true;
    return this;
  }

  @Override
  public BaseRequestOptions j() {
    return (GlideOptions) super.j();
  }

  @Override
  public BaseRequestOptions k() {
    return (GlideOptions) super.k();
  }

  @Override
  public BaseRequestOptions l() {
    return (GlideOptions) super.l();
  }

  @Override
  public BaseRequestOptions a(boolean z) {
    return (GlideOptions) super.a(z);
  }

  @Override
  public BaseRequestOptions b(boolean z) {
    return (GlideOptions) super.b(z);
  }

  @Override
  public BaseRequestOptions c(int i) {
    // The same value is used for both dimensions: c(300) equals a(300, 300).
    return (GlideOptions) a(i, i);
  }

  @Override
  public BaseRequestOptions d() {
    return (GlideOptions) super.d();
  }

  @Override
  public BaseRequestOptions a(DiskCacheStrategy strategy) {
    return (GlideOptions) super.a(strategy);
  }

  @Override
  public BaseRequestOptions b() {
    return (GlideOptions) super.b();
  }

  @Override
  public BaseRequestOptions a(Priority priority) {
    return (GlideOptions) super.a(priority);
  }

  @Override
  public BaseRequestOptions c() {
    return (GlideOptions) super.c();
  }

  @Override
  public BaseRequestOptions a(Drawable drawable) {
    return (GlideOptions) super.a(drawable);
  }

  @Override
  public BaseRequestOptions a(int i) {
    return (GlideOptions) super.a(i);
  }

  @Override
  public BaseRequestOptions a(int i, int i1) {
    return (GlideOptions) super.a(i, i1);
  }

  @Override
  public BaseRequestOptions a(Key key) {
    return (GlideOptions) super.a(key);
  }

  @Override
  public BaseRequestOptions a(Option option, Object o) {
    return (GlideOptions) super.a(option, o);
  }

  @Override
  public BaseRequestOptions a(Class c) {
    return (GlideOptions) super.a(c);
  }

  @Override
  public BaseRequestOptions a(long l) {
    return (GlideOptions) super.a(l);
  }

  @Override
  public BaseRequestOptions a(DecodeFormat format) {
    return (GlideOptions) super.a(format);
  }

  @Override
  public BaseRequestOptions a(DownsampleStrategy strategy) {
    return (GlideOptions) super.a(strategy);
  }

  @Override
  @SafeVarargs
  public final BaseRequestOptions a(Transformation... transformations) {
    return (GlideOptions) super.a(transformations);
  }

  public GlideOptions a(BaseRequestOptions<?> options) {
    return (GlideOptions) super.a(options);
  }

  @Override
  public BaseRequestOptions a() {
    return (GlideOptions) super.a();
  }

  @Override
  public BaseRequestOptions a(Transformation transformation) {
    // This always delegates to the two-argument form with true.
    return (GlideOptions) a(transformation, true);
  }
}
