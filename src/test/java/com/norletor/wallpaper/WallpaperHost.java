/*
 * Replays a script of host actions against the wallpaper app under Robolectric and prints what
 * each step produced, so the output reads like a shell session. Each command runs in order, and
 * then report prints only the notifications and broadcasts added since the previous command,
 * tracked by the two seen counters. Content commands drive the provider through the resolver, then
 * run the service intents it started and idle the main looper. That way a command's whole effect
 * is visible before the next one runs. Model, settings, USB and module commands change app-wide or
 * static state that later commands see.
 */
package com.norletor.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SMARTBuild;
import android.os.SMARTMCUService;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.wallpaper.service.WallpaperService;
import com.norletor.wallpaper.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The host's part, as a board and `adb shell content` would play it, run under Robolectric.
 * Commands come from the system property "host", separated by ";":
 * <pre>
 *   model AM30|BSQ|SCALER_BOARD       the board model
 *   setting NAME VALUE                a global setting (iq_enabled, iqpro_launcher_enabled,
 *                                     module_type)
 *   usb DIR                           a USB volume whose folder is DIR
 *   amx0 MODEL|none                   the AMx0 module attached to the MCU (before the first
 *                                     content command)
 *   wait SECONDS                      time passes on the main looper
 *   content query --uri URI
 *   content update --uri URI --bind NAME:TYPE:VALUE ...   (TYPE s or b)
 * </pre>
 * "{pictures}" in a command stands for the Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Counts of notified URIs and broadcasts already printed; report moves them forward so that no
     * entry is printed twice.
     */
    private int notifiedSeen;
    private int broadcastsSeen;

    @Test
    public void run() {
        // Before any command, storage is mounted, /data/cache exists for the scaler copy and an
        // MCU with no module is attached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File("/data/cache").mkdirs();
        amx0("");
        // Prints the real Pictures path, which replaces "{pictures}" in every command.
        System.out.println("Pictures: " + CommonUtils.WALLPAPER_BASE_DIR);
        // An unset property gives one empty command, and the empty check skips it, as it skips
        // blank pieces such as the one after a trailing ";".
        for (String command : System.getProperty("host", "").split(";")) {
            command = command.replace("{pictures}", CommonUtils.WALLPAPER_BASE_DIR);
            String[] words = command.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + command.trim());
            switch (words[0]) {
                case "model":
                    // Enum valueOf throws for a name that is not a model type, which ends the run.
                    SMARTBuild.MODEL = ModelType.valueOf(words[1]);
                    break;
                case "setting":
                    Settings.Global.putString(resolver, words[1], words[2]);
                    break;
                case "usb":
                    // DIR serves both as the volume ID and as its folder; the volume is built as
                    // removable and mounted.
                    shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                            new StorageVolumeBuilder(words[1], new File(words[1]), "USB",
                                    UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                                    .setIsRemovable(true).build());
                    break;
                case "amx0":
                    // "none" maps to the empty model, the same one attached at start.
                    amx0("none".equals(words[1]) ? "" : words[1]);
                    break;
                case "wait":
                    // Runs main-looper tasks that fall due within the given seconds, such as
                    // delayed checks the provider posted.
                    shadowOf(Looper.getMainLooper()).idleFor(
                            Duration.ofSeconds(Long.parseLong(words[1])));
                    break;
                case "content":
                    content(words);
                    break;
                default:
                    System.out.println("unknown command: " + words[0]);
            }
            // Runs after every command, unknown ones included, so the output shows each command's
            // side effects right under it.
            report();
        }
    }

    private void amx0(String model) {
        // Replaces the service the app looks up under this name, so later lookups see the new
        // model.
        shadowOf(app).setSystemService("SMARTMCUService", new SMARTMCUService(model));
    }

    private void content(String[] words) {
        // The URI is the fourth word: "content query --uri URI" splits into content, query, --uri
        // and URI. Anything other than query is taken as an update.
        Uri uri = Uri.parse(words[3]);
        if ("query".equals(words[1])) {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                // A null cursor skips the loop, and try-with-resources accepts it because only
                // non-null resources are closed.
                for (int row = 0; cursor != null && cursor.moveToNext(); row++) {
                    StringBuilder line = new StringBuilder("Row: " + row);
                    for (int column = 0; column < cursor.getColumnCount(); column++) {
                        // Prints each row as "Row: 0 key=value, ..." with every value read as a
                        // string.
                        line.append(column == 0 ? " " : ", ").append(cursor.getColumnName(column))
                                .append('=').append(cursor.getString(column));
                    }
                    System.out.println(line);
                }
                if (cursor == null) {
                    System.out.println("No result found.");
                }
            }
        } else {
            ContentValues values = new ContentValues();
            // Bindings start at the sixth word and take every other word, which skips each --bind;
            // "... --uri U --bind a:s:x --bind b:b:true" gives words 5 and 7.
            for (int i = 5; i < words.length; i += 2) {
                String[] bind = words[i].split(":", 3);
                // Type b stores a Boolean; s and any other type store the string as given.
                if ("b".equals(bind[1])) {
                    values.put(bind[0], Boolean.parseBoolean(bind[2]));
                } else {
                    values.put(bind[0], bind[2]);
                }
            }
            System.out.println("Updated: " + resolver.update(uri, values, null, null));
        }
        // The platform runs each intent that the app starts
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(WallpaperService.class, intent).create()
                    .handleIntent();
        }
        // Runs main-looper work that the services queued, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report() {
        // The shadow lists keep growing across commands, so the sublist from the seen count holds
        // only this command's additions.
        List<Uri> notified = shadowOf(resolver).getNotifiedUris().stream()
                .map(n -> n.uri).toList();
        for (Uri uri : notified.subList(notifiedSeen, notified.size())) {
            System.out.println("notified: " + uri);
        }
        notifiedSeen = notified.size();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent intent : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            // The copied extra is null for broadcasts without it and prints as "null".
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getDataString()
                    + " " + intent.getStringExtra("EXTRA_URI_WALLPAPER_COPIED"));
        }
        broadcastsSeen = broadcasts.size();
    }
}
