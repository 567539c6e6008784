/*
 * Runs as an unbound service that tracks the app's current position and keeps one geofence per
 * location note. On creation it starts location updates and registers a fence for each note. It
 * stores the pending intents in thePendingList at the same positions as the notes in the
 * application's location list, and both broadcast handlers rely on that index match. Each fence
 * fires a NOTIFICATION_LOCATION broadcast carrying its list position. LOCATION_MOVE_GF removes one
 * fence and its note and then rebuilds every fence, while LOCATION_ADD_ALL rebuilds them from the
 * current list.
 */
package com.jalberia.lvxiaomi_user.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.jalberia.lvxiaomi_user.model.NoteMsgModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.util.ArrayList;

public class LocationServer extends Service implements AMapLocationListener {
  private LocationManagerProxy mLocationManagerProxy;
  /**
   * Pending intents of the registered fences, index-aligned with the location list. They are used
   * to remove fences when the list changes and when the service is destroyed.
   */
  private ArrayList<PendingIntent> thePendingList;
  private Receiver myReceiver;
  @Override
  public void onCreate() {
    super.onCreate();
    myReceiver = new Receiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.jalberia.lvxiaomi_user.service.LOCATION_MOVE_GF");
    filter.addAction("com.jalberia.lvxiaomi_user.service.LOCATION_ADD_ALL");
    registerReceiver(myReceiver, filter);
    mLocationManagerProxy = LocationManagerProxy.getInstance(this
        .getApplicationContext());
    // Asks for updates every 15000 ms or every 10 m of movement, delivered to
    // onLocationChanged(AMapLocation).
    mLocationManagerProxy.requestLocationData(
        "lbs", 15000, 10, this);
    mLocationManagerProxy.setGpsEnable(true);
    thePendingList = new ArrayList<PendingIntent>();

    for (int i = 0;i < MyApplication.getInstance().getLocationMsg().size();i++)
    {
      NoteMsgModel noteMsg = MyApplication.getInstance().getLocationMsg().get(i);
      Intent intentLocation = new Intent();
      Bundle bundle = new Bundle();
      bundle.putInt("itemIndex", i);
      intentLocation.putExtras(bundle);
      intentLocation
          .setAction("com.jalberia.lvxiaomi_user.service.NOTIFICATION_LOCATION");
      // Using the note id as the request code gives each note its own pending intent.
      // FLAG_UPDATE_CURRENT refreshes the itemIndex extra when an intent with that id already
      // exists.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
          getApplicationContext(), noteMsg.getId(),
          intentLocation, PendingIntent.FLAG_UPDATE_CURRENT);
      mLocationManagerProxy.addGeoFenceAlert(noteMsg.getTriggerLat(),
          noteMsg.getTriggerLng(),
          noteMsg.getTriggerRadius() , -1,
          pendingIntent);
      thePendingList.add(pendingIntent);
      System.out.println("add 添加围栏  " +noteMsg.getNotificationTitle());
    }



  }
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Fences and update requests are released before the proxy is destroyed. The receiver is
    // unregistered afterwards so broadcasts stop reaching this service.
    if (mLocationManagerProxy != null) {

      for (int i = 0;i < thePendingList.size();i++)
      {
        mLocationManagerProxy.removeGeoFenceAlert(thePendingList.get(i));
      }
      mLocationManagerProxy.removeUpdates(this);
      mLocationManagerProxy.destroy();
    }
    mLocationManagerProxy = null;
    if (myReceiver != null) {
      unregisterReceiver(myReceiver);
    }
  }

  private class Receiver extends BroadcastReceiver {
    public Receiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        if ("com.jalberia.lvxiaomi_user.service.LOCATION_MOVE_GF".equals(intent
            .getAction())) {
          // A missing extra reads as 0. The index must fit both lists, so a broadcast that arrives
          // after the lists have changed is ignored.
          int gfIndex = intent.getIntExtra("GF_Index", 0);
          if (gfIndex < 0 || gfIndex >= thePendingList.size()
              || gfIndex >= MyApplication.getInstance().getLocationMsg().size()) {
            return;
          }
          // Fence, pending intent and note are removed at the same position so the two lists stay
          // aligned, and then the shorter location list is saved.
          mLocationManagerProxy.removeGeoFenceAlert(thePendingList.get(gfIndex));
          thePendingList.remove(gfIndex);
          MyApplication.getInstance().getLocationMsg().remove(gfIndex);
          MyApplication.saveNotificationLocationNotices(MyApplication.getInstance().getLocationMsg());
          // This is a direct call, not a broadcast, so the rebuild runs before returning. It is
          // needed because every fence carries its old position. With notes at 0, 1 and 2,
          // removing 1 leaves the old third note at position 1 while its intent still says 2, and
          // the handler would reject that as out of range.
          onReceive(context, new Intent("com.jalberia.lvxiaomi_user.service.LOCATION_ADD_ALL"));
        }
        else if ("com.jalberia.lvxiaomi_user.service.LOCATION_ADD_ALL".equals(intent
            .getAction())) {
          // Removes every current fence first so that a rebuild never leaves two fences for the
          // same note.
          for (int i = 0;i < thePendingList.size();i++)
          {
            mLocationManagerProxy.removeGeoFenceAlert(thePendingList.get(i));
          }
          thePendingList.clear();

          for (int i = 0;i < MyApplication.getInstance().getLocationMsg().size();i++)
          {
            NoteMsgModel noteMsg = MyApplication.getInstance().getLocationMsg().get(i);
            Intent intentLocation = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("itemIndex", i);
            intentLocation.putExtras(bundle);
            intentLocation
                .setAction("com.jalberia.lvxiaomi_user.service.NOTIFICATION_LOCATION");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), noteMsg.getId(),
                intentLocation, PendingIntent.FLAG_UPDATE_CURRENT);
            mLocationManagerProxy.addGeoFenceAlert(noteMsg.getTriggerLat(),
                noteMsg.getTriggerLng(),
                noteMsg.getTriggerRadius() , -1,
                pendingIntent);
            thePendingList.add(pendingIntent);
          }
        }

      }
    }
  }
  /**
   * Only the AMapLocation callback acts; the plain Location callbacks from the listener interface
   * are left empty.
   */
  @Override
  public void onLocationChanged(Location location) {

  }
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }
  @Override
  public void onProviderEnabled(String provider) {

  }
  @Override
  public void onProviderDisabled(String provider) {

  }
  @Override
  public void onLocationChanged(AMapLocation location) {
    // Fixes with a non-zero error code are skipped, so the application keeps its last good
    // latitude, longitude and city.
    if (location != null && location.getAMapException().getErrorCode() == 0) {
      MyApplication.getInstance().setLat(location.getLatitude());
      MyApplication.getInstance().setLng(location.getLongitude());
      MyApplication.getInstance().setCity(location.getCity());
    }

  }
}
