package app.glide;

import android.content.Context;

import com.bumptech.glide.d_2;

public abstract class ExtendedGlideModule extends GlideModuleBase {
  /**
   * Returning true keeps manifest-declared modules in use.
   */
  public boolean isManifestParsingEnabled() {
    return true;
  }

  /**
   * Empty by default; subclasses register their own components.
   */
  public void registerComponents(Context _context, d_2 registry) {
  }
}
