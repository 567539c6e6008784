/*
 * Reacts to push-service broadcasts and to the app's own geofence broadcast, choosing the handling
 * by intent action. A geofence hit with status 1 becomes a local notification whose extras name
 * its list type and note id. When that notification is received, the matching note moves from the
 * pending time or location list into the received list, a new-message flag is set, and any open
 * main or notice screen is told through its handler. Location notes are not removed here; instead
 * a LOCATION_MOVE_GF broadcast asks LocationServer to drop the fence and the list entry together.
 * Opening a notification leads to the notice list, through the welcome screen when the main screen
 * is not running.
 */
package com.jalberia.lvxiaomi_user.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.MyNoticelist;
import com.jalberia.lvxiaomi_user.activity.Welcome;
import com.jalberia.lvxiaomi_user.model.NoteMsgModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.util.HashMap;
import java.util.Map;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
   Bundle bundle = intent.getExtras();
   if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
     // Only the in-memory user is updated; nothing here saves the id to local storage.
     MyApplication.getInstance().getCurrentUser().setRegistrationId(bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
   }
   else  if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

   }
   else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

     // For location notes these extras are the JSON built in the NOTIFICATION_LOCATION branch
     // below. For example, {"localNoteType":"location","localNoteId":7} removes local notification
     // 7 and then searches the location list for note 7.
     String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
     if (message != null) {
        JSONObject notificationExtras = JSONUtil.parseObject(message);


       String notificationType = JSONUtil.getString(notificationExtras,"localNoteType");
       // A positive id means a local notification was scheduled under it, and that notification is
       // removed so it does not show again.
       int notificationID =  JSONUtil.getInt(notificationExtras, "localNoteId");
       if (notificationID > 0)
       {
         JPushInterface.removeLocalNotification(context, notificationID);
       }

       // The break means only the first note with a matching id is handled. Removing at index i
       // just before breaking keeps the loop from skipping an element.
       if (notificationType.equals("time")) {
         for (int i = 0;i < MyApplication.getInstance().getTimeMsg().size();i++)
         {
           if (notificationID == MyApplication.getInstance().getTimeMsg().get(i).getId())
           {
             NoteMsgModel noteMsg = MyApplication.getInstance().getTimeMsg().get(i);
             noteMsg.setPushAt(DateTimeUtil.getMillis(DateTimeUtil.getNowDateTime()));
             MyApplication.getInstance().getMyReceivedNotice().add(noteMsg);
             MyApplication.saveReceivedNotices(MyApplication.getInstance().getMyReceivedNotice());

             // Raises the stored new-message flag, which stays in shared storage after the app
             // closes.
             FileUtil.writeShared("lvxiaomi_user_system", 1, "lvxiaomi_user_newmsg");
             // Each screen is messaged only when the application reports it open, because its
             // static instance and handler are used directly.
             if (MyApplication.getInstance().isHaveMainActivity()) {
               Message msg = new Message();
               msg.what = 4372;
               MainActivity.instance.handler.sendMessage(msg);
              }
             if (MyApplication.getInstance().isHaveNoticeActivity()) {
               Message msg = new Message();
               msg.what = 4369;
               MyNoticelist.instance.handler.sendMessage(msg);
             }

             MyApplication.getInstance().getTimeMsg().remove(i);
             MyApplication.saveNotificationTimeNotices(MyApplication.getInstance().getTimeMsg());
             break;
           }
         }
       }
       else if (notificationType.equals("location")) {
         for (int i = 0;i < MyApplication.getInstance().getLocationMsg().size();i++)
         {
           if (notificationID == MyApplication.getInstance().getLocationMsg().get(i).getId())
           {
             NoteMsgModel noteMsg = MyApplication.getInstance().getLocationMsg().get(i);
             noteMsg.setPushAt(DateTimeUtil.getMillis(DateTimeUtil.getNowDateTime()));
             MyApplication.getInstance().getMyReceivedNotice().add(noteMsg);
             MyApplication.saveReceivedNotices(MyApplication.getInstance().getMyReceivedNotice());

             FileUtil.writeShared("lvxiaomi_user_system", 1, "lvxiaomi_user_newmsg");
             if (MyApplication.getInstance().isHaveMainActivity()) {
               Message msg = new Message();
               msg.what = 4372;
               MainActivity.instance.handler.sendMessage(msg);
              }
             if (MyApplication.getInstance().isHaveNoticeActivity()) {
               Message msg = new Message();
               msg.what = 4369;
               MyNoticelist.instance.handler.sendMessage(msg);
             }

             // Ask LocationServer to drop the geofence that just fired
             Intent moveIntent = new Intent();
             moveIntent.setAction("com.jalberia.lvxiaomi_user.service.LOCATION_MOVE_GF");
             // Sends the list position, not the note id, because LocationServer keeps its fence
             // list in the same order as the location list and removes by position.
             moveIntent.putExtra("GF_Index", i);
             context.sendBroadcast(moveIntent);
             break;
           }
         }
       }
     }


   }
   else if ("com.jalberia.lvxiaomi_user.service.NOTIFICATION_LOCATION".equals(intent.getAction())) {


     // LocationServer placed this index in the geofence's pending intent. An index outside the
     // current list is dropped rather than raising an exception, and only status 1 produces a
     // notification.
     int status = bundle.getInt("status");
     Integer itemIndex = bundle.getInt("itemIndex");
     if (itemIndex < 0 || itemIndex >= MyApplication.getInstance().getLocationMsg().size()) {
       return;
     }

     NoteMsgModel noteMsg = MyApplication.getInstance().getLocationMsg().get(itemIndex);
     if (status == 1) {
       JPushLocalNotification ln = new JPushLocalNotification();
       ln.setBuilderId(0);
       ln.setContent(noteMsg.getNotificationDesc());
       ln.setTitle(noteMsg.getNotificationTitle());
       ln.setNotificationId(noteMsg.getId());

       // The notification-received branch above reads these extras back to find and consume this
       // note.
       Map<String,Object> map = new HashMap<String,Object>();
       map.put("localNoteType","location");
       map.put("localNoteId",noteMsg.getId());
       JSONObject json=new JSONObject(map);

       ln.setExtras(json.toString());
       JPushInterface.addLocalNotification(context, ln);
     }

   }
   else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
     if (MyApplication.getInstance().isHaveMainActivity()) {

       if (MyApplication.getInstance().isHaveNoticeActivity()) {
         Message msg = new Message();
         msg.what = 4369;
         MyNoticelist.instance.handler.sendMessage(msg);
       }
       else
       {
         Intent noticeIntent = new Intent(context,
             MyNoticelist.class);
         // A receiver context has no activity task, so Android needs the new-task flag to start an
         // activity from here.
         noticeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(noticeIntent);
       }
     }
     else {

       Intent welcomeIntent = new Intent(context, Welcome.class);
       Bundle welcomeBundle = new Bundle();
       // Marks this launch as coming from an opened notification through the showNotice extra, set
       // to 1.
       welcomeBundle.putInt("showNotice", 1);
       welcomeIntent.putExtras(welcomeBundle);
       welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       context.startActivity(welcomeIntent);
     }
   }
   else {
     System.out.println("Unhandled intent - " + intent.getAction());
   }
  }

}
