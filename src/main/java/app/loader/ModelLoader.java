package app.loader;

import app.request.Options;

/**
 * Turns a model of a known type into load data; each implementation casts the model.
 */
public interface ModelLoader {
  Object load(Object model, Options options);
}
