/*
 * Shows the pantry web page in a full-screen WebView with JavaScript on and exposes a NativeCloud
 * to its scripts under the name NativeCloud. The activity forwards its lifecycle to that object:
 * resume and pause around each foreground stretch, and close on destroy.
 */
package app.despensa.offline;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  private NativeCloud cloud;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    cloud = new NativeCloud(this, web);
    web.addJavascriptInterface(cloud, "NativeCloud");
    setContentView(web);
    web.loadUrl("https://pantry-app.example/");
  }

  @Override protected void onResume() {
    super.onResume();
    cloud.resume();
  }

  @Override protected void onPause() {
    cloud.pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    cloud.close();
    super.onDestroy();
  }
}
