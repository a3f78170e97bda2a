/*
 * Static helpers for the app's location and channel checks. loadLocation queries a content
 * provider for the row with _id 1 and copies its longitude, latitude and address strings into the
 * public static fields, where other code reads them. Until a load succeeds, those fields hold
 * empty strings. The vendor checks compare AppUtils.getChannelName against fixed names.
 */
package app.gps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calrodor.android.apps.xcdvr11.R;

import app.util.AppUtils;

import java.util.Arrays;
import java.util.List;

public final class GpsHelper {
  public static String longitude = "";
  public static String latitude = "";
  public static String address = "";

  /**
   * Truncates each part toward zero, e.g. 10.5 gives degrees 10, minutes 30, seconds 0, formatted
   * "10.30.00"; a negative input makes each part negative, so -10.5 gives "-10.-30.00".
   */
  public static String toDegreesMinutesSeconds(double d) {
    int degrees = (int) d;
    String degreesText = String.valueOf(degrees) + ".";
    double remainder = d - degrees;
    int minutes = (int) (remainder * 60);
    degreesText += String.valueOf(minutes) + ".";
    int seconds = (int) ((remainder * 60 - minutes) * 60);
    degreesText += String.valueOf(seconds);
    return String.format("%d.%02d.%02d", degrees, minutes, seconds);
  }

  /**
   * On a missing row, a null cursor or any exception, the static fields keep their previous
   * values; the exception is only printed. The cursor is closed in the finally block.
   */
  public static void loadLocation(Context context) {
    Cursor c = null;

    String [] projection = { "longitude", "latitude", "address", "city"};

    Uri gps = Uri.parse("content://com.spt.carengine.platform.db/gpsdatas");

    try {
      // Selects only the row whose _id is 1, so one stored location is read.
      c = context.getContentResolver().query(gps, projection, "_id=?", new String[] {"1"}, null);
      if (c != null && c.moveToFirst()) {
        String longitude = c.getString(c.getColumnIndexOrThrow("longitude"));
        String latitude = c.getString(c.getColumnIndexOrThrow("latitude"));
        String address = c.getString(c.getColumnIndexOrThrow("address"));
        String city = c.getString(c.getColumnIndexOrThrow("city"));

        GpsHelper.longitude = longitude;
        GpsHelper.latitude = latitude;
        GpsHelper.address = address;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      if (c != null) {
        c.close();
      }
    }
  }

  // The vendor is checked, but no vendor-specific action is taken.
  public static void checkSkinVendor(Context c) {
    if ((AppUtils.getChannelName(c)).equals("sznowada")) {
    } else if ((AppUtils.getChannelName(c)).equals("lingtu")) {
    } else if ((AppUtils.getChannelName(c)).equals("examplevendor")) {
    }
  }

  /**
   * Exact, case-sensitive match against three model codes; null returns false.
   */
  public static boolean isSupportedModel(String model) {
    boolean supported = false;
    if (model != null) {
      List<String> codes = Arrays.asList("WCX", "H11", "H12");
      supported = codes.contains(model);
    }
    return supported;
  }

  /**
   * Calls getChannelName once per comparison, so it may run twice.
   */
  public static boolean isAmapVendor(Context c) {
    return ((AppUtils.getChannelName(c)).equals("amap") || (AppUtils.getChannelName(c)).equals("armap"));
  }

  public static boolean isMeibanVendor(Context c) {
    if ((AppUtils.getChannelName(c)).equals("meiban")) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isVendor6(Context c){
    if((AppUtils.getChannelName(c)).equals("vendor6")) {
      return true;
    }
    else return false;
  }

  // The snapshot item is offered to every vendor but vendor6, whose units also skip thumbnails.
  public static boolean isSnapshotEnabled(Context c) {
    // True for any channel other than "vendor6".
    return !isVendor6(c);
  }

  public static final int[] headerAttributes = new int [] {
          R.attr.headerLayout,
          R.attr.headerRemoveIconIfEmpty,
          R.attr.layout};
  public static final int[] preferenceAttributes = new int [] {
          R.attr.backgroundColor,
          R.attr.breadCrumbShortTitle,
          R.attr.breadCrumbTitle,
          R.attr.fragment,
          R.attr.iconx ,
          R.attr.id,
          R.attr.summary,
          R.attr.title
  };

}
