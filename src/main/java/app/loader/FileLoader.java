package app.loader;

import app.request.Options;

import java.io.File;

import app.data.LoadData;
import app.data.UrlFactory;

public final class FileLoader implements ModelLoader {
  @Override
    public Object load(Object model, Options options) {
    // Throws ClassCastException if the model is not a File.
    return buildFileLoadData((File) model, options);
  }

  public LoadData buildFileLoadData(File file, Options options) {
    // Builds a "file" scheme location from the raw path; the 58 marks which arguments fall back to
    // defaults.
    return UrlFactory.create$default("file", null, file.getPath(), null, null, null, 58, null);
  }
}
