/*
 * Gives every page the same creation sequence: the subclass lays out its views through
 * setContentView(), the support action bar is then either shown with Up set by isParentReachable()
 * or hidden, and onDelayedAdLoad() runs on a later pass of the main loop. Up goes back to
 * Activity000, clearing the pages above it and finishing this one. Subclasses answer the abstract
 * queries; ParentChecker reads getParentClassNamesArray().
 */
package com.mivorio.dev706374.app743157;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every page: it lays out the page, sets up the toolbar and takes Up back to the home
 * screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a page can be reached from the home screen, which lists the pages named by
	 * getParentClassNamesArray().
	 */
	public static class ParentChecker {
		/**
		 * True only for a MivorioActivity whose own class name appears in its own
		 * getParentClassNamesArray().
		 */
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof MivorioActivity
					&& Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() is null under a theme with no action bar, and then neither Up nor
		// hide is applied.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// The ads are loaded again once the page is on screen.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The posted runnable can run after finish() was called, so a finishing page skips
				// the ad load.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Called with the colours of the toolbar's swatch; a page without one keeps its theme colours.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, Activity000.class);
			// CLEAR_TOP together with SINGLE_TOP brings back an existing Activity000 in place and
			// drops the pages above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
