package app.glide;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j_2;

public abstract class GlideModuleBase {
  /**
   * Empty by default, so subclasses override only if they change options.
   */
  public void applyOptions(Context _context, c_2 builder, j_2 _glideOptions) {
  }
}
