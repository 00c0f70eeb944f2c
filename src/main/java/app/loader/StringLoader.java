package app.loader;

import app.request.Options;

import app.data.LoadData;
import app.data.UrlFactory;

public final class StringLoader implements ModelLoader {
  @Override
    public Object load(Object model, Options options) {
    // Throws ClassCastException if the model is not a String.
    return buildStringLoadData((String) model, options);
  }

  public LoadData buildStringLoadData(String model, Options options) {
    // The string is parsed as is, with no check on its scheme.
    return UrlFactory.parse$default(model, null, 1, null);
  }
}
