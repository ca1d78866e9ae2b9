/*
 * Watches the external images collection and tells Unity when a newly added image looks like a
 * screenshot. Init registers a ContentObserver whose callbacks run on their own HandlerThread. For
 * each changed item URI it checks storage read permission, queries name, path and add time, and
 * sends recvDetectScreenShot when matchPath and matchTime both agree. AddPathMatchName extends the
 * keywords matchPath accepts; it works before or after Init because matchPath reads the list on
 * each call.
 */
package com.dallania.sdkbridge.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.dallania.sdkbridge.BasePlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ScreenShotUtil {
    private static final String TAG = "ScreenShotUtil";
    /**
     * Extra path keywords. The list stays null until the first AddPathMatchName call, and
     * matchPath treats null as no extra keywords.
     */
    private static ArrayList<String> arrayList = null;
    public static boolean needRequestPermission = false;

    /**
     * Entries are compared against a lowercased path, so only lowercase keywords can match;
     * duplicates are kept.
     */
    public static void AddPathMatchName(String pathMathName)
    {
        if( arrayList == null) {
            arrayList = new ArrayList<>();
        }
        arrayList.add(pathMathName);
    }

    /**
     * Each call starts a new thread and registers one more observer on the same collection.
     */
    public static void Init(boolean _needRequestPermission) {
        needRequestPermission = _needRequestPermission;

        // Start a new thread where we will run the observer
        HandlerThread handlerThread = new HandlerThread("content_observer");
        // The dedicated thread keeps the cursor query below off the main thread.
        handlerThread.start();

        // Create a new handler bound to the previous thread
        final Handler handler = new Handler(handlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // notifyForDescendants is true, so changes to single images under the collection URI are
        // delivered, not only changes to the collection itself.
        UnityPlayer.currentActivity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                new ContentObserver(handler) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        Log.i(TAG,"deliverSelfNotifications");
                        return super.deliverSelfNotifications();
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        Log.i(TAG, "onChange1: " + uri);
                        // Without read permission, Unity always gets recvMediaChange below. The
                        // permission is requested when needRequestPermission is true, and its
                        // answer comes back through PermissionUtil; otherwise Unity also gets
                        // recvScreenShotNoPermission.
                        int hasReadPermission = UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                            if (needRequestPermission) {
                                UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionUtil.REQUEST_CODE);
                            } else {
                                BasePlayerActivity.sendMessage("recvScreenShotNoPermission","");
                            }
                        }

                        // 有权限
                        // 符合截屏条件才能发送消息
                        if(hasReadPermission == PackageManager.PERMISSION_GRANTED) {
                            // Only single-item URIs pass, such as the collection URI followed by
                            // /42. The bare collection URI, or one with further segments, is
                            // ignored.
                            if(uri.toString().matches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/[0-9]+")){
                                Cursor cursor = null;
                                try {
                                    cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, new String[]{
                                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                            MediaStore.Images.ImageColumns.DATA,
                                            MediaStore.Images.ImageColumns.DATE_ADDED,}, null, null, null);
                                    Log.i(TAG, "onChange2 " + (cursor != null));

                                    // A null cursor or an empty result sends nothing.
                                    if (cursor != null && cursor.moveToFirst()){
                                        String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                                        // 截屏动作时间与文件创建时间应在10s以内
                                        long date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));

                                        // DATE_ADDED is stored in seconds, so the clock is turned
                                        // into seconds before comparing.
                                        long currentTime = System.currentTimeMillis() / 1000;
                                        if (matchPath(path) && matchTime(currentTime, date_added)) {
                                            Log.i(TAG, "Got screenshot: " + path);
                                            BasePlayerActivity.sendMessage("recvDetectScreenShot", path);
                                        }
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                        else{
                            BasePlayerActivity.sendMessage("recvMediaChange", uri.toString());
                            Log.i(TAG, "No Permission");
                        }
                        super.onChange(selfChange, uri);
                    }
        });
    }

    // 按路径关键字判断是否为截图
    private static boolean matchPath(String path) {
        // Built-in keywords come first: "screenshot" in any case, plus the two Chinese terms
        // matched as written. After them each extra keyword is tried.
        String lowerPath = path.toLowerCase();
        if(lowerPath.contains("screenshot")
                || path.contains("截屏")
                || path.contains("截图")) {
            return true;
        }

        if(arrayList != null){
            for(String pathMatchName: arrayList){
                if(lowerPath.contains(pathMatchName)){
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchTime(long currentTime, long date_added) {
        // Accepts a gap of up to 10 seconds either way. With now at 1000, an add time of 995 gives
        // 5 and matches, while 985 gives 15 and does not.
        return (Math.abs(currentTime - date_added) <= 10);
    }
}
