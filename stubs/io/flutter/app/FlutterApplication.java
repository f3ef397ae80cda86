// Stand-in for the Flutter embedding (the host): the Application class a Flutter app extends.
package io.flutter.app;

import android.app.Application;

/**
 * Empty, unlike Flutter's, whose onCreate starts the Flutter loader.
 */
public class FlutterApplication extends Application {
}
