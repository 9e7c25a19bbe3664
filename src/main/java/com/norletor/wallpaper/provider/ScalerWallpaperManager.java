/*
 * Serves the wallpaper source setting as a one-row cursor and lets callers overwrite it, keeping
 * it in the same "WallpaperPreference" file that WallpaperManager writes through
 * saveWallpaperToPref. Construction looks up the MCU service messenger and schedules one delayed
 * event on an internal Handler. When that event fires, requests go to the service, and its replies
 * come back to the same Handler through a reply Messenger. Timer events and replies therefore run
 * on one thread in arrival order, and that Handler is the only place the subscription flag and
 * model string are read or written.
 */
package com.norletor.wallpaper.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTMCUService;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.wallpaper.utils.CommonUtils;

/*
 *     <wallpaper source= "scaler or AMx0">
 *
 *     Keeps track of the wallpaper source and notifies listeners when it changes.
 *     After a delay the SMARTMCU service is asked whether an AMx0 module is present;
 *     if none is reported while the source is AMx0, the default wallpaper is restored
 *     and the source is reset to scaler.
 * */
public class ScalerWallpaperManager {

  /**
   * query and update act only when the given URI equals this one exactly, and both source changes
   * and resets are announced on it.
   */
  public static final Uri CURRENT_WALLPAPER_SOURCE_URI =
      Uri.withAppendedPath(CommonUtils.BASE_WALLPAPER_URI, "source");

  private WallpaperManager wallpaperManager;

  /* SMART MCU specific to make sure AMx0 is connected or not */
  private Messenger mMCUServiceMessenger = null;
  /**
   * Stays null when the system service lookup returns no binder; mMCUServiceMessenger then stays
   * null, every send is dropped, no report arrives and no reset happens.
   */
  private ISMARTMCUService mMCUService = null;
  /**
   * Attached as replyTo on each outgoing message, so the service answers into mcuMessageHandler.
   */
  private Messenger mMyMessengerForMCUService = null;

  private IncomingMCUMessageHandler mcuMessageHandler = null;
  /**
   * Last model reported by the service; it stays "Unknown" until a report carries a model, and
   * only an empty value leads to the reset.
   */
  private String mStrEmbeddedModel = "Unknown";
  private final int AMx0_QUERY_TIMER_EVENT = 2;
  /**
   * The timer is armed only from init, so the query runs once per instance, this many milliseconds
   * after construction.
   */
  private final int AMx0_QUERY_TIMEOUT = 120000; //2min

  /**
   * Set when the subscribe message goes out and cleared by the next version report, so each is
   * sent at most once.
   */
  private boolean mAmx0Subscribed = false;
  private Context context;

  /**
   * Column names of the one-row cursor returned by getCurrentWallpaperSource.
   */
  private static final String[] COLUMNS_NAME_SOURCE = {"key", "source"};

  public ScalerWallpaperManager(Context context, WallpaperManager wallpaperManager) {
    this.wallpaperManager = wallpaperManager;
    this.context = context;
    init();
  }

  /**
   * Order matters: the Handler and reply Messenger must exist before startAMx0QueryTimer, which
   * cancels and posts through mcuMessageHandler. A Handler built with no Looper argument binds to
   * the calling thread's Looper, so the constructor must run on a thread that has one.
   */
  private void init() {
    IBinder binder = (IBinder) context.getSystemService("SMARTMCUService");
    if (binder != null) {
      mMCUService = ISMARTMCUService.Stub.asInterface(binder);
    }

    // A RemoteException is only logged; the timer still starts, and later sends then find a null
    // messenger.
    try {
      if (mMCUService != null) mMCUServiceMessenger = mMCUService.getMessenger();
      if (null == mMCUServiceMessenger) {
        Log.e("ScalerWallpaperManager", "mMCUServiceMessenger is null");
      }
    } catch (RemoteException e) {
      Log.e("ScalerWallpaperManager", "Failed on AIDL call to getMessenger.");
    }

    mcuMessageHandler = new IncomingMCUMessageHandler();
    mMyMessengerForMCUService = new Messenger(mcuMessageHandler);

    startAMx0QueryTimer();
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Every other URI yields null.
    if (CURRENT_WALLPAPER_SOURCE_URI.equals(uri)) return getCurrentWallpaperSource();
    return null;
  }

