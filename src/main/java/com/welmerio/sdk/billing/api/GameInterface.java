/*
 * Starts a game-side billing bridge. initializeApp records the game's identity, starts a
 * background worker thread and registers a broadcast receiver for login, purchase and
 * monthly-purchase results keyed by game id. It also shows a loading dialog that the user cannot
 * cancel. The worker polls until the server URLs are ready and fetches the combined config; the UI
 * handler then either opens the external app-center activity or downloads and installs its APK,
 * showing progress in the dialog. Purchases go to that activity by intent, and their results come
 * back as broadcasts that are resolved from attached data or by polling the query URL. All state
 * is static, so initializeApp must run before any billing, auth or exit call.
 */
package com.welmerio.sdk.billing.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerio.sdk.billing.download.ApkInstaller;
import com.welmerio.sdk.billing.download.DownloadListener;
import com.welmerio.sdk.billing.download.HttpDownloader;
import com.welmerio.sdk.billing.download.HttpsDownloader;
import com.welmerio.sdk.billing.download.Md5Util;
import com.welmerio.sdk.billing.common.AppInstallChecker;
import com.welmerio.sdk.billing.common.KeepAnnotation;
import com.welmerio.sdk.billing.common.ReportManager;
import com.welmerio.sdk.billing.common.ResourceUtil;
import com.welmerio.sdk.billing.common.SdkConfig;
import com.welmerio.sdk.billing.common.TaskExecutor;
import com.welmerio.sdk.billing.common.FileHelper;
import com.welmerio.sdk.billing.common.net.JsonParser;
import com.welmerio.sdk.billing.common.net.NetworkUtil;
import com.welmerio.sdk.billing.common.net.ServerUrls;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

@KeepAnnotation
public class GameInterface
{
  /**
   * Sent in every intent and report, and appended to the broadcast action names, so the receiver
   * only matches this game's results; it stays 0 until initializeApp runs.
   */
  private static int gameId = 0;

  private static String gameName = "";

  private static String provider = "";

  private static String serviceTel = "";
  /**
   * Application context used to register and unregister the receiver and to start activities from
   * receiver or pool threads, where FLAG_ACTIVITY_NEW_TASK is set.
   */
  private static Context appContext;

  @KeepAnnotation
  public static interface IAppUidCallback
  {
    @KeepAnnotation
    public void onResult(int statusCode, String extra);
  }

  @KeepAnnotation
  public static interface IPayCallback
  {
    /**
     * @param statusCode  状态码  0支付成功，1支付超时，2订购已生成，3网络不稳定无法查询，
     *                  6参数错误，7订单未生成
     */
    @KeepAnnotation
    public void onResult(int statusCode, String billingIndex , Object extra);
  }

  /**
   * Only the latest doBilling call's index and callback are kept, and every prop-purchase result
   * is reported through them, including results of polls started for earlier sequences.
   */
  private static String billingIndex;
  private static IPayCallback payCallback;

  @KeepAnnotation
  public static interface IMonthPayback {
    /**
     * @param statusCode  状态码  0支付成功，1支付超时，2订购已生成，3网络不稳定无法查询，7订单未生成
     */
    @KeepAnnotation
    public void onResult(int statusCode, String sequenceId , String extra);
  }

  /**
   * Set by doMonthBilling and used by the month broadcast branch and by the month polling loop.
   */
  private static IMonthPayback monthPayback;

  /**
   * The extStr of the last doBilling call, read only when a "not generated" (code 7) broadcast
   * arrives, since that broadcast carries no extra of its own.
   */
  private static String billingExtra;

  /**
   * Set to the month billingIndex and used only for the code 7 message of the month branch.
   */
  private static String monthBillingExtra;

  /**
   * The order matters: activity and context are stored before the threads that read them, and
   * workHandler exists before pollReadyRunnable is posted to it. The user-id callback is answered
   * by the login broadcast or, failing that, by the 35-second time-out message.
   */
  @KeepAnnotation
  public static void initializeApp(Activity activity, int gameId, String gameName,
                                   String provider, String serviceTel, IAppUidCallback callback)
  {
    Log.i("GameInterface", "sdk version:V3.2.5.31");

    GameInterface.activity = activity;
    appContext = activity.getApplicationContext();
    SdkConfig.context = appContext;

    ServerUrls.getInstance();

    GameInterface.gameId = gameId;
    GameInterface.gameName = gameName;
    GameInterface.provider = provider;
    GameInterface.serviceTel = serviceTel;

    appUidCallback = callback;

    // Single worker thread: pollReadyRunnable and fetchAllRunnable both run here, one after
    // another, so their network calls stay off the UI thread. The code shown never quits this
    // thread.
    HandlerThread ht = new HandlerThread("MyHandlerThread");
    ht.start();
    workHandler = new Handler(ht.getLooper());

    createVersionFlag();
    fetchDeviceInfo();

    // Each action matches a branch in onReceive: login, then this game's prop-purchase result,
    // then its monthly-purchase result. All except the first carry the game id, so results for
    // other games are not delivered.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.ysten.gamecenter.broadcast");
    filter.addAction("com.ysten.gamecenter.broadcast." + GameInterface.gameId);
    filter.addAction("com.ysten.gamecenter.broadcast.month." + GameInterface.gameId);
    filter.addAction("com.ysten.gamecenter.broadcast.exit." +GameInterface.gameId);

    appContext.registerReceiver(payResultReceiver, filter);
    // isFirstStart is read once here; the app-center launch paths pass this value on and then
    // write false in the background, so only the first launch is flagged.
    prefs = GameInterface.activity.getSharedPreferences("ystenSp", Context.MODE_PRIVATE);
    firstStart = prefs.getBoolean("isFirstStart", true);
    workHandler.post(pollReadyRunnable);

    // The dialog style is looked up by name. The dialog stays non-cancellable until a download
    // finishes, when case 105 makes it cancellable.
    loadingDialog = new Dialog(GameInterface.activity, ResourceUtil.getIdentifier(GameInterface.activity, "style", "Transparent"));

    buildLoadingLayout();

    loadingDialog.setContentView(loadingLayout);
    loadingDialog.show();

    loadingDialog.setCancelable(false);

    // Message 101 is the start-up time-out: after 35 s it dismisses the dialog, stops polling and
    // answers the user-id callback. The login broadcast and the first positive download progress
    // remove it.
    uiHandler.sendEmptyMessageDelayed(101, 35000L);
  }
  private static Activity activity;
  private static IAppUidCallback appUidCallback;

