/*
 * Checks that Activity000 lists the pages, that a click opens Custompage756055 and that its Up
 * item returns home, and that Glide's manifest parser finds GlideConfiguration as the only module.
 */
package com.mivorio.dev706374.app743157;

import android.content.Intent;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void homeListsThePagesOpensOneAndUpReturns() {
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		// The list is the first child of the content frame and has no id of its own.
		ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Web page", list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Custompage756055.class.getName(), opened.getComponent().getClassName());

		Custompage756055 page = Robolectric.buildActivity(Custompage756055.class, opened).setup().get();
		assertEquals("Web page", page.getTitle().toString());
		// Up starts Activity000 with FLAG_ACTIVITY_CLEAR_TOP, so an instance already on the stack
		// is reused and the activities above it are cleared, and the page finishes.
		assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(page.isFinishing());
	}

	@Test
	public void glideFindsItsConfigurationInTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
