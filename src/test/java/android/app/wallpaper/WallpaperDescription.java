package android.app.wallpaper;

/** Empty: Robolectric's WallpaperManager shadow names this class, which SDK 35's android-all lacks. */
public class WallpaperDescription {}
