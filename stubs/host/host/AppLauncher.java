// Stands in for the device's home screen: the start command. It boots a Robolectric device with the
// local Drive, optionally a signed-in Google account with backups, taps the app's launcher icon,
// follows the started activities and saves a screenshot of the last screen to target/screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import androidx.preference.PreferenceManager;
import app.backup.BackupManager;
import app.backup.PasswordEntry;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
  @Test
  public void launch() throws Exception {
    DriveServer drive = new DriveServer().start();
    System.setProperty("drive.rootUrl", drive.rootUrl());
    ExitGuard.install();
    Application app = RuntimeEnvironment.getApplication();
    if (Boolean.getBoolean("signed.in")) {
      GoogleAccounts.signIn(app, "Ada Lovelace", "ada@example.com");
      BackupManager backup = new BackupManager(app);
      backup.getProfile().setName("Ada Lovelace");
      backup.addAccount(new PasswordEntry("Mail", "first pet", "ada@example.com", 1, "https://mail.example.com", "2024-01-15", "3"));
      backup.saveBackup("sloot");
      backup.saveBackup("xob");
      PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", false).commit();
    }
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo icon = app.getPackageManager().resolveActivity(home, 0);
    Intent next = new Intent(home).setClassName(icon.activityInfo.packageName, icon.activityInfo.name)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    Activity screen = null;
    // Unlike a device, which resolves an implicit intent to a handling activity, this loop follows
    // only started intents that name a component, drops the rest, and opens at most eight screens.
    for (int hops = 0; next != null && hops < 8; hops++) {
      Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      screen = Robolectric.buildActivity(type, next).setup().get();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      next = shadowOf(app).getNextStartedActivity();
      while (next != null && next.getComponent() == null) next = shadowOf(app).getNextStartedActivity();
    }
    View decor = screen.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(shot));
    File png = new File("target/screen.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen: " + screen.getClass().getSimpleName());
    System.out.println("PNG: " + png);
    drive.stop();
  }
}
