package com.mivorio.dev706374.app743157;

import android.os.AsyncTask;

/**
 * The type the pages hold for their running track info lookup, so closing the dialog or leaving
 * the page can cancel(true) it; a cancelled task calls back nobody.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
