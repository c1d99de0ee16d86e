/*
 * Static drawing helpers: screen density, animator duration scale, Matrix scale and singularity, a
 * float hash, bitmap resizing, path building and trimming, quiet closing and version comparison.
 * The trim helpers reuse the static PathMeasure a and the scratch paths b and c, and both Matrix
 * helpers reuse the scratch array d, so these calls share buffers rather than allocating new ones.
 */
package com.airbnb.lottie.x;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.L;
import com.airbnb.lottie.animation.content.TrimPathContent;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;

import java.io.Closeable;

public final class h {

  private static final PathMeasure a = new PathMeasure();
  private static final Path b = new Path();
  private static final Path c = new Path();

  /**
   * -1 marks the density as not yet read; a() reads it once and returns the cached value on later
   * calls.
   */
  private static float f = -1f;

  /**
   * Get the screen density scale factor. Same as screenDpi / DisplayMetrics.DENSITY_DEFAULT.
   */
  public static float a() {
    if (f == -1f) {
      f = Resources.getSystem().getDisplayMetrics().density;
    }
    return f;
  }

  /**
   * Returns the animator duration scale, read from Settings.Global on API 17 and later and from
   * Settings.System before that. It falls back to 1 (normal speed) when the setting is missing.
   */
  public static float a(@NonNull Context context) {
    int currentApiVersion = Build.VERSION.SDK_INT;
    ContentResolver cr = context.getContentResolver();
    return currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
        ? Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE,
        1f)
        : Settings.System.getFloat(cr, Settings.System.ANIMATOR_DURATION_SCALE, 1f);
  }

  private static final float[] d = new float[4];
  private static final float e = (float) Math.sqrt(2);

  /**
   * Given a matrix, return its scale value.
   */
  public static float a(@NonNull Matrix matrix) {
    // Maps the origin and (√2, √2), a vector of length 2, and halves the distance between the
    // mapped points. Example: a uniform scale of 3 maps the second point to (3√2, 3√2), the
    // distance is 6 and the result is 3.
    d[0] = 0;
    d[1] = 0;
    d[2] = e;
    d[3] = e;
    matrix.mapPoints(d);

    float scaleX = d[2] - d[0];
    float scaleY = d[3] - d[1];
    return (float) Math.hypot(scaleX, scaleY) / 2;
  }

  /**
   * Starts at 17 and multiplies by 31 and each nonzero value, so zeros are skipped. The int casts
   * truncate fractions and clamp huge products. Example: (1, 0, 0, 0) gives 527, and (0.01, 0, 0,
   * 0) gives 5.27, truncated to 5.
   */
  public static int a(float a, float b, float c, float d) {
    int result = 17;
    if (a != 0f) {
      result = (int)(31 * result * a);
    }
    if (b != 0f) {
      result = (int)(31 * result * b);
    }
    if (c != 0f) {
      result = (int)(31 * result * c);
    }
    if (d != 0f) {
      result = (int)(31 * result * d);
    }
    return result;
  }

  /**
   * When the size differs, the method returns a filtered scaled copy and recycles the input, so
   * the caller must not use the original afterwards.
   */
  @NonNull
  public static Bitmap a(@NonNull Bitmap bitmap, int width, int height) {
    if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
      return bitmap;
    }

    bitmap.getWidth();
    bitmap.getHeight();

    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    bitmap.recycle();
    return scaledBitmap;
  }

  /**
   * cp1 is an offset from startPoint and cp2 an offset from endPoint. A straight line is drawn
   * when either is null or both have zero length.
   */
  @NonNull
  public static Path a(@NonNull PointF startPoint, @NonNull PointF endPoint,
                       @Nullable PointF cp1, @Nullable PointF cp2) {
    Path path = new Path();
    path.moveTo(startPoint.x, startPoint.y);
    if (cp1 != null && cp2 != null && (cp1.length() != 0 || cp2.length() != 0)) {
      path.cubicTo(startPoint.x + cp1.x, startPoint.y + cp1.y,
          endPoint.x + cp2.x, endPoint.y + cp2.y,
          endPoint.x, endPoint.y);
    } else {
      path.lineTo(endPoint.x, endPoint.y);
    }
    return path;
  }

  /**
   * Trims the path to the part between start and end (fractions of its length), shifted by offset.
   */
  public static void a(@NonNull Path path, float start, float end, float offset) {
    // Example with length 100, start 0.2, end 0.8 and offset 0.5: the window 20..80 shifts to
    // 70..130, b gets 70..100 (getSegment clamps to the length) and c gets 0..30. Every return
    // must call endSection to balance this call.
    L.beginSection("applyTrimPathIfNeeded");
    a.setPath(path, false);
    float length = a.getLength();
    if (start == 1f && end == 0f) {
      L.endSection("applyTrimPathIfNeeded");
      return;
    }

    // Paths shorter than one unit, and windows that cover the whole length to within 0.01, stay
    // unchanged.
    if (length < 1f || Math.abs(end - start - 1) < 0.01) {
      L.endSection("applyTrimPathIfNeeded");
      return;
    }

    float absoluteStart = start * length;
    float absoluteEnd = end * length;
    float segmentStart = Math.min(absoluteStart, absoluteEnd);
    float segmentEnd = Math.max(absoluteStart, absoluteEnd);

    float offsetValue = (offset * length);
    segmentStart += offsetValue;
    segmentEnd += offsetValue;

    // If the trim path has rotated around the path, we need to shift it by the length of the
    // path and wrap it around.
    if (segmentStart >= length && segmentEnd >= length) {
      // floorMod works on ints, so wrapping truncates fractions and maps negatives upward. On
      // length 100, 250.7 becomes 50 and -20 becomes 80.
      segmentStart = Math.floorMod((int) segmentStart, (int) length);
      segmentEnd = Math.floorMod((int) segmentEnd, (int) length);
    }
    if (segmentStart < 0) {
      segmentStart = Math.floorMod((int) segmentStart, (int) length);
    }
    if (segmentEnd < 0) {
      segmentEnd = Math.floorMod((int) segmentEnd, (int) length);
    }
    if (segmentStart == segmentEnd) {
      path.reset();
      L.endSection("applyTrimPathIfNeeded");
      return;
    }

    // Wrapping can leave start past end, for example 80 and 60. Start then becomes -20, getSegment
    // clamps the range to 0..60, and the branch below adds 80..100.
    if (segmentStart >= segmentEnd) {
      segmentStart -= length;
    }

    b.reset();
    a.getSegment(segmentStart, segmentEnd, b, true);

    if (segmentEnd > length) {
      c.reset();
      a.getSegment(0, segmentEnd % length, c, true);
      b.addPath(c);
    } else if (segmentStart < 0) {
      c.reset();
      a.getSegment(length + segmentStart, length, c, true);

      b.addPath(c);
    }

    path.set(b);
    L.endSection("applyTrimPathIfNeeded");
  }

  /**
   * Start and end are stored as percentages (0–100) and the offset in degrees. Offset 90 becomes
   * 0.25 of the length. When trimPath.isHidden() is true, the path is left unchanged.
   */
  public static void a(@NonNull Path path, @Nullable TrimPathContent trimPath) {
    if (trimPath == null || trimPath.isHidden()) {
      return;
    }
    // getStart, getEnd and getOffset must return FloatKeyframeAnimation instances, or the casts
    // throw.
    a(path, ((FloatKeyframeAnimation) trimPath.getStart()).getFloatValue() / 100f,
        ((FloatKeyframeAnimation) trimPath.getEnd()).getFloatValue() / 100f,
        ((FloatKeyframeAnimation) trimPath.getOffset()).getFloatValue() / 360f);
  }

  /**
   * A null argument does nothing. Checked exceptions from close are swallowed, while
   * RuntimeExceptions reach the caller.
   */
  public static void a(@Nullable Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (RuntimeException rethrown) {
      throw rethrown;
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns true when v1.v2.v3 is at least the comparison version, decided at the first part that
   * differs. Equal versions return true. Example: 5.1.0 against 4.9.9 is decided true at v1.
   */
  public static boolean a(
      int v1, int v2, int v3, int comparisonV1, int comparisonV2, int comparisonV3) {
    if (v1 < comparisonV1) {
      return false;
    } else if (v1 > comparisonV1) {
      return true;
    }

    if (v2 < comparisonV2) {
      return false;
    } else if (v2 > comparisonV2) {
      return true;
    }

    return v3 >= comparisonV3;
  }

  /**
   * Detects whether or not the given matrix is singular.
   */
  public static boolean b(@NonNull Matrix matrix) {
    // Returns true when the mapped origin and the mapped far point share an x or a y coordinate.
    // Translation cancels out, so only the linear part matters. This overwrites d, which a(Matrix)
    // also uses.
    d[0] = 0;
    d[1] = 0;
    d[2] = 37394.73f;
    d[3] = 39575.234f;

    matrix.mapPoints(d);

    return d[0] == d[2] || d[1] == d[3];
  }
}
