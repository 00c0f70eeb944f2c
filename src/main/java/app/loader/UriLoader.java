package app.loader;

import android.net.Uri;

import app.request.Options;

import app.data.LoadData;
import app.data.UriFactory;

public final class UriLoader implements ModelLoader {
  @Override
    public Object load(Object model, Options options) {
    // Throws ClassCastException if the model is not a Uri.
    return buildUriLoadData((Uri) model, options);
  }

  public LoadData buildUriLoadData(Uri uri, Options options) {
    // Options are not used when building the load data.
    return UriFactory.create(uri);
  }
}
