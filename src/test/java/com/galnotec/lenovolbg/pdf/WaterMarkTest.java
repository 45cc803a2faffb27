package com.galnotec.lenovolbg.pdf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {

	@Test
	public void markIsDrawnAlongBothDiagonalsBeforeTheText() {
		final List<String> calls = new ArrayList<String>();
		final List<RectF> paths = new ArrayList<RectF>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				paths.add(bounds);
				calls.add("mark:" + text);
			}

			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				calls.add("text");
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				calls.add("text");
			}

			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				calls.add("text");
			}
		};
		PDFWaterMark view = new PDFWaterMark(RuntimeEnvironment.getApplication());
		view.setMarkText("student");
		view.setText("page 1");
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		view.draw(canvas);

		assertEquals("mark:student", calls.get(0));
		assertEquals("mark:student", calls.get(1));
		assertEquals("text", calls.get(2));
		assertEquals(new RectF(0, 0, 100, 50), paths.get(0));
		assertEquals(new RectF(100, 50, 200, 100), paths.get(1));
	}
}
