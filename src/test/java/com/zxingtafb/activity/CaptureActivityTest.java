/*
 * Checks that CaptureActivity turns a camera preview frame into a started CodeActivity. frame
 * draws a frame by hand, and the activity's private camera field is read by reflection so
 * Robolectric's shadow camera can feed it frames. A blank frame must start nothing; a frame with a
 * QR code must start CodeActivity with the decoded text and finish the capture screen.
 */
package com.zxingtafb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quadator.tafb.activity.CodeActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** A 640x480 NV21 preview frame (Robolectric's default preview size) showing a QR code of text, or a blank one. */
	private static byte[] frame(String text) throws Exception {
		// NV21 holds a full 640x480 Y plane followed by a half-size chroma plane: 640*480*3/2 =
		// 460800 bytes. Filling with 255 makes the image white.
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 255);
		if (text != null) {
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 300; x++)
					if (qr.get(x, y)) data[(y + 90) * 640 + x + 170] = 0;
		}
		return data;
	}

	@Test
	public void aPreviewFrameWithAQrCodeOpensCodeActivityWithItsText() throws Exception {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The field must be named camera and be declared in CaptureActivity itself.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(activity);

		shadowOf(camera).invokePreviewCallback(frame(null));
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(camera).invokePreviewCallback(frame("http://127.0.0.1/tafb?id=7"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CodeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1/tafb?id=7", next.getStringExtra("message"));
		assertTrue(activity.isFinishing());
	}
}