  /**
   * Writes a marker file named after the SDK version into the app data directory. The asset copy
   * runs only when the marker is missing, and the marker is created only when the copy returns
   * true. So a config copy happens once per version, and a failed copy is retried on the next
   * start.
   */
  private static void createVersionFlag()
  {
    new Thread()
    {
      public void run()
      {
        super.run();
        Looper.prepare();

        File flag = new File(GameInterface.activity.getFilesDir()
                .getParent() + File.separator + "V3.2.5.31");

        if ((flag != null) && (!flag.exists()) && 
        		(FileHelper.copyAssetFile("GameCfg.ini", "Game.ini")))
        {
          try {
            flag.createNewFile();
            FileHelper.setFileAccess(flag);
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }

        // nothing is posted to this thread: the loop returns at once and the thread ends
        Looper.myLooper().quit();
        Looper.loop();
      }
    }
    .start();
  }

  private static RelativeLayout loadingLayout;
  private static Dialog loadingDialog;

  /**
   * Builds a full-screen layout with the progress spinner and an image both centred, so they
   * overlap. The spinner gets id 1, which lets the text view be placed BELOW it.
   */
  private static void buildLoadingLayout()
  {
    loadingLayout = new RelativeLayout(activity);
    LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    loadingLayout.setBackgroundResource(ResourceUtil.getIdentifier(activity, "drawable", "ysten_pay_background"));

    loadingLayout.setLayoutParams(loadingParams);

    int progressImg = ResourceUtil.getIdentifier(activity, "drawable", "ysten_progress");

    progressBar = new ProgressBar(activity);
    progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(progressImg));
    // RelativeLayout sizes are in pixels, so the spinner is 106 by 106 pixels on every screen
    // density.
    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(106, 106);
    progressBar.setId(1);
    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    ImageView image = new ImageView(activity);
    image.setImageResource(ResourceUtil.getIdentifier(activity, "drawable", "ysten_loading_in"));
    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    imageParams
            .addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    loadingLayout.addView(progressBar, progressParams);
    loadingLayout.addView(image, imageParams);

    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    textParams.addRule(RelativeLayout.BELOW, 1);
    progressText = new TextView(activity);
    loadingLayout.addView(progressText, textParams);
  }

  private static ProgressBar progressBar;
  /**
   * Wrapped around the percentage in case 105; for example 42 gives prefix + "42%" + suffix.
   */
  private static String downloadPrefix = "下载游戏大厅，已完成：";
  private static String downloadSuffix = "，完成后请重启游戏";

  /**
   * Each downloader is created on first use and kept, so a later call reuses the existing instance
   * instead of building one for the url passed in.
   */
  private static HttpsDownloader httpsDownloader = null;
  private static HttpDownloader httpDownloader = null;

  /**
   * Picks the downloader by URL scheme and downloads on a new thread. A null or empty url, or one
   * with another scheme, starts nothing, and the dialog then waits for the 101 time-out. The file
   * size read here becomes the progress maximum and the divisor of case 105; progress goes to the
   * UI thread as message 105, and any exception sends -1.
   */
  private static void downloadApk(String url, final String saveDir)
  {
    if ((url == null) || (TextUtils.isEmpty(url)))
      return;
    if (url.startsWith("http://")) {
      new Thread(new Runnable()
      {
        public void run()
        {
          try {
            if (GameInterface.httpDownloader == null) {
              Log.i("GameInterface", "download loader is null continue");
              GameInterface.httpDownloader = new HttpDownloader(
                      GameInterface.activity, url, new File(saveDir), 3);
            }
            // fileSize is shared with case 105, which uses it to compute the percentage.
            fileSize = GameInterface.httpDownloader.getFileSize();
            GameInterface.progressBar.setMax(fileSize);
            Log.i("GameInterface", "download set maxprogress");
            GameInterface.httpDownloader
                    .download(new DownloadListener(){

                      public void onProgress(int size)
                      {
                        Log.i("GameInterface", "download size:" + size);
                        // getData creates the bundle on first use, so the "size" put here travels
                        // with the message.
                        Message msg = new Message();
                        msg.what = 105;

                        Bundle data = msg.getData();
                        data.putInt("size", size);

                        uiHandler.sendMessage(msg);
                      }
                    });
            return;
          }
          catch (Exception e)
          {
            Log.i("GameInterface", "download error");
            e.printStackTrace();
            // Message -1 ends start-up at once, through the same path as the time-out.
            uiHandler.obtainMessage(-1).sendToTarget();
          }return;
        }
      }
      ).start();
    }
    else if (url.startsWith("https://"))
    {
      new Thread(new Runnable()
      {
        public void run()
        {
          try {
            if (GameInterface.httpsDownloader == null) {
              Log.i("GameInterface", "download loader is null continue");
              GameInterface.httpsDownloader = new HttpsDownloader(
                      GameInterface.activity, url, new File(saveDir), 3);
            }
            fileSize = GameInterface.httpsDownloader.getFileSize();
            GameInterface.progressBar.setMax(fileSize);
            Log.i("GameInterface", "download set maxprogress");
            GameInterface.httpsDownloader
                    .download(new DownloadListener(){

                      public void onProgress(int size)
                      {
                        Log.i("GameInterface", "download size:" + size);
                        Message msg = new Message();
                        msg.what = 105;

                        Bundle data = msg.getData();
                        data.putInt("size", size);

                        uiHandler.sendMessage(msg);
                      }
                    });
            return;
          }
          catch (Exception e)
          {
            Log.i("GameInterface", "download error");
            e.printStackTrace();
            uiHandler.obtainMessage(-1).sendToTarget();
          }return;
        }
      }
      ).start();
    }
  }

