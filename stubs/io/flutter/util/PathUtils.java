// Stand-in for the Flutter embedding: PathUtils, only the static paths that the app injects.
package io.flutter.util;

import java.io.File;

/**
 * Flutter's PathUtils derives these paths from a Context instead.
 */
public final class PathUtils {
    private static File sFlutterRoot;
    private static File sCacheDirectory;
    private static File sDataDirectory;
}
