// Host launcher, not part of the app: it plays Android's part under Robolectric (the host) and no
// more. It starts the catalogue site stand-in, points the app at it with the one setting
// (geny.site) and trusts its certificate through the JVM's settings, puts the WireGuard program
// stand-in where the app looks for its native library, then starts MainActivity as the launcher
// icon does and each service, receiver, job service and tap activity as Android would, printing
// what each shows. Run it with the README's start command.
package launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ClickHandler2;
import app.ui.IconView2;
import app.ui.TunnelHelper;
import app.ui.UpdateHelper;
import net.calnorix.geny.AnnouncementTap;
import net.calnorix.geny.MainActivity;
import net.calnorix.geny.PlayShareTap;
import net.calnorix.geny.TunnelService;
import net.calnorix.geny.UpdateInstallReceiver;
import net.calnorix.geny.UpdateJob;
import server.CatalogueSite;
import wireguard.WireGuardStandIn;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        CatalogueSite site = CatalogueSite.start(0).trust();
        Application app = RuntimeEnvironment.getApplication();
        File lib = new File(app.getFilesDir(), "lib");
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        WireGuardStandIn.install(lib);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle(1000);
        show("MainActivity: main screen", main.getWindow().getDecorView());
        for (int page : new int[]{1, 3, 4, 2}) {
            main.showPage(page);
            idle(page == 2 ? 4000 : 300);
            show("MainActivity: page " + page, main.getWindow().getDecorView());
        }
        // The menu's About and support summary, then Geny Play's search and the phone's Back.
        for (int item : new int[]{3, 2}) {
            new ClickHandler2(main, item).onClick(main.pageFrame);
            idle(300);
            show("MainActivity: menu item " + item, ShadowDialog.getLatestDialog().getWindow().getDecorView());
            ShadowDialog.getLatestDialog().dismiss();
        }
        ArrayList<View> search = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(search, TunnelHelper.useEnglish ? "Search" : "Rechercher",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        search.get(0).performClick();
        idle(1000);
        show("MainActivity: Geny Play search", main.getWindow().getDecorView());
        main.onBackPressed();
        idle(800);
        System.out.println("== Back on the search: page " + main.currentScreen + ", search open: " + (main.catalogue.search != null));

        for (String action : new String[]{"START", "TEST", "STOP"}) {
            Intent intent = new Intent(app, TunnelService.class).setAction("net.calnorix.geny." + action)
                    .putExtra("network", "wifi");
            // Each action builds and creates a fresh service, where Android would send further
            // commands to the one already running.
            Robolectric.buildService(TunnelService.class, intent).create().startCommand(0, 1);
            Thread.sleep(3000);
            main.showPage(0);
            idle(300);
            show("TunnelService " + action + ": state " + TunnelService.connectionState + "; the main screen's status",
                    (View) main.statusTitle.getParent());
        }

        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // Android hands the job the system's JobParameters; the host passes null instead.
        job.onStartJob(null);
        // Gives up after 100 polls of 50 ms, about 5 s, far sooner than Android would stop a
        // running job.
        for (int i = 0; i < 100 && !Shadows.shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        System.out.println("== UpdateJob: " + UpdateHelper.updateStatusMessage);

        new UpdateInstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        System.out.println("== UpdateInstallReceiver (failure): " + UpdateHelper.updateStatusMessage);

        tap(AnnouncementTap.class, new Intent().putExtra("id", 7L).putExtra("url", "https://example.org/news"));
        tap(PlayShareTap.class, new Intent(Intent.ACTION_VIEW, Uri.parse(site.url() + "/fr/serie/le-pdg-et-moi")));
        site.stop();
    }

    private static void tap(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Robolectric records the started activity rather than launching it, so the tap's target
        // is only printed.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("== " + type.getSimpleName() + " opens: " + next);
    }

    private static void idle(long ms) throws InterruptedException {
        // Android's looper runs posted work as it falls due; here it is pumped every 50 ms and
        // once more at the end.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void show(String title, View root) {
        StringBuilder out = new StringBuilder("== " + title + "\n");
        collect(root, out);
        System.out.print(out);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof IconView2) {
            out.append("  (icon ").append(((IconView2) view).iconName).append(")\n");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
