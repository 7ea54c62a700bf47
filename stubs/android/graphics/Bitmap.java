// Stand-in for android.graphics.Bitmap of the Android platform (android.jar).
package android.graphics;

public final class Bitmap {
}