  private static TextView progressText;
  private static String downloadPath;
  private static int fileSize;
  /**
   * Phone number received with a code 2 prop result, keyed by sequenceId. A later successful poll
   * for an anonymous user reads it to tell the app center.
   */
  private static HashMap<String, String> telephoneBySequence = new HashMap();
  private static SharedPreferences prefs = null;
  private static boolean firstStart = true;

  /**
   * Handler() binds to the looper of the thread that first initialises this class, so that thread
   * needs a looper. Codes: 100 launch app center, 101 end start-up, 102 retry fetch, 103 fetch,
   * 104 retry poll, 105 download progress, -1 download failed.
   */
  @SuppressLint({"HandlerLeak"})
  private static Handler uiHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what)
      {
        // Not ready yet: any pending poll is removed before the new one is posted, so at most one
        // poll is waiting, 2 s from now.
        case 104:
          GameInterface.workHandler.removeCallbacks(GameInterface.pollReadyRunnable);
          GameInterface.workHandler.postDelayed(GameInterface.pollReadyRunnable, 2000L);

          break;
        // URLs are ready, so the combined config is fetched on the worker thread.
        case 103:
          GameInterface.workHandler.post(GameInterface.fetchAllRunnable);

          break;
        // The fetch failed; the same dedup-then-post pattern retries it after 1 s.
        case 102:
          GameInterface.workHandler.removeCallbacks(GameInterface.fetchAllRunnable);
          GameInterface.workHandler.postDelayed(GameInterface.fetchAllRunnable, 1000L);
          break;
        case -1:
          // a failed download of the app center ends the start-up as the time-out does
          removeMessages(101);
          sendEmptyMessage(101);
          break;
        // Stops both worker runnables so no launch happens after the time-out. An appUserId of "0"
        // is reported as status 1; any other value is passed on with status 0.
        case 101:
          if (GameInterface.loadingDialog != null) {
            GameInterface.loadingDialog.dismiss();
          }

          GameInterface.workHandler.removeCallbacks(GameInterface.pollReadyRunnable);
          GameInterface.workHandler.removeCallbacks(GameInterface.fetchAllRunnable);

          if ("0".equals(SdkConfig.appUserId))
            GameInterface.appUidCallback.onResult(1, "0");
          else {
            GameInterface.appUidCallback.onResult(0, SdkConfig.appUserId);
          }
          break;
        // Config was fetched, so the app center is opened or downloaded.
        case 100:
          GameInterface.launchAppCenter();

          break;
        // The byte count is multiplied as a long to avoid int overflow. For example, 30,000,000 ×
        // 100 is 3,000,000,000, more than an int holds; with a fileSize of 120,000,000 the text
        // shows 25%.
        case 105:
          int size = msg.getData().getInt("size");

          // The first real progress cancels the start-up time-out so a long download is not cut
          // off after 35 s.
          if ((size > 0) && (hasMessages(101))) {
            removeMessages(101);
          }
          GameInterface.progressBar.setProgress(size);

          long percent = size * 100L / fileSize;

          GameInterface.progressText.setText(GameInterface.downloadPrefix + percent + "%" + GameInterface.downloadSuffix);

          int max = GameInterface.progressBar.getMax();

          // Completion is only detected when a progress report equals the maximum exactly, and the
          // maximum was set from fileSize.
          if (size == max) {
            boolean success = true;

            // The MD5 check is only done when the server supplied a checksum, and the comparison
            // ignores case.
            if (!TextUtils.isEmpty(ServerUrls.clientMd5)) {
              String md5 = Md5Util.fileMd5(GameInterface.downloadPath);

              if (!ServerUrls.clientMd5.equalsIgnoreCase(md5)) {
                Log.i("GameInterface", "file md5:" + md5);
                success = false;
              }

            }

            if (success) {
              GameInterface.progressText.setText("游戏大厅已下载完成，请安装后重启游戏");

              // The installer is launched, then the game activity is finished and its process
              // killed, so the game starts fresh after the user installs the app center.
              ApkInstaller.install(GameInterface.activity, downloadPath);

              try {
            	  GameInterface.finishAllDialog();
                  GameInterface.activity.finish();
                  Process.killProcess(Process.myPid());
              }
              catch (Exception e) {
                Log.e("GameInterface", "file md5:" + Md5Util.fileMd5(GameInterface.downloadPath));
                e.printStackTrace();
              }
            }
            else {
              // On a checksum mismatch the file is deleted, so a retry downloads it again instead
              // of reusing the bad copy.
              GameInterface.progressText.setText("游戏大厅下载安装出错，请返回重试");
              try {
                new File(GameInterface.downloadPath).delete();
              } catch (Exception e) {
              }
            }

            // After either outcome the user can cancel the dialog, which finishes the activity and
            // kills the process.
            GameInterface.loadingDialog.setCancelable(true);
            GameInterface.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialog) {
                try {
                  GameInterface.finishAllDialog();
                  GameInterface.activity.finish();
                  Process.killProcess(Process.myPid());
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
          }
          break;
      }
    }
  };

  /**
   * If the app-center package is installed, the cached update files are cleared on one thread and
   * the app center is started with the first-start flag and game id, while another thread stores
   * isFirstStart as false. Otherwise the APK is downloaded into filesDir/updateCache.
   */
  private static void launchAppCenter()
  {
    if (AppInstallChecker.isInstalled(activity, "com.istv.appcenter")) {
      new Thread(new Runnable()
      {
        public void run() {
          String cacheDirName = GameInterface.activity.getFilesDir().getAbsolutePath() + "/updateCache";

          File cacheDir = new File(cacheDirName);

          if ((cacheDir != null) && (cacheDir.exists()) && (cacheDir.isDirectory())) {
            File[] files = cacheDir.listFiles();

            if ((files != null) && (files.length > 0)) {
              for (int i = 0; i < files.length; i++) {
                files[i].delete();
              }
            }
          }
        }
      }).start();

      boolean run = AppInstallChecker.isRunning(activity, "com.istv.appcenter");
      Log.i("GameInterface", "running:" + run);

      Intent homeIntent = new Intent();
      homeIntent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity"));

      homeIntent.putExtra("sdkStart", true);
      homeIntent.putExtra("isGameFirstStart", firstStart);
      homeIntent.putExtra("gameId", gameId);

      new Thread(new Runnable()
      {
        public void run() {
          Editor editor = prefs.edit();
          editor.putBoolean("isFirstStart", false);
          editor.commit();
        }
      }).start();

      activity.startActivity(homeIntent);
    }
    else
    {
      String prefix = activity.getFilesDir().getAbsolutePath();
      String dest = prefix + "/updateCache";

      String url = ServerUrls.clientDownload;
      // The substring starts at the last '/' and keeps it, so a URL ending in /center.apk gives
      // <filesDir>/updateCache/center.apk.
      downloadPath = dest + url.substring(url.lastIndexOf('/'));

      downloadApk(url, dest);
    }
  }

  private static Handler workHandler;
  /**
   * Each polling loop runs while both of its sequence's flags are true. A successful query sets
   * the pay flag false, and exit sets every month flag false. Both maps are synchronized because
   * pool threads, polling threads and the main thread all touch them.
   */
  private static Map<String, Boolean> payQueryFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());

  private static Map<String, Boolean> monthQueryFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());

  @KeepAnnotation
  public GameInterface()
  {
  }

  /**
   * Fetches the combined config on the worker thread, using requestHttps for https URLs and
   * request otherwise. With an empty allUrl a poll is re-posted in 2 s, and the null result also
   * sends 102, so both a poll and a fetch retry get scheduled. The strings "ERROR" and "UNCONNECT"
   * are treated as failures, like an empty result.
   */
  static Runnable fetchAllRunnable = new Runnable() {
    public void run() {
      String result = null;
      if (!TextUtils.isEmpty(ServerUrls.allUrl)) {
        if (ServerUrls.allUrl.startsWith("https:"))
          result = ServerUrls.getInstance().requestHttps("DSDK");
        else
          result = ServerUrls.getInstance().request(ServerUrls.allUrl);
      }
      else {
        GameInterface.workHandler.postDelayed(GameInterface.pollReadyRunnable, 2000L);
      }

      Log.i("GameInterface", "run: allJson==" + result);
      if ((!TextUtils.isEmpty(result)) && (!"ERROR".equals(result)) && (!"UNCONNECT".equals(result))) {
        JsonParser.parseAll(result);

        Log.i("GameInterface", "query:" + ServerUrls.queryUrl);
        Log.i("GameInterface", "clientversion:" + ServerUrls.clientVersion);
        Log.i("GameInterface", "clientdownload:" + ServerUrls.clientDownload);
        Log.i("GameInterface", "clientfreq:" + ServerUrls.clientFreq);
        Log.i("GameInterface", "clientMd5:" + ServerUrls.clientMd5);

        // The ServerUrls fields logged above are read after parsing; the launch step then uses
        // clientDownload and clientMd5.
        GameInterface.uiHandler.sendEmptyMessage(100);
      }
      else {
        GameInterface.uiHandler.sendEmptyMessage(102);

        Log.i("GameInterface", "getAllThread error");
      }
    }
  };
  /**
   * Runs on the worker thread and reports readiness to the UI handler, which schedules either the
   * fetch (103) or another poll (104).
   */
  static Runnable pollReadyRunnable = new Runnable()
  {
    public void run() {
      if (ServerUrls.getInstance().isReady()) {
        GameInterface.uiHandler.sendEmptyMessage(103);
      } else {
        GameInterface.uiHandler.sendEmptyMessage(104);
      }
    }
  };
  /**
   * Empty for anonymous users. It is sent with the login, pay, cost, exit and heartbeat reports.
   */
  private static String userName = "";
  /**
   * Login is reported only for the first login broadcast after the class is loaded.
   */
  private static boolean userReported = false;
  private static boolean heartbeatStarted = false;
  /**
   * Set by exit; the heartbeat checks it on each run and stops rescheduling itself.
   */
  private static boolean exited = false;
  private static String monthBillingIndex = "";

  /**
   * The fee must parse as a float: "1.00" passes, while "abc" gives code 6 with extStr + "|参数错误"
   * and stores nothing, so payback must not be null. Otherwise the single stored callback and
   * index are replaced and the app-center Payment activity is started. The outcome arrives later
   * as a broadcast.
   */
  @KeepAnnotation
  public static void doBilling(Activity activity, boolean window,
                               String billingName, String billingIndex, String billingFee, int billingCount, String extStr, String signString,
                               IPayCallback payback) {
    try {
      Float.parseFloat(billingFee);

    }
    catch (Exception e)
    {
      payback.onResult(6, billingIndex, extStr + "|参数错误");
      return;
    }

    payCallback = payback;
    GameInterface.billingIndex = billingIndex;
    billingExtra = extStr;

    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.Payment"));

    intent.setAction("com.ysten.gamecenterclient");

    intent.putExtra("fromBilling", true);
    intent.putExtra("billingName", billingName);
    intent.putExtra("billingIndex", billingIndex);
    intent.putExtra("billingFee", billingFee);
    intent.putExtra("billingCount", billingCount);
    intent.putExtra("extStr", extStr);
    intent.putExtra("signString", signString);
    intent.putExtra("gameName", gameName);
    intent.putExtra("gameId", gameId);

    intent.putExtra("provider", provider);
    intent.putExtra("serviceTel", serviceTel);
    intent.putExtra("signString", signString);
    activity.startActivity(intent);
  }

  @KeepAnnotation
  public static void doCost(int fee)
  {
    // Reports the given amount along with the current user identity; the amount is not checked.
    ReportManager.getInstance().reportCost(gameId, anonymous, userName, fee);
  }

  /**
   * The polling thread runs up to `times` rounds. Each round hands queryPayResult to the
   * TaskExecutor and sleeps `interval` seconds, so a round's answer can arrive during the sleep
   * and is seen at the next flag check. With the broadcast defaults of 30 and 120 this polls for
   * about an hour. If both flags are still true at the end, time-out code 1 is reported; after
   * exit the month flag is false, so no time-out is reported.
   */
  private static void startPayQuery(String sequenceId, final int times, final int interval, final String extra)
  {
    payQueryFlags.put(sequenceId, true);
    monthQueryFlags.put(sequenceId, true);

    // For sequenceId S1 this gives queryUrl + "?sequenceId=S1&sdk=NEW".
    final String url = ServerUrls.queryUrl + "?" + "sequenceId" + "=" + sequenceId + "&sdk=" + "NEW";

    new Thread(new Runnable() {
      public void run() {
        int i = 0;
        while (i < times && payQueryFlags.get(sequenceId) && monthQueryFlags.get(sequenceId)) {
          Log.i("GameInterface", "query time i:" + i);

          Runnable queryRunnable = new Runnable()
          {
            public void run() {
              GameInterface.queryPayResult(url, extra, sequenceId);
            }
          };
          TaskExecutor.getInstance().execute(queryRunnable);
          try
          {
            Thread.sleep(interval * 1000);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
          i++;
        }
        if (payQueryFlags.get(sequenceId) && monthQueryFlags.get(sequenceId))
          GameInterface.payCallback.onResult(1, 
                  GameInterface.billingIndex, 
                  extra + "|" + "支付超时" + sequenceId);
      }
    }).start();
  }

  /**
   * Same loop as startPayQuery, but each round runs queryMonthPayResult and the time-out goes to
   * the month callback.
   */
  private static void startMonthPayQuery(String sequenceId, final int times, final int interval, final String extra)
  {
    payQueryFlags.put(sequenceId, true);
    monthQueryFlags.put(sequenceId, true);

    final String url = ServerUrls.queryUrl + "?" + "sequenceId" + "=" + sequenceId + "&sdk=" + "NEW";

    new Thread(new Runnable() {
      public void run() {
        int i = 0;
        while (i < times && payQueryFlags.get(sequenceId) && monthQueryFlags.get(sequenceId)) {
          Log.i("GameInterface", "month query time i:" + i);

          Runnable queryRunnable = new Runnable()
          {
            public void run() {
              GameInterface.queryMonthPayResult(url, extra, sequenceId);
            }
          };
          TaskExecutor.getInstance().execute(queryRunnable);
          try
          {
            Thread.sleep(interval * 1000);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
          i++;
        }
        if (payQueryFlags.get(sequenceId) && monthQueryFlags.get(sequenceId))
          GameInterface.monthPayback.onResult(1, sequenceId, 
                  extra + "|" + "支付超时" + sequenceId);
      }
    }).start();
  }

  /**
   * Runs on a pool thread. A null parse does nothing, and the next round tries again. An empty
   * result code reports code 3, which can repeat every round. "ORD-000" or "0" reports success and
   * sets the pay flag false to end the loop. Any other code is ignored, so polling continues.
   */
  private static void queryPayResult(String url, String extra, String sequenceId) {
    String queryResult = ServerUrls.getInstance().request(url);
    Map parseData = JsonParser.parseMap(queryResult, true);

    if (parseData != null) {
      String resultCode = (String)parseData.get("result");

      Message msg = new Message();
      if (TextUtils.isEmpty(resultCode)) {
        payCallback.onResult(3, billingIndex, extra + "|" + "网络连接失败,订单号" + 
                sequenceId + "无法查询");
      }
      else if ((resultCode.equals("ORD-000")) || (resultCode.equals("0"))) {
        payCallback.onResult(0, billingIndex, extra + "|" + sequenceId);

        // For an anonymous purchase with a stored phone number, the app center is opened with
        // isSuccess and the number.
        if (anonymous) {
          userName = "";

          String telephone = telephoneBySequence.get(sequenceId);

          if (!TextUtils.isEmpty(telephone)) {
            Intent homeIntent = new Intent();
            homeIntent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity"));

            homeIntent.putExtra("isSuccess", true);

            homeIntent.putExtra("telephone", telephone);

            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            appContext.startActivity(homeIntent);
          }
        }
        ReportManager.getInstance().reportPay(gameId, billingIndex, anonymous, userName);
        msg.what = 100;
        msg.obj = sequenceId;

        payQueryFlags.put(sequenceId, false);
      }
    }
  }

  /**
   * Same handling as queryPayResult for the month callback. Here the pay report is sent only for
   * anonymous users.
   */
  private static void queryMonthPayResult(String url, String extra, String sequenceId)
  {
    String queryResult = ServerUrls.getInstance().request(url);
    Log.i("GameInterface", "queryMonthRunnable() result:" + queryResult);
    Map parseData = JsonParser.parseMap(queryResult, true);
    if (parseData != null) {
      String resultCode = (String)parseData.get("result");

      if (TextUtils.isEmpty(resultCode)) {
        monthPayback.onResult(3, sequenceId, 
                extra + "|" + "网络连接失败,订单号" + 
                        sequenceId + "无法查询");
      }
      else if ((resultCode.equals("ORD-000")) || (resultCode.equals("0"))) {
        monthPayback.onResult(0, sequenceId, 
                extra + "|" + 
                        sequenceId + "支付成功");

        if (anonymous) {
          userName = "";
          ReportManager.getInstance().reportPay(gameId, monthBillingIndex, anonymous, userName);
        }

        payQueryFlags.put(sequenceId, false);
      }
    }
  }

  /**
   * Unregisters the receiver, dismisses the dialog, stops every month poll without a time-out
   * callback, reports the exit, and sets exited so the heartbeat stops. Any exception is
   * swallowed; a second call makes unregisterReceiver throw IllegalArgumentException, and the
   * remaining steps are skipped.
   */
  @KeepAnnotation
  public static void exit() {
    try {
      appContext.unregisterReceiver(payResultReceiver);

      finishAllDialog();

      // put on a key that already exists changes no structure, so it does not trigger
      // ConcurrentModificationException while the entry set is iterated.
      for (Entry<String, Boolean> entry : monthQueryFlags.entrySet()) {
        String sequenceId = entry.getKey();
        monthQueryFlags.put(sequenceId, false);
      }

      ReportManager.getInstance().reportExit(gameId, anonymous, userName);

      exited = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @KeepAnnotation
  public static void finishAllDialog() {
    // Dismiss errors are swallowed, so this can be called even when the dialog's window is gone.
    if (loadingDialog != null)
      try {
        loadingDialog.dismiss();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * On a new thread, reads the Ethernet MAC, which also becomes needId. If that fails, both keep
   * their earlier values, and the IP is still read.
   */
  private static void fetchDeviceInfo()
  {
    new Thread(new Runnable()
    {
      public void run() {
        try {
          SdkConfig.ethMac = NetworkUtil.getEthMac(GameInterface.activity);

          SdkConfig.needId = SdkConfig.ethMac;
        }
        catch (Exception e)
        {
          Log.i("GameInterface", "getNeedId() error!");
          e.printStackTrace();
        }
        SdkConfig.ip = NetworkUtil.getIp();

        Log.i("GameInterface", "wifiMac:" + SdkConfig.wifiMac);
        Log.i("GameInterface", "ethMac:" + SdkConfig.ethMac);
        Log.i("GameInterface", "ip:" + SdkConfig.ip);
      }
    }).start();
  }

  /**
   * Stays false until the first login broadcast sets it.
   */
  private static boolean anonymous = false;
  /**
   * Registered without a handler, so onReceive runs on the main thread. The action selects login
   * handling, a prop result, a month result or a package-added launch.
   */
  private static BroadcastReceiver payResultReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent) {
      Log.i("GameInterface", "onReceive action");

      if (intent.getAction().equals("com.ysten.gamecenter.broadcast"))
      {
        //登录 获取信息
        GameInterface.anonymous = intent.getBooleanExtra("isAnonymous", true);
        Log.i("GameInterface", "isAnonymous:" + GameInterface.anonymous);

        if (!GameInterface.anonymous)
          userName = intent.getStringExtra("user");
        else
          userName = "";

        String msg = intent.getStringExtra("message");
        Log.i("GameInterface", "msg:" + msg);

        SdkConfig.appUserId = intent.getStringExtra("appuserid");
        SdkConfig.ystenId = intent.getStringExtra("ystenid");
        // userid is read as a long and defaults to 0 when absent.
        SdkConfig.userId = intent.getLongExtra("userid",0);
        SdkConfig.deviceId = intent.getStringExtra("deviceid");

        if (!GameInterface.userReported) {
          ReportManager.getInstance().reportLogin(gameId, anonymous, userName);
          GameInterface.userReported = true;
        }

        // isActivate persists across starts. The first login with a non-empty appUserId reports
        // activation and stores true. Later logins skip activation and return code 0 with whatever
        // appUserId this broadcast carried.
        boolean isActivate = GameInterface.prefs.getBoolean("isActivate", false);

        // The time-out is cancelled here so that message 101 does not answer the user-id callback
        // a second time.
        uiHandler.removeMessages(101);

        if (!isActivate) {
          if (TextUtils.isEmpty(SdkConfig.appUserId)) {
            appUidCallback.onResult(1, "0");

            SharedPreferences.Editor editor = GameInterface.prefs.edit();
            editor.putBoolean("isActivate", false);
            editor.commit();
          }

          else {
            ReportManager.getInstance().reportActivate(gameId);

            appUidCallback.onResult(0, SdkConfig.appUserId);

            SharedPreferences.Editor editor = GameInterface.prefs.edit();
            editor.putBoolean("isActivate", true);
            editor.commit();
          }

        }
        else {
          appUidCallback.onResult(0, SdkConfig.appUserId);
        }

        if (GameInterface.loadingDialog != null) {
          GameInterface.loadingDialog.dismiss();
        }

        // The heartbeat starts only once per process: its first run is on a new thread, and it
        // then repeats itself through uiHandler.
        if (!GameInterface.heartbeatStarted) {
          GameInterface.heartbeatStarted = true;
          new Thread(GameInterface.heartbeatRunnable).start();
        }
      }
      else
        //道具订单结果
        if (intent.getAction().equals("com.ysten.gamecenter.broadcast." + GameInterface.gameId)) {
        int result = intent.getIntExtra("result", -1);

        Log.i("GameInterface", "receiver props pay result:" + result);

        // -1 passes failure straight to the callback; 2 means the order exists and needs a final
        // result; 7 means no order was made; 3 to 6 do nothing.
        switch (result)
        {
          case -1:
            String extra = intent
                    .getStringExtra("extra");

            String sequenceId = intent
                    .getStringExtra("sequenceId");
            payCallback.onResult(-1, billingIndex, extra + "|" + 
                    sequenceId);

            break;
          case 2:
            extra = intent.getStringExtra("extra");

            sequenceId = intent.getStringExtra("sequenceId");

            String queryData = intent.getStringExtra("queryData");

            // Without extras, polling defaults to 30 tries 120 s apart.
            int times = intent.getIntExtra("times", 30);
            int interval = intent
                    .getIntExtra("interval", 120);
            String telephoneNum = intent
                    .getStringExtra("telephoneNum");

            payCallback.onResult(2, billingIndex, extra + "|" + 
                    sequenceId);

            telephoneBySequence.put(sequenceId, telephoneNum);

            Log.i("GameInterface", "sequenceId:" + sequenceId + " extra: " + 
                    extra);
            Log.i("GameInterface", "times:" + times + " interval: " + 
                    interval);
            Log.i("GameInterface", "queryData:" + queryData);

            // With queryData present the result is decided once from it and no polling starts. An
            // unrecognised code then leaves code 2 as the last report.
            if (TextUtils.isEmpty(queryData)) {
              GameInterface.startPayQuery(sequenceId, times, interval, extra);
            } else {
              Map parseData = JsonParser.parseMap(queryData, true);

              if (parseData != null) {
                String resultCode = (String)parseData.get("result");

                if (TextUtils.isEmpty(resultCode)) {
                  payCallback.onResult(3, billingIndex, extra + 
                          "|" + "网络连接失败,订单号" + sequenceId + "无法查询");
                  return;
                }
                if ((resultCode.equals("ORD-000")) || (resultCode.equals("0"))) {
                  payCallback.onResult(0, billingIndex, extra + 
                          "|" + sequenceId);

                  if (GameInterface.anonymous) {
                    GameInterface.userName = "";
                  }
                  ReportManager.getInstance().reportPay(gameId, 
                          GameInterface.billingIndex, GameInterface.anonymous, GameInterface.userName);
                }

              }

            }

            break;
          case 7:
            payCallback.onResult(7, null, billingExtra + "|" + "订单未生成");
            break;
          case 3:
          case 4:
          case 5:
          case 6:
        }
      } else if (intent
              .getAction()
              .equals("com.ysten.gamecenter.broadcast.month." + 
                      GameInterface.gameId))
      {
        int result = intent.getIntExtra("result", -1);

        Log.i("GameInterface", "receiver month pay result :" + result);

        // Mirrors the prop switch, reporting to the month callback with sequenceId in place of
        // billingIndex.
        switch (result)
        {
          case -1:
            String extra = intent
                    .getStringExtra("extra");

            String sequenceId = intent
                    .getStringExtra("sequenceId");
            monthPayback.onResult(-1, sequenceId, extra + "|" + 
                    sequenceId);

            break;
          case 2:
            extra = intent.getStringExtra("extra");

            sequenceId = intent.getStringExtra("sequenceId");

            String queryData = intent.getStringExtra("queryData");

            int times = intent.getIntExtra("times", 30);
            int interval = intent
                    .getIntExtra("interval", 120);

            monthPayback.onResult(2, sequenceId, extra + "|" + 
                    sequenceId);

            Log.i("GameInterface", "sequenceId:" + sequenceId + " extra: " + 
                    extra);
            Log.i("GameInterface", "times:" + times + " interval: " + 
                    interval);
            Log.i("GameInterface", "queryData:" + queryData);

            if (TextUtils.isEmpty(queryData)) {
              GameInterface.startMonthPayQuery(sequenceId, times, interval, extra);
            } else {
              Map parseData = JsonParser.parseMap(queryData, true);

              if (parseData != null) {
                String resultCode = (String)parseData.get("result");

                if (TextUtils.isEmpty(resultCode)) {
                  monthPayback.onResult(3, sequenceId, extra + 
                          "|" + "网络连接失败,订单号" + sequenceId + "无法查询");
                  return;
                }
                if ((resultCode.equals("ORD-000")) || (resultCode.equals("0")))
                {
                  monthPayback.onResult(0, sequenceId, 
                          extra + "|" + 
                                  sequenceId + "支付成功");

                  if (GameInterface.anonymous) {
                    GameInterface.userName = "";
                    ReportManager.getInstance().reportPay(gameId, 
                            GameInterface.monthBillingIndex, GameInterface.anonymous, GameInterface.userName);
                  }
                }
              }

            }

            break;
          case 7:
            // A month order that was not generated has no sequence, so an empty id is reported.
            monthPayback.onResult(7, "", monthBillingExtra + "|" + "订单未生成");

            break;
          case 3:
          case 4:
          case 5:
          case 6:
        }
      } else if ((intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) && 
              ("package:com.ysten.gamecenterclient".equals(intent.getDataString())))
      {
        // When the matching package is installed, the app center is opened with the first-start
        // flag and game id, and the flag is then cleared in the background.
        Intent homeIntent = new Intent();
        homeIntent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity"));

        homeIntent.putExtra("isGameFirstStart", GameInterface.firstStart);
        homeIntent.putExtra("gameId", gameId);

        new Thread(new Runnable() {
          public void run() {
            Editor editor = GameInterface.prefs.edit();
            editor.putBoolean("isFirstStart", false);
            editor.commit();
          }
        }).start();

        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        appContext.startActivity(homeIntent);
      }
    }
  };

  /**
   * Reschedules itself on uiHandler every clientFreq seconds; for example 60 gives a delay of
   * 60,000 ms, and 0 re-posts it at once. Once exited is true, a run neither reports nor
   * reschedules, which ends the chain.
   */
  static Runnable heartbeatRunnable = new Runnable() {
    public void run() {
      if (!GameInterface.exited) {
        ReportManager.getInstance().reportHeartbeat(gameId, anonymous, userName);
        GameInterface.uiHandler.postDelayed(GameInterface.heartbeatRunnable,
                ServerUrls.clientFreq * 1000);

        GameInterface.heartbeatStarted = true;
      }
    }
  };

  @KeepAnnotation
  public static void monthAuth(Context appContext, IAuthCallback authCallback) {
    // The business type defaults to "GAME".
    monthAuth(appContext, "GAME", authCallback);
  }

  @KeepAnnotation
  public static void monthAuth(Context appContext, String businessType, IAuthCallback authCallback)
  {
    // A null callback or empty type only logs and returns, so no result is ever delivered.
    if ((authCallback == null) || (TextUtils.isEmpty(businessType))) {
      Log.e("GameInterface", "monthAuth() param is null!");
      return;
    }
    Log.i("GameInterface", "monthAuth() device_id:" + (SdkConfig.deviceId == null ? "null" : SdkConfig.deviceId));

    // This needs deviceId from the login broadcast and authUrl from the config; if either is
    // missing, -1 is returned at once. Otherwise the task delivers its result on the main thread.
    if ((!TextUtils.isEmpty(SdkConfig.deviceId)) && (!TextUtils.isEmpty(ServerUrls.authUrl))) {
      new MonthAuthTask(gameId, businessType, SdkConfig.deviceId, authCallback, appContext).execute();
    }
    else {
      Log.e("GameInterface", "monthAuth() device_id or authHttp is empty!");
      authCallback.onResult(-1, MonthAuthResult.getMessage(-1));
    }
  }

  @KeepAnnotation
  public static void doMonthBilling(Activity activity, String billingIndex, IMonthPayback monthPayback)
  {
    // Uses business type "GAME" and an empty product id.
    doMonthBilling(activity, "GAME", "", billingIndex, monthPayback);
  }

  //月订购接口

  @KeepAnnotation
  public static void doMonthBilling(Activity activity, String businessType, String productId, String billingIndex, IMonthPayback monthPayback)
  {
    // A null callback or activity only logs and returns, without any callback.
    if ((monthPayback == null) || (activity == null)) {
      Log.e("GameInterface", "doMonthBilling() param is null");
      return;
    }

    // The billing index serves as the code 7 extra, as the index in the anonymous pay report, and
    // as the extStr sent to the Payment activity.
    monthBillingExtra = billingIndex;
    monthBillingIndex = billingIndex;

    GameInterface.monthPayback = monthPayback;

    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.Payment"));

    intent.setAction("com.ysten.gamecenterclient");

    intent.putExtra("fromMonthBilling", true);

    intent.putExtra("gameName", gameName);
    intent.putExtra("gameId", gameId);

    intent.putExtra("provider", provider);
    intent.putExtra("serviceTel", serviceTel);


    intent.putExtra("businessType", "");
    intent.putExtra("productId", productId);
    intent.putExtra("extStr", billingIndex);

    activity.startActivity(intent);
  }

  @KeepAnnotation
  public static interface IAuthCallback
  {
    /**
     * @param statusCode 0包月权益，1 网络不可用，2 无返回数据，3 结果解析失败
     */
    @KeepAnnotation
    public void onResult(@KeepAnnotation int statusCode, @KeepAnnotation String extra);
  }
  /**
   * doInBackground hands off to authInBackground on a worker thread, and onPostExecute to
   * onAuthResult on the main thread. returnCode and returnMessage carry the outcome between them:
   * 1 for no network, 2 for an empty response, 3 for a parse failure, otherwise the server's
   * returncode.
   */
  private static class MonthAuthTask extends AsyncTask<Void, Void, Void>
  {
    private int contentId;
    private String deviceId;
    private IAuthCallback authCallback;
    private int returnCode;
    private String returnMessage;
    private Context appContext;
    private String businessType;

    public MonthAuthTask(int contentId, String businessType, String deviceId, IAuthCallback authCallback, Context context)
    {
      this.contentId = contentId;
      this.businessType = businessType;
      this.deviceId = deviceId;
      this.authCallback = authCallback;
      this.appContext = context;
    }

    protected Void authInBackground(Void[] params)
    {
      String result = null;

      if (!NetworkUtil.isNetworkAvailable(appContext))
      {
        returnCode = 1;
        returnMessage = MonthAuthResult.getMessage(returnCode);
        return null;
      }
      // Only authUrl, contentId (the game id), deviceId and businessType are filled in, and every
      // other parameter is sent empty. For example, game 42 gives
      // "...&contentId=42&sessionId=&deviceId=D&...&businessType=GAME".
      String url = String.format("%s?token=%s&member=%s&ppvId=%s&ppvType=%s&pName=%s&pImgUrl=%s&pDescription=%s&contentId=%s&sessionId=%s&deviceId=%s&phone=%s&spToken=%s&reserve=%s&businessType=%s", ServerUrls.authUrl, "", "", "", "", "", "", "", this.contentId, "", this.deviceId, "", "", "", this.businessType);

      Log.i("GameInterface", "AuthTask() auth url:" + url);

      result = ServerUrls.getInstance().requestAuth(url);
      Log.i("GameInterface", "AuthTask() result data:" + result);

      if (TextUtils.isEmpty(result)) {
        returnCode = 2;
        returnMessage = MonthAuthResult.getMessage(returnCode);
        return null;
      }
      try
      {
        JSONObject jsonObj = new JSONObject(result);
        String code = jsonObj.getString("returncode");
        // A missing key or a non-numeric code throws, which is caught below and becomes code 3.
        returnCode = Integer.parseInt(code);
        String msg = jsonObj.getString("description");
        returnMessage = msg == null ? "" : msg;

        Log.i("GameInterface", "code:" + returnCode + ",msg:" + returnMessage);
      }
      catch (Exception e)
      {
        e.printStackTrace();

        Log.e("GameInterface", "auth result parse error!", e);

        returnCode = 3;
        returnMessage = MonthAuthResult.getMessage(returnCode);
      }

      return null;
    }

    /**
     * The callback runs before the auth report, which counts the result as successful only when
     * returnCode is 0.
     */
    protected void onAuthResult(Void result)
    {
      this.authCallback.onResult(returnCode, returnMessage);

      Log.i("GameInterface", "AuthTask() returnCode:" + this.returnCode);

      ReportManager.getInstance().reportAuth(contentId, returnCode == 0);

      super.onPostExecute(result);
    }

    protected Void doInBackground(Void[] params)
    {
      return authInBackground(params);
    }

    protected void onPostExecute(Void result)
    {
      onAuthResult(result);
    }
  }
}
