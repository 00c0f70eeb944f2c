package app.loader;

import app.request.Options;

import app.path.FilePath;

import app.data.LoadData;
import app.data.UrlFactory;

public final class PathLoader implements ModelLoader {
  @Override
    public Object load(Object model, Options options) {
    // Throws ClassCastException if the model is not a FilePath.
    return buildPathLoadData((FilePath) model, options);
  }

  public LoadData buildPathLoadData(FilePath path, Options options) {
    // Same "file" scheme construction as for File, using the path's string form.
    return UrlFactory.create$default("file", null, path.toString(), null, null, null, 58, null);
  }
}
