/*
 * Drives the wallpaper provider end to end under Robolectric. Each test reads and writes through
 * the content resolver and runs the service intents the provider started. It then checks the files
 * in Pictures, the scaler copy at /data/cache/wallpaper.jpg, the broadcasts, the notified URIs and
 * the rows. setUp empties Pictures and the scaler copy, mounts storage, sets the board to AM30 and
 * attaches an MCU with no module. Board, settings and module are set before the first query when a
 * test needs them, because the provider reads some of them as it starts. An update only starts
 * work, so runServices must follow before results are checked.
 */
package com.norletor.wallpaper.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SMARTBuild;
import android.os.SMARTMCUService;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.wallpaper.R;
import com.norletor.wallpaper.service.WallpaperService;
import com.norletor.wallpaper.utils.CommonUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The wallpaper jobs, started as other apps start them: through the provider's URIs, with the
 * service intents it starts run as the platform runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperProviderTest {

    /**
     * The provider's base URI; its authority filters notifications and builds the settings URIs.
     */
    private static final Uri B = CommonUtils.BASE_WALLPAPER_URI;
    private static final String PICTURES = CommonUtils.WALLPAPER_BASE_DIR;
    /**
     * Where the scaler copy lands; tests compare its bytes with the image that should have been
     * sent.
     */
    private static final File MISC = new File("/data/cache/wallpaper.jpg");
    /**
     * The upload URI with user 0 in its authority, which the provider notifies off AM30 boards.
     */
    private static final Uri USER_0_UPLOAD =
            Uri.parse("content://0@com.norletor.wallpaper.WallpaperProvider/current_upload");
    /**
     * The rows for the default set on a fresh AM30 start: the bundled edu.jpg and its cache copy.
     */
    private static final List<String> DEFAULT_ROWS = current(
            "file://" + PICTURES + "/default/edu.jpg", "file://" + PICTURES + "/cache/edu.jpg");

    @Rule
    public TemporaryFolder outside = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The fake MCU the app currently sees; attachModule replaces it, so assertions always read the
     * newest one.
     */
    private SMARTMCUService mcu;

    @Before
    public void setUp() throws IOException {
        // Pictures is fixed when CommonUtils loads, so it outlives each test's own folders
        if (new File(PICTURES).exists()) {
            try (Stream<Path> paths = Files.walk(new File(PICTURES).toPath())) {
                // Reverse path order puts children before their folders, so each folder is already
                // empty when its delete runs.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile)
                        .forEach(File::delete);
            }
        }
        // Removing the scaler copy means a later byte comparison can only pass if this test's sync
        // wrote it.
        MISC.getParentFile().mkdirs();
        MISC.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The model is static, so each test resets it to AM30 before changing it.
        SMARTBuild.MODEL = ModelType.AM30;
        attachModule("");
    }

    private void attachModule(String model) {
        mcu = new SMARTMCUService(model);
        shadowOf(app).setSystemService("SMARTMCUService", mcu);
    }

    private List<String> query(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // A null cursor and an empty one both give an empty list, so the two cases can't be
            // told apart.
            while (cursor != null && cursor.moveToNext()) {
                // Joins the first two columns as "key=value", the form the expected rows use.
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
        }
        return rows;
    }

    private int update(Uri uri, String... binds) {
        ContentValues values = new ContentValues();
        // Binds come in name and value pairs, all put as strings; an odd count throws on the
        // missing value.
        for (int i = 0; i < binds.length; i += 2) {
            values.put(binds[i], binds[i + 1]);
        }
        return resolver.update(uri, values, null, null);
    }

    /** Runs each service intent that the app started, as the platform would. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(WallpaperService.class, intent).create()
                    .handleIntent();
        }
    }

    private static File image(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        // Any name not ending in ".png" is written as JPEG, so "newest.JPEG" gets JPEG data under
        // an upper-case extension.
        String format = file.getName().endsWith(".png") ? "png" : "jpg";
        // The picture is all black at the given size, so only its dimensions and file matter.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    private static String uri(File file) {
        return "file://" + file.getAbsolutePath();
    }

    private static List<String> current(String original, String blurred) {
        // Expected current-wallpaper rows, original first and blurred second, in the order the
        // provider returns them.
        return List.of("original=" + original, "blurred=" + blurred);
    }

    private List<Uri> notified() {
        return shadowOf(resolver).getNotifiedUris().stream().map(n -> n.uri)
                .filter(uri -> uri.getAuthority().endsWith(B.getAuthority())).toList();
    }

    @Test
    public void startCopiesBundledWallpapersOnFirstLaunchAndSetsTheDefault() {
        // The very first query already sees the default, so the bundled copy and the default
        // choice happen as the provider starts.
        assertEquals(DEFAULT_ROWS, query(CommonUtils.CURRENT_WALLPAPER_URI));

        for (String name : new String[]{"green.jpg", "orange.jpg", "teal.png", "default/edu.jpg",
                "default/ent.jpg", "default/iqpro.jpg", "cache/green.jpg", "cache/teal.png",
                "cache/edu.jpg"}) {
            assertTrue(name, new File(PICTURES, name).isFile());
        }
        assertFalse(new File(PICTURES, "slate.jpg").exists());
        // The media scan of Pictures is the first broadcast, which later tests rely on when they
        // index broadcasts.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + PICTURES, scan.getDataString());

        // A second start does not copy again
        new File(PICTURES, "green.jpg").delete();
        // A recreated provider sees that the first launch is done: green.jpg stays deleted and no
        // second scan is broadcast.
        Robolectric.buildContentProvider(WallpaperProvider.class).create();
        assertFalse(new File(PICTURES, "green.jpg").exists());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void startPicksTheSetByModuleTypeAndClearsTheObsoleteBlueChoice() {
        // Set before the first query, so the start reads it: the Enterprise set brings slate.jpg
        // instead of green.jpg and the ent defaults.
        Settings.Global.putString(resolver, "module_type", "Enterprise");
        List<String> enterpriseDefault = current("file://" + PICTURES + "/default/ent.jpg",
                "file://" + PICTURES + "/cache/ent.jpg");
        assertEquals(enterpriseDefault, query(CommonUtils.CURRENT_WALLPAPER_URI));
        assertTrue(new File(PICTURES, "slate.jpg").isFile());
        assertFalse(new File(PICTURES, "green.jpg").exists());

        app.getSharedPreferences("WallpaperPreference", Context.MODE_PRIVATE).edit()
                .putString("original", CommonUtils.OBSOLETE_BLUE_WALLPAPER_URI).commit();
        // A stored choice equal to the obsolete blue URI is replaced with the set's default when
        // the provider starts again.
        Robolectric.buildContentProvider(WallpaperProvider.class).create();
        assertEquals(enterpriseDefault, query(CommonUtils.CURRENT_WALLPAPER_URI));
    }

    @Test
    public void listWallpapersGivesNonEmptyImagesInPicturesNewestFirst() throws IOException {
        // The query makes the provider start first, so the bundled images are already in Pictures.
        query(CommonUtils.CURRENT_WALLPAPER_URI);
        File newest = image(new File(PICTURES, "newest.JPEG"), 20, 10);
        // One minute in the future so that it sorts first by modification time.
        newest.setLastModified(System.currentTimeMillis() + 60_000);
        new File(PICTURES, "empty.jpg").createNewFile();
        Files.writeString(new File(PICTURES, "notes.txt").toPath(), "not an image");

        List<String> rows = query(CommonUtils.GET_ALL_WALLPAPERS_URI);

        assertEquals("original=" + uri(newest), rows.get(0));
        // Four rows are newest plus the bundled green.jpg, orange.jpg and teal.png, so empty.jpg,
        // notes.txt and the default and cache subfolders are left out.
        assertEquals(4, rows.size());
        assertTrue(rows.contains("original=" + uri(new File(PICTURES, "teal.png"))));
    }

    @Test
    public void listUsbWallpapersWalksEachUsbVolumeSkippingHiddenEntries() throws IOException {
        File usb = outside.newFolder("usb");
        File top = image(new File(usb, "top.jpg"), 10, 10);
        File nested = image(new File(usb, "photos/nested.png"), 10, 10);
        // A hidden file and a file inside a hidden folder are both skipped, while the photos
        // subfolder is walked.
        image(new File(usb, ".hidden.jpg"), 10, 10);
        image(new File(usb, ".trash/gone.jpg"), 10, 10);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb", usb, "USB", UserHandle.SYSTEM,
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        List<String> rows = query(CommonUtils.GET_ALL_USB_WALLPAPERS_URI);

        assertEquals(2, rows.size());
        assertTrue(rows.contains("original=" + uri(top)));
        assertTrue(rows.contains("original=" + uri(nested)));
    }

    @Test
    public void setWallpaperCopiesScalesBlursStoresAndSyncsToTheScaler() throws IOException {
        // A 3840 by 2160 image outside Pictures, which must be imported before use.
        File big = image(outside.newFile("big.jpg"), 3840, 2160);

        // The update returns 1 at once, but copying, scaling and blurring happen only when
        // runServices runs the started intent.
        assertEquals(1, update(CommonUtils.CURRENT_WALLPAPER_URI, "original", uri(big)));
        runServices();

        File copy = new File(PICTURES, "big.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), bounds);
        // 3840 by 2160 comes back as 1920 by 1080, so the copy is scaled down.
        assertEquals(1920, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);
        // Index 1 because the start-up media scan is broadcast 0.
        Intent copied = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.norletor.wallpaper.USB_WALLPAPER_COPIED", copied.getAction());
        assertEquals(uri(copy), copied.getStringExtra("EXTRA_URI_WALLPAPER_COPIED"));
        assertTrue(new File(PICTURES, "cache/big.jpg").isFile());
        assertEquals(current(uri(copy), uri(new File(PICTURES, "cache/big.jpg"))),
                query(CommonUtils.CURRENT_WALLPAPER_URI));
        // The scaler copy holds the same bytes as the Pictures copy, which shows the sync wrote
        // the imported file.
        assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(MISC.toPath()));
        // The current-wallpaper change is notified first and the upload second.
        assertEquals(List.of(CommonUtils.CURRENT_WALLPAPER_URI,
                CommonUtils.CURRENT_UPLOADED_WALLPAPER_URI), notified());
    }

    @Test
    public void setWallpaperRules() throws IOException {
        SMARTBuild.MODEL = ModelType.SCALER_BOARD;
        Settings.Global.putInt(resolver, "iqpro_launcher_enabled", 1);
        query(CommonUtils.CURRENT_WALLPAPER_URI);
        // Broadcasts from the start, so that any later additions stand out.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();

        // An image inside Pictures is used where it is; the upload names user 0 off AM30
        File inside = image(new File(PICTURES, "inside.png"), 64, 36);
        update(CommonUtils.CURRENT_WALLPAPER_URI, "original", uri(inside));
        runServices();
        // No new broadcast, because an image already inside Pictures is not copied.
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertEquals(List.of(CommonUtils.CURRENT_WALLPAPER_URI, USER_0_UPLOAD), notified());
        // iQ Pro keeps the choice under its own keys, and the scaler gets that choice
        assertEquals(uri(inside), app.getSharedPreferences("WallpaperPreference",
                Context.MODE_PRIVATE).getString("launcher_original", null));
        assertArrayEquals(Files.readAllBytes(inside.toPath()), Files.readAllBytes(MISC.toPath()));

        // No sync when scaler_sync is false; an empty original changes nothing
        ContentValues values = new ContentValues();
        values.put("original", uri(new File(PICTURES, "teal.png")));
        values.put("scaler_sync", false);
        resolver.update(CommonUtils.CURRENT_WALLPAPER_URI, values, null, null);
        update(CommonUtils.CURRENT_WALLPAPER_URI, "original", "");
        runServices();
        // Three means the teal change added one notification and no upload, and the empty original
        // added none.
        assertEquals(3, notified().size());
        assertEquals("original=" + uri(new File(PICTURES, "teal.png")),
                query(CommonUtils.CURRENT_WALLPAPER_URI).get(0));
        // The scaler copy still holds the earlier image, so neither update synced.
        assertArrayEquals(Files.readAllBytes(inside.toPath()), Files.readAllBytes(MISC.toPath()));
    }

    @Test
    public void currentWallpaperFollowsTheBoardAndResetsALostFileOnlyWhileMounted()
            throws IOException {
        File chosen = image(new File(PICTURES, "chosen.jpg"), 64, 36);
        update(CommonUtils.CURRENT_WALLPAPER_URI, "original", uri(chosen));
        runServices();
        List<String> chosenRows = current(uri(chosen), uri(new File(PICTURES, "cache/chosen.jpg")));
        // Deleting the chosen file leaves the stored choice pointing at a missing file.
        chosen.delete();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(chosenRows, query(CommonUtils.CURRENT_WALLPAPER_URI));
        // Asked twice so that the second query shows the first one did not reset the choice while
        // storage was unmounted.
        assertEquals(chosenRows, query(CommonUtils.CURRENT_WALLPAPER_URI));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted again, the missing file makes the query fall back to the default
        // rows.
        assertEquals(DEFAULT_ROWS, query(CommonUtils.CURRENT_WALLPAPER_URI));

        SMARTBuild.MODEL = ModelType.BSQ;
        // On BSQ both rows are the plain scaler-copy path, with no file scheme, whatever was
        // chosen.
        assertEquals(current("/data/cache/wallpaper.jpg", "/data/cache/wallpaper.jpg"),
                query(CommonUtils.CURRENT_WALLPAPER_URI));
    }

    @Test
    public void removeWallpapersDeletesOnlyFilesInsidePictures() throws IOException {
        File inside = image(new File(PICTURES, "inside.jpg"), 64, 36);
        File kept = image(outside.newFile("kept.jpg"), 10, 10);
        update(CommonUtils.CURRENT_WALLPAPER_URI, "original", uri(inside));
        runServices();

        // The keys are arbitrary here. The third URI starts with the Pictures path but leads out
        // through "..", and kept.jpg surviving shows the provider resolves the path rather than
        // matching text.
        assertEquals(1, update(CommonUtils.REMOVE_WALLPAPERS_URI, "a", uri(inside),
                "b", uri(kept), "c", "file://" + PICTURES + "/.." + kept.getAbsolutePath()));
        runServices();

        assertFalse(inside.exists());
        assertTrue(kept.exists());
        // Removing the current wallpaper resets the choice to the default, and an upload
        // notification comes last.
        assertEquals(DEFAULT_ROWS, query(CommonUtils.CURRENT_WALLPAPER_URI));
        assertEquals(CommonUtils.CURRENT_UPLOADED_WALLPAPER_URI,
                notified().get(notified().size() - 1));
        // With no values nothing is removed, the result is -1 and no service is started.
        assertEquals(-1, update(CommonUtils.REMOVE_WALLPAPERS_URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sendToScalerCopiesTheCurrentWallpaper() throws IOException {
        // Returns 0, yet a service still starts and sends the current default to the scaler.
        assertEquals(0, update(CommonUtils.SEND_TO_SCALER_WALLPAPER_URI));
        runServices();

        assertArrayEquals(Files.readAllBytes(new File(PICTURES, "default/edu.jpg").toPath()),
                Files.readAllBytes(MISC.toPath()));
        assertEquals(List.of(CommonUtils.CURRENT_UPLOADED_WALLPAPER_URI), notified());
    }

    @Test
    public void everyQueryGivesTheDefaultWhileIqIsOff() {
        Settings.Global.putInt(resolver, "iq_enabled", 0);

        // While iQ is off even the wallpaper list gives the default rows.
        assertEquals(DEFAULT_ROWS, query(CommonUtils.GET_ALL_WALLPAPERS_URI));

        // iQ Pro has a default of its own; the provider reads it when it is created
        Settings.Global.putInt(resolver, "iqpro_launcher_enabled", 1);
        // Recreated so that the start reads iqpro_launcher_enabled.
        Robolectric.buildContentProvider(WallpaperProvider.class).create();
        assertEquals(current("file://" + PICTURES + "/default/iqpro.jpg",
                "file://" + PICTURES + "/cache/iqpro.jpg"), query(Uri.withAppendedPath(B, "settings")));
    }

    @Test
    public void wallpaperSourceIsScalerUntilSetOnBsqAndScalerBoards() {
        SMARTBuild.MODEL = ModelType.BSQ;
        Uri source = ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI;

        // On BSQ the source reads scaler until something is stored.
        assertEquals(List.of("source=scaler"), query(source));
        update(source, "source", "AMx0");

        assertEquals(List.of("source=AMx0"), query(source));
        // Only the source URI is notified for a source change.
        assertEquals(List.of(source), notified());
    }

    @Test
    public void sourceIsNotServedOnAmUnits() {
        // AM30 gets no source rows.
        assertEquals(List.of(), query(ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI));
    }

    @Test
    public void amx0CheckRestoresTheDefaultWhenNoModuleIsAttached() throws IOException {
        SMARTBuild.MODEL = ModelType.SCALER_BOARD;
        File chosen = image(new File(PICTURES, "chosen.jpg"), 64, 36);
        update(CommonUtils.CURRENT_WALLPAPER_URI, "original", uri(chosen));
        update(ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI, "source", "AMx0");
        runServices();

        // Nothing reaches the MCU in the first 119 seconds of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(List.of(), mcu.received);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // At the 120-second mark the MCU receives 1, 501 and 2, and with no module attached the
        // source and the wallpaper go back to their defaults.
        assertEquals(List.of(1, 501, 2), mcu.received);
        assertEquals(List.of("source=scaler"),
                query(ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI));
        assertEquals(DEFAULT_ROWS, query(CommonUtils.CURRENT_WALLPAPER_URI));
        assertEquals(CommonUtils.CURRENT_WALLPAPER_URI, notified().get(notified().size() - 1));
    }

    @Test
    public void amx0CheckKeepsTheChoiceWhileAModuleIsAttachedOrNoModelIsReported() {
        SMARTBuild.MODEL = ModelType.BSQ;
        // The AM40 module is attached before any idling, so the check sees it.
        attachModule("AM40");
        update(ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI, "source", "AMx0");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        // The same MCU sequence is sent, but an attached module keeps the AMx0 source.
        assertEquals(List.of(1, 501, 2), mcu.received);
        assertEquals(List.of("source=AMx0"),
                query(ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI));

        // A null model and a new provider; the mcu field now refers to the new service, so its
        // list starts empty.
        attachModule(null);
        Robolectric.buildContentProvider(WallpaperProvider.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        // The new provider's check also sends 1, 501 and 2, and a null model leaves the source
        // unchanged.
        assertEquals(List.of(1, 501, 2), mcu.received);
        assertEquals(List.of("source=AMx0"),
                query(ScalerWallpaperManager.CURRENT_WALLPAPER_SOURCE_URI));
    }

    @Test
    public void settingsSectionIsServedByTheBaseProvider() {
        Uri settings = Uri.withAppendedPath(B, "settings");
        try (Cursor cursor = resolver.query(settings, null, null, null, null)) {
            cursor.moveToFirst();
            // Each section column is read by name, so this test does not depend on the column
            // order.
            assertEquals("Wallpaper", cursor.getString(cursor.getColumnIndex("title")));
            assertEquals(R.drawable.ic_wallpaper, cursor.getInt(cursor.getColumnIndex("icon")));
            assertEquals("personalisation", cursor.getString(cursor.getColumnIndex("category")));
            assertEquals("wallpaper", cursor.getString(cursor.getColumnIndex("fragment")));
            // The lockdown rule is read back as its constant's name.
            assertEquals("UsersOnly", cursor.getString(cursor.getColumnIndex("lockdown")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("disabled")));
        }
        Uri key = Uri.withAppendedPath(settings, "any_key");
        // The wallpaper provider gives a null value for any key.
        assertEquals(List.of("any_key=null"), query(key));
        // The update returns 0, so setFieldValue reported that nothing was written.
        assertEquals(0, update(key, "value", "1"));
    }
}
