/*
 * Host stand-in (Robolectric), not app code. Robolectric 4.18.1's ShadowWallpaperManager names this
 * API 36 class, which android-all 15 (sdk=35) lacks; without it WallpaperManager fails with
 * NoClassDefFoundError. Never used at sdk 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
  private WallpaperDescription() {}
}
