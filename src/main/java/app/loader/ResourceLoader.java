package app.loader;

import android.content.Context;
import android.content.res.Resources;

import app.request.Options;

import app.data.LoadData;
import app.data.UrlFactory;

public final class ResourceLoader implements ModelLoader {
  /**
   * An unknown id throws NotFoundException, which is treated as invalid rather than passed on.
   */
  private final boolean isResourceValid(int resId, Context context) {
    try {
      return context.getResources().getResourceEntryName(resId) != null;
    } catch (Resources.NotFoundException ignored) {
      return false;
    }
  }

  @Override
    public Object load(Object model, Options options) {
    // Accepts any Number and truncates it to an int id.
    return buildResourceLoadData(((Number) model).intValue(), options);
  }

  public LoadData buildResourceLoadData(int model, Options options) {
    // Returns null for an id that does not resolve, so callers must handle null.
    if (!isResourceValid(model, options.getContext())) {
      return null;
    } else {
      String uri = "android.resource://" + options.getContext().getPackageName() + '/' + model;
      return UrlFactory.parse$default(uri, null, 1, null);
    }
  }
}
