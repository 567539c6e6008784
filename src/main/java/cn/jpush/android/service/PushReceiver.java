/*
 * Reacts to system and app broadcasts for the push service through one onReceive that dispatches
 * on the intent's action. Depending on the action it resyncs clocks and restarts the service,
 * reports package installs and replacements, reports status, launches an installer for a finished
 * download, stores messages built from extras, shows styled toasts or relays messages to the app,
 * and tracks connectivity. Action names and extra keys come from STRINGS, which the static
 * initializer fills before any broadcast is handled. Connectivity changes update the shared
 * DownloadCallbackTask.networkConnected flag, and a connect hands the public static pendingTask to
 * PushHelper.showPending.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.AppResources;
import cn.jpush.android.api.PushHelper;
import cn.jpush.android.data.DownloadRecorder;
import cn.jpush.android.data.PushConditions;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.PushNotificationTask;
import cn.jpush.android.data.PushTask;
import cn.jpush.android.util.AlarmScheduler;
import cn.jpush.android.util.ClockUtils;
import cn.jpush.android.util.DebugLog;
import cn.jpush.android.util.PushActions;
import cn.jpush.android.util.TextHelper;

import java.io.File;

public class PushReceiver
  extends BroadcastReceiver
{
  /**
   * Decoded action names, extra keys and text pieces. onReceive reads them by fixed index, so the
   * order of the encoded array must not change.
   */
  private static final String[] STRINGS;
  /**
   * Public and static, so other code can set it. It is shown again on each CONNECTED network
   * change and is not cleared here.
   */
  public static PushTask pendingTask = null;
  
  // Decodes the encoded string table: each char is XORed with a 5-byte repeating key
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int key;
        // The key cycles every five characters. For example, position 7 gives 7 % 5 = 2, which
        // selects key 12.
        switch (pos % 5)
        {
        case 0: 
          key = 81;
          break;
        case 1: 
          key = 54;
          break;
        case 2: 
          key = 12;
          break;
        case 3: 
          key = 98;
          break;
        default: 
          key = 101;
          break;
        }
        // XOR with the same key is its own inverse, so one pass turns the stored characters back
        // into the plain ones.
        chars[pos] = (char) (key ^ chars[pos]);
      }
      // Interning lets equal decoded strings share one instance.
      decoded[index] = new String(chars).intern();
    }
    STRINGS = decoded;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      new StringBuilder(STRINGS[0]).append(action).toString();
      DebugLog.verbose();
      // The action must be non-null to pass this guard, so every branch below can call equals or
      // startsWith on it without a null check.
      if (AppResources.isValid(context.getApplicationContext()) && action != null)
      {
        // Branches are tested in order and the first match wins. The two startsWith branches
        // accept whole families of actions and are reached only when no earlier exact match
        // applies.
        if (action.equals(STRINGS[25]))
        {
          // The clock sync and alarm reset run before the restart, and the restart itself waits
          // 500 ms.
          ClockUtils.sync(context);
          AlarmScheduler.reset(context);
          if (PushService.isEnabled()) {
            ServiceInterface.startPushDelayed(context, 500);
          } else {
            DebugLog.debug();
          }
        }
        else if (action.equals(STRINGS[11]))
        {
          // The STRINGS[46] piece is stripped from the data string, and the rest serves as the
          // package name for both the record lookup and the added-package report.
          String packageName = intent.getDataString().replace(STRINGS[46], "");
          String record = DownloadRecorder.getRecord(context, packageName);
          // This report is sent before the try, so it goes out even if reading the record later
          // throws.
          ServiceInterface.sendPackageReport(context, PackageReport.added(packageName));
          try
          {
            if (!TextUtils.isEmpty(record))
            {
              // Field 0 is the message id, field 1 the target and field 2 the alternate id. Absent
              // fields fall back to "".
              String[] parts = record.split("");
              if (parts.length > 0)
              {
                String messageId = parts[0];
                ServiceInterface.reportMessageStatus(messageId, 1002, context);
                String target;
                if (parts.length >= 2) {
                  target = parts[1];
                } else {
                  target = "";
                }
                String alternateId = "";
                if (parts.length >= 3) {
                  alternateId = parts[2];
                }
                DebugLog.warn();
                // The package is opened with the target unless the target equals STRINGS[19]. If
                // the open attempt returns false, status 1100 is reported.
                if ((!target.equals(STRINGS[19])) && (!PushActions.openPackage(context, packageName, target)))
                {
                  DebugLog.verbose();
                  ServiceInterface.reportMessageStatus(messageId, 1100, context);
                }
                // A non-empty alternate id wins. For example, fields [m1, t, a9] pass a9, while
                // [m1, t] pass m1.
                PushHelper.handlePackageInstalled(context, TextHelper.isEmpty(alternateId) ? messageId : alternateId);
              }
            }
          }
          catch (Exception e)
          {
            e.getMessage();
            DebugLog.warn();
          }
        }
        else if (action.equals(STRINGS[40]))
        {
          ServiceInterface.sendPackageReport(context, PackageReport.replaced(intent.getDataString().replace(STRINGS[46], "")));
        }
        else if (action.equals(STRINGS[31]))
        {
          // A status report needs both the report flag and the enabled check to be true.
          if ((PushService.reportEnabled) && (PushService.isEnabled())) {
            ServiceInterface.reportStatus(context);
          }
        }
        else if (action.equals(STRINGS[6]))
        {
          PushTask task = (PushTask)intent.getSerializableExtra(STRINGS[43]);
          // Only download tasks go on. The cast below treats the task as a PushNotificationTask so
          // its filePath can be read.
          if ((task != null) && (task.isDownloadTask()))
          {
            ServiceInterface.reportMessageStatus(task.messageId, 1015, context);
            PushNotificationTask notificationTask = (PushNotificationTask)task;
            Intent installIntent = new Intent();
            // Starting an activity from a receiver's context, not from an Activity, requires
            // FLAG_ACTIVITY_NEW_TASK on Android.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setAction(STRINGS[35]);
            installIntent.setDataAndType(Uri.fromFile(new File(notificationTask.filePath)), STRINGS[13]);
            context.startActivity(installIntent);
          }
        }
        else if (action.startsWith(STRINGS[3]))
        {
          // The id defaults to 0 when the extra is absent. The stopped and canRun checks run only
          // for 0, so any nonzero id skips them.
          int operateId = intent.getIntExtra(STRINGS[27], 0);
          new StringBuilder(STRINGS[41]).append(operateId).toString();
          DebugLog.verbose();
          if (operateId == 0)
          {
            if (ServiceInterface.isPushStopped(context))
            {
              DebugLog.debug();
              return;
            }
            if (!PushActions.canRun(context))
            {
              DebugLog.debug();
              return;
            }
          }
          String topics = intent.getStringExtra(STRINGS[2]);
          if (!TextHelper.isEmpty(topics))
          {
            String alias = intent.getStringExtra(STRINGS[45]);
            PushMessage message = PushConditions.create(context, topics, intent.getStringExtra(STRINGS[18]), alias, intent.getStringExtra(STRINGS[21]));
            // A null result means the message could not be built; it is only logged and the
            // broadcast is not aborted.
            if (message == null)
            {
              DebugLog.error();
            }
            else
            {
              // Only enabled messages are marked handled and saved, but any non-null message
              // aborts the broadcast. That stops delivery to lower-priority receivers of an
              // ordered broadcast.
              if (message.enabled)
              {
                message.handled = true;
                PushConditions.save(context, message);
              }
              abortBroadcast();
            }
          }
        }
        else if (action.startsWith(STRINGS[34]))
        {
          // When true, this extra selects the toast path; when false or absent, the message is
          // relayed to the app.
          if (intent.getBooleanExtra(STRINGS[38], false))
          {
            String toastText = intent.getStringExtra(STRINGS[36]);
            int style = intent.getIntExtra(STRINGS[33], -1);
            // A style of -1, the default when the extra is missing, shows a plain toast with
            // customText replacing the text if it is non-empty. Any other style builds colored
            // spans, and an empty toastText then shows nothing.
            if (style == -1)
            {
              String customText = intent.getStringExtra(STRINGS[44]);
              Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
              View toastView = toast.getView();
              if (toastView instanceof LinearLayout)
              {
                View child = ((LinearLayout)toastView).getChildAt(0);
                if (child instanceof TextView)
                {
                  TextView textView = (TextView)child;
                  if (!TextHelper.isEmpty(customText)) {
                    textView.setText(customText);
                  }
                  textView.setTextSize(13.0F);
                }
              }
              toast.show();
            }
            else if (!TextHelper.isEmpty(toastText))
            {
              String prefix = STRINGS[4];
              String part2 = STRINGS[14];
              String part3 = STRINGS[15];
              String part4 = STRINGS[1];
              // Styles 1 and 2 swap in different second and fourth pieces. Any other value keeps
              // the defaults set above.
              switch (style)
              {
              case 1: 
                part2 = STRINGS[30];
                part3 = STRINGS[15];
                part4 = STRINGS[22];
                break;
              case 2: 
                part2 = STRINGS[7];
                part3 = STRINGS[15];
                part4 = STRINGS[23];
                break;
              default: 
                break;
              }
              StringBuilder text = new StringBuilder();
              text.append(prefix).append(toastText).append(part2).append(part3).append(part4).append(STRINGS[17]);
              SpannableStringBuilder spannable = new SpannableStringBuilder(text);
              // Worked example with prefix length 4, toastText length 6, part2 length 5, part3
              // length 3 and part4 length 2. The first span is [4,10), which is exactly toastText.
              int start = prefix.length();
              int end = toastText.length() + start;
              spannable.setSpan(new ForegroundColorSpan(-13527041), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              // Continuing the example, part2 occupies [10,15), and this span is [12,15), which
              // skips part2's first two characters.
              int part2Start = end + 2;
              int part2End = part2.length() + part2Start - 2;
              spannable.setSpan(new ForegroundColorSpan(-13527041), part2Start, part2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              // Continuing the example, part3 occupies [15,18), so part4 starts at 18 and this
              // span is [18,20), exactly part4.
              int part4Start = part3.length() + part2End;
              int part4End = part4.length() + part4Start;
              spannable.setSpan(new ForegroundColorSpan(-13527041), part4Start, part4End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              // The toast starts with plain toastText, and the spannable replaces it only if the
              // toast view is a LinearLayout whose first child is a TextView.
              Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
              View toastView = toast.getView();
              if (toastView instanceof LinearLayout)
              {
                View child = ((LinearLayout)toastView).getChildAt(0);
                if (child instanceof TextView)
                {
                  TextView textView = (TextView)child;
                  if (spannable != null) {
                    textView.setText(spannable);
                  }
                  textView.setTextSize(13.0F);
                }
              }
              toast.show();
            }
          }
          else
          {
            String messageId = intent.getStringExtra(STRINGS[9]);
            // Status 1000 is reported unless the content extra equals the empty string; a missing
            // (null) content still reports.
            if (!TextHelper.isEmpty(messageId))
            {
              String content = intent.getStringExtra(STRINGS[10]);
              new StringBuilder(STRINGS[32]).append(content).toString();
              DebugLog.verbose();
              if (!"".equals(content)) {
                ServiceInterface.reportMessageStatus(messageId, 1000, context);
              }
            }
            // Relaying happens only if a receiver for STRINGS[24] exists. Otherwise a warning is
            // printed and the app is told about the missing receiver.
            if (!PushActions.hasReceiver(context, STRINGS[24], true))
            {
              DebugLog.print(STRINGS[26], STRINGS[39]);
              PushActions.warnMissingReceiver(context);
            }
            else
            {
              Intent proxyIntent = new Intent(STRINGS[24]);
              // All extras are copied, and the category falls back to this app's package name. The
              // permission passed to sendBroadcast, category + STRINGS[42], limits delivery to
              // receivers that hold it.
              proxyIntent.putExtras(intent.getExtras());
              String category = intent.getStringExtra(STRINGS[37]);
              if (TextHelper.isEmpty(category)) {
                category = context.getPackageName();
              }
              proxyIntent.addCategory(category);
              new StringBuilder(STRINGS[8]).append(category).toString();
              DebugLog.debug();
              context.sendBroadcast(proxyIntent, category + STRINGS[42]);
            }
          }
        }
        else if (action.equalsIgnoreCase(STRINGS[29]))
        {
          NetworkInfo networkInfo = intent.getParcelableExtra(STRINGS[5]);
          if (networkInfo != null)
          {
            new StringBuilder(STRINGS[16]).append(networkInfo.toString()).toString();
            DebugLog.verbose();
            // This boolean extra is checked before the network state, so when it is true the
            // change counts as a disconnect whatever state the NetworkInfo reports.
            if (intent.getBooleanExtra(STRINGS[28], false))
            {
              DebugLog.info();
              DownloadCallbackTask.networkConnected = false;
              ServiceInterface.onDisconnected(context);
            }
            else if (NetworkInfo.State.CONNECTED == networkInfo.getState())
            {
              // On connect, the order is: notify the service, set the shared flag, flush pending
              // downloads, restart after 3000 ms if pollFlag is set, then show pendingTask.
              ServiceInterface.onConnected(context);
              DebugLog.info();
              DownloadCallbackTask.networkConnected = true;
              if (DownloadService.hasPendingDownloads()) {
                DownloadService.flushPending(context);
              }
              if (PushService.pollFlag) {
                ServiceInterface.startPushDelayed(context, 3000);
              }
              if (pendingTask != null) {
                PushHelper.showPending(context, pendingTask);
              }
            }
            else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState())
            {
              DebugLog.info();
              DownloadCallbackTask.networkConnected = false;
              ServiceInterface.onDisconnected(context);
            }
            else
            {
              // States other than CONNECTED and DISCONNECTED are only logged and change nothing.
              new StringBuilder(STRINGS[12]).append(networkInfo.getState()).append(STRINGS[20]).toString();
              DebugLog.info();
            }
          }
        }
      }
    }
  }
}