  /**
   * Always returns 0, even after storing a value. A missing "source" entry gives null, and
   * SharedPreferences treats a null string as removal, so the next query falls back to "scaler".
   */
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    if (CURRENT_WALLPAPER_SOURCE_URI.equals(uri)) {
      String source = values.getAsString("source");
      Log.i("ScalerWallpaperManager", "update: source " + source);
      wallpaperManager.saveWallpaperToPref("source", source);
      context.getContentResolver().notifyChange(CURRENT_WALLPAPER_SOURCE_URI, null);
    }
    return 0;
  }

  /**
   * Reads the preference directly rather than through WallpaperManager and returns one row, for
   * example ("source", "scaler") when nothing was stored.
   */
  private Cursor getCurrentWallpaperSource() {
    SharedPreferences sharedPreferences = context.getSharedPreferences(
        "WallpaperPreference", Context.MODE_PRIVATE);
    String source =
        sharedPreferences.getString("source", "scaler");
    MatrixCursor cursor = new MatrixCursor(COLUMNS_NAME_SOURCE);
    cursor.addRow(new String[] {"source", source});
    return cursor;
  }

  private class IncomingMCUMessageHandler extends Handler {
    @Override
    public void handleMessage(Message theMessage) {
      // Service replies and the local timer event share this switch, so their what codes must not
      // collide.
      switch (theMessage.what) {
        case 502:
          handleVersionReport(theMessage);
          break;
        case AMx0_QUERY_TIMER_EVENT:
          Log.i("ScalerWallpaperManager", "AMx0_QUERY_TIMER_EVENT received");
          handleAMx0QueryTimerEvent();
          break;
        default:
          Log.i("ScalerWallpaperManager",
              "Unhandle message received from MCU Service " + theMessage.what);
          break;
      }
    }
  }

  /**
   * Builds a pooled Message that carries the reply Messenger; the bundle is optional. With no
   * service messenger the message is dropped silently, and a RemoteException is only logged.
   */
  private void sendMsgToMCUService(int msgType, int arg1, int arg2, Bundle b) {
    Message theMessage = Message.obtain(null, msgType, arg1, arg2);
    theMessage.replyTo = mMyMessengerForMCUService;
    if (b != null) theMessage.setData(b);

    try {
      if (mMCUServiceMessenger != null) mMCUServiceMessenger.send(theMessage);
    } catch (RemoteException e) {
      Log.e("ScalerWallpaperManager",
          "RemoteException is thrown during sending message to MCU service " + msgType);
    }
  }

  private void startAMx0QueryTimer() {
    // Cancelling first keeps at most one timer event pending on the handler.
    cancelAMx0QueryTimer();
    Log.i("ScalerWallpaperManager", "startAMx0QueryTimer");
    final Message msg = mcuMessageHandler.obtainMessage(AMx0_QUERY_TIMER_EVENT);
    mcuMessageHandler.sendMessageDelayed(msg, AMx0_QUERY_TIMEOUT);
  }

  private void cancelAMx0QueryTimer() {
    Log.i("ScalerWallpaperManager", "cancelAMx0QueryTimer");
    mcuMessageHandler.removeMessages(AMx0_QUERY_TIMER_EVENT);
  }

  private void handleAMx0QueryTimerEvent() {

    // subscribe once, then request the embedded module version
    if (!mAmx0Subscribed) {
      mAmx0Subscribed = true;
      sendMsgToMCUService(1, 500, 0, null);
    }
    // The version request goes out on every timer event, whether or not a subscription was just
    // sent.
    sendMsgToMCUService(501, 0, 0, null);
  }

  /**
   * Unsubscribes (2 with arg1 500) if subscribed. A report without a bundle or model keeps the
   * previous model, initially "Unknown", so no reset happens. An empty model while the source is
   * "AMx0" restores the default wallpaper and notifies both the source and current wallpaper.
   */
  private void handleVersionReport(Message theMessage) {
    Bundle b = theMessage.getData();
    if (b != null) mStrEmbeddedModel = b.getString("embedded_module_model", mStrEmbeddedModel);
    else {
      Log.e("ScalerWallpaperManager", "MSG_VERSION_REPORT missing bundle");
    }
    Log.i("ScalerWallpaperManager", "MSG_VERSION_REPORT received " + theMessage.what + ", EMB " + mStrEmbeddedModel);

    Log.i("ScalerWallpaperManager", "Unsubscribe to MCU Service");

    // Only an instance that subscribed sends the unsubscribe.
    if (mAmx0Subscribed) {

      mAmx0Subscribed = false;
      sendMsgToMCUService(2, 500, 0, null);
    }
    if (mStrEmbeddedModel.isEmpty()) {
      SharedPreferences sharedPreferences = context.getSharedPreferences(
          "WallpaperPreference",
          Context.MODE_PRIVATE);
      // With the default "scaler", only an explicitly stored "AMx0" leads to the reset.
      String source = sharedPreferences.getString("source",
          "scaler");
      if (source.equals("AMx0")) {
        Log.i("ScalerWallpaperManager", "No AMx0 resetting to default wallpaper");
        // Trace: stored source "AMx0" and an empty reported model, so the default wallpaper and a
        // fresh blurred copy go under the original and blurred keys, the source becomes "scaler",
        // then both URIs notify.
        wallpaperManager.setDefaultWallpaper(CommonUtils
            .getDefaultWallpaperUri(context));
        wallpaperManager.saveWallpaperToPref("source", "scaler");
        context.getContentResolver().notifyChange(CURRENT_WALLPAPER_SOURCE_URI, null);
        // default wallpaper was set and the source changed, so notify about the current wallpaper
        context.getContentResolver().notifyChange(CommonUtils.CURRENT_WALLPAPER_URI, null);
      }
    }
  }
}
