/*
 * Calls the static methods a and b of h on Android graphics objects and checks the asserted
 * results. NATIVE graphics mode makes Path and PathMeasure work on real geometry, so measured
 * lengths are meaningful.
 */
package com.airbnb.lottie.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The public path and scale helpers of h. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathHelpersTest {

    private static float trimmedLength(float start, float end, float offset) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(100, 0);
        h.a(path, start, end, offset);
        return new PathMeasure(path, false).getLength();
    }

    @Test
    public void trimPathKeepsTheSpanAndWrapsTheOffset() {
        // Each expected length is (end − start) × 100 with a tolerance of 0.5: a span of 0.5 gives
        // 50 at offset 0 or 0.75, a full span gives 100, and start equal to end gives 0.
        assertEquals(50f, trimmedLength(0.25f, 0.75f, 0f), 0.5f);
        assertEquals(50f, trimmedLength(0.5f, 1f, 0.75f), 0.5f);
        assertEquals(100f, trimmedLength(0f, 1f, 0.3f), 0.5f);
        assertEquals(0f, trimmedLength(0.4f, 0.4f, 0f), 0.5f);
    }

    @Test
    public void matrixScaleAndSingularity() {
        Matrix matrix = new Matrix();
        matrix.setScale(3f, 3f);
        assertEquals(3f, h.a(matrix), 0.001f);
        // The asserted results: scale 3 on both axes gives 3 from h.a and false from h.b, while a
        // zero x scale makes h.b true.
        assertFalse(h.b(matrix));
        matrix.setScale(0f, 2f);
        assertTrue(h.b(matrix));
    }

    @Test
    public void versionCheckComparesPartByPart() {
        // The six arguments are asserted as two triples: 5,2,0 against 5,1,9 is true, 5,1,8 is
        // false, equal triples are true, and 4,9,9 against 5,0,0 is false because the first part
        // already decides.
        assertTrue(h.a(5, 2, 0, 5, 1, 9));
        assertFalse(h.a(5, 1, 8, 5, 1, 9));
        assertTrue(h.a(5, 1, 9, 5, 1, 9));
        assertFalse(h.a(4, 9, 9, 5, 0, 0));
    }
}
