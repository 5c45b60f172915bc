package com.dalnedor.sm;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SealTheMonstersActivityTest {
	@Test
	public void launchShowsTextFieldGlViewAndBanner() {
		SealTheMonstersActivity a = Robolectric.buildActivity(SealTheMonstersActivity.class).setup().get();
		FrameLayout root = a.findViewById(android.R.id.content);
		assertEquals(3, root.getChildCount());
		SealTheMonstersActivity.onVideoEnd();
	}
}
