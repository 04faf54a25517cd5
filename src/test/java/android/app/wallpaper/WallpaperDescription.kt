package android.app.wallpaper

// Robolectric 4.18.1's wallpaper shadow names this class of a newer SDK, which android-all 15 lacks;
// without it the launcher's wallpaper lookup can't load under the tests.
class WallpaperDescription
