/*
 * Checks that the hardware H.264 decoder's init reports failure while MediaCodec refuses its
 * configuration. It must keep reporting failure on a second call with the same surface, so a
 * failed attempt is not taken as done.
 */
package com.syrevio.util;

import static org.junit.Assert.assertFalse;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HwH264DecoderTest.UnconfigurableCodec.class)
public class HwH264DecoderTest {

    /** A codec that refuses its configuration, as one busy elsewhere does. */
    @Implements(MediaCodec.class)
    public static class UnconfigurableCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, Object descrambler, int flags) {
            // Every configure call throws IllegalStateException, so each init attempt meets the
            // same failure.
            throw new IllegalStateException("not configurable");
        }
    }

    @Test
    public void initFailsAgainWhileTheCodecCannotBeConfigured() {
        HwH264Decoder decoder = new HwH264Decoder();
        // A Surface over a SurfaceTexture, since init takes a Surface.
        Surface surface = new Surface(new SurfaceTexture(0));
        assertFalse(decoder.init(surface, 0, 0));
        // the same surface again: still not initialized
        assertFalse(decoder.init(surface, 0, 0));
    }
}
