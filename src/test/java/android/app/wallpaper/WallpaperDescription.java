package android.app.wallpaper;

/** Empty: lets WallpaperManager load under Robolectric on SDK 35, whose android-all lacks it. */
public class WallpaperDescription {}
