// Stand-in for the device and the network around the app under Robolectric. up() registers the
// AndroidKeyStore stand-in inside the sandbox and starts the stand-in server in its own JVM (once,
// stopped when this JVM ends); online() reports the device on or off line; open() starts the
// launcher activity of the manifest and finishes the page load as the WebView would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Host {
  private Host() {}

  public static void up(File served) throws Exception {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
    try (Socket running = new Socket(InetAddress.getLoopbackAddress(), 443)) {
      return;
    } catch (IOException down) {
      // Not running yet: start it here, and stop it when this JVM ends.
    }
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", "target/test-classes", StandInServer.class.getName(), "target/stand-in.jks", "stand-in", served.getPath())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (!"ready".equals(line)) throw new IllegalStateException("the stand-in server did not start");
  }

  public static void online(boolean online) {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (online) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  public static ActivityController<? extends Activity> open() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    ActivityController<? extends Activity> app = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    WebView page = page(app.get());
    // Robolectric's WebView records loadUrl but never loads a page or calls onPageFinished, so
    // this call does it with the recorded URL, which reaches the activity's onCalculatorReady.
    shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    return app;
  }

  public static WebView page(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Runs the main looper until the state that the page reads no longer says busy. */
  public static String settle(Callable<String> state) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      String value = state.call();
      if (!value.contains("\"busy\":true") || System.currentTimeMillis() > end) return value;
      Thread.sleep(10);
    }
  }
}
