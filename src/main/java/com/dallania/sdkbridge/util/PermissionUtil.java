/*
 * Checks runtime permissions that the Unity side asks for by name, asks the system for the ones
 * still denied, and once the system answers shows one dialog that lists the denied permission
 * groups and offers a button to the app's settings page. checkPermissions and
 * checkPermissionsForReason split a semicolon list, keep only names found in the
 * permission-to-group map, and pass the denied ones to requestPermission under REQUEST_CODE. The
 * activity must forward its result to onRequestPermissionsResult, which maps each denied
 * permission to its group and each group to a localized description. Both maps are built lazily on
 * first use.
 */
package com.dallania.sdkbridge.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dallania.sdkbridge.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtil {
    static String Tag = "Permission";
    /**
     * Request code for every request made here. ScreenShotUtil uses it too, so the answer to its
     * storage request also passes through onRequestPermissionsResult and can bring up the same
     * dialog.
     */
    static int REQUEST_CODE = 1;
    // permission==>group的map
    private static HashMap<String, String> _name2group;
    // group==>描述的map
    private static HashMap<String, String> _group2Desc;

    // 需要额外需要处理理由的权限
    private static HashMap<String, String> _permission2Reason;
    private static boolean checkPermission(Activity context, String permission) {
            int permissionResult = context.checkSelfPermission(permission);
            return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when every known permission in the list is already granted. Otherwise it starts
     * a system request for the denied ones and returns false, and the answer arrives later in
     * onRequestPermissionsResult. Example:
     * "android.permission.CAMERA;android.permission.RECORD_AUDIO;x" splits into three names, x is
     * skipped because it is not in the map, and if only CAMERA is denied the request holds just
     * CAMERA. An empty string splits into one empty name, which is skipped, so the result is true.
     */
    public static boolean checkPermissions(String permissions){
        // Clears the reason map; checkPermissionsForReason gives it a fresh empty map instead.
        _permission2Reason = null;
        String[] permissionArray= permissions.split(";");
        Log.i(Tag, "checkPermission: " + permissionArray.length);

        List<String> deniedPermissions = new ArrayList<>();
        for (String permission:permissionArray){
            Log.i("Unity","CheckPermissions:"+permission);
            // Names missing from getName2group are never checked or requested, so supporting a new
            // permission means adding it to that map.
            if(!getName2group().containsKey(permission)){
                continue;
            }
            if(!checkPermission(UnityPlayer.currentActivity,permission)){
                deniedPermissions.add(permission);
                Log.i("Unity","CheckPermissions denied:"+permission);
            }
        }
        if(deniedPermissions.size()>0){
            String[] permissionArr = new String[deniedPermissions.size()];
            PermissionUtil.requestPermission(UnityPlayer.currentActivity, deniedPermissions.toArray(permissionArr));
            Log.i(Tag, "checkPermission false: " + deniedPermissions.size());
            return false;
        }
        Log.i(Tag, "checkPermission true: " );
        return true;
    }

    // 返回值：是否全部通过
    public static boolean checkPermissionsForReason(String permissions){
        // Same flow as checkPermissions; the only difference is that the reason map starts as a
        // new empty map rather than null.
        _permission2Reason = new HashMap<String, String>();
        String[] permissionArray= permissions.split(";");
        Log.i(Tag, "checkPermission: " + permissionArray.length);

        List<String> deniedPermissions = new ArrayList<>();
        for (String permission:permissionArray){
            Log.i("Unity","CheckPermissions:"+permission);
            if(!getName2group().containsKey(permission)){
                continue;
            }
            if(!checkPermission(UnityPlayer.currentActivity,permission)){
                deniedPermissions.add(permission);
                Log.i("Unity","CheckPermissions denied:"+permission);
            }
        }
        if(deniedPermissions.size()>0){
            String[] permissionArr = new String[deniedPermissions.size()];
            PermissionUtil.requestPermission(UnityPlayer.currentActivity, deniedPermissions.toArray(permissionArr));
            Log.i(Tag, "checkPermission false: " + deniedPermissions.size());
            return false;
        }
        Log.i(Tag, "checkPermission true: " );
        return true;
    }

    /**
     * Holds one localized string per group used in getName2group. The strings are read once, on
     * the first call, so getStringById needs the Unity activity by then.
     */
    public static HashMap<String, String> getGroup2Desc() {
        if (_group2Desc == null) {
            _group2Desc = new HashMap<>();
            _group2Desc.put(Manifest.permission_group.CONTACTS, PermissionUtil.getStringById(R.string.permission_contacts));
            _group2Desc.put(Manifest.permission_group.PHONE, PermissionUtil.getStringById(R.string.permission_phone));
            _group2Desc.put(Manifest.permission_group.CALENDAR, PermissionUtil.getStringById(R.string.permission_calendar));
            _group2Desc.put(Manifest.permission_group.CAMERA, PermissionUtil.getStringById(R.string.permission_camera));
            _group2Desc.put(Manifest.permission_group.SENSORS, PermissionUtil.getStringById(R.string.permission_sensors));
            _group2Desc.put(Manifest.permission_group.LOCATION, PermissionUtil.getStringById(R.string.permission_location));
            _group2Desc.put(Manifest.permission_group.STORAGE, PermissionUtil.getStringById(R.string.permission_storage));
            _group2Desc.put(Manifest.permission_group.MICROPHONE, PermissionUtil.getStringById(R.string.permission_microphone));
            _group2Desc.put(Manifest.permission_group.SMS, PermissionUtil.getStringById(R.string.permission_sms));
        }
        return _group2Desc;
    }

    /**
     * Several permissions share a group here, which is how onRequestPermissionsResult merges them
     * into a single dialog line.
     */
    public static HashMap<String, String> getName2group() {
        if (_name2group == null) {
            _name2group = new HashMap<>();
            _name2group.put(Manifest.permission.WRITE_CONTACTS, Manifest.permission_group.CONTACTS);
            _name2group.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);
            _name2group.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
            _name2group.put(Manifest.permission.READ_CALL_LOG, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.WRITE_CALL_LOG, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.ADD_VOICEMAIL, Manifest.permission_group.PHONE);
            _name2group.put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
            _name2group.put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);
            _name2group.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
            _name2group.put(Manifest.permission.BODY_SENSORS, Manifest.permission_group.SENSORS);
            _name2group.put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
            _name2group.put(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION);
            _name2group.put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            _name2group.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            _name2group.put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);
            _name2group.put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
            _name2group.put(Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission_group.SMS);
            _name2group.put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
            _name2group.put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
            _name2group.put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
        }
        return _name2group;
    }

    /**
     * Resolves a string resource through UnityPlayer.currentActivity, so it only works once that
     * activity exists.
     */
    static String getStringById(int id) {
        return UnityPlayer.currentActivity.getResources().getString(id);
    }

    // GET_INSTALLED_APPS 为系统应用定义的危险权限且尚未授予时返回true
    static boolean isShowInstallDescDialog(){
        // Looks up the permission's definition and the package that declares it. If the permission
        // is not defined on the device, the lookup throws and the catch below makes the answer
        // false.
        try {
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            String PERMISSION = "com.android.permission.GET_INSTALLED_APPS";
            PermissionInfo permissionInfo = pm.getPermissionInfo(PERMISSION, 0);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(permissionInfo.packageName, 0);
            // Masking with PROTECTION_MASK_BASE drops flag bits so only the base level is compared
            // with dangerous; FLAG_SYSTEM limits the check to permissions declared by a system
            // app.
            if (permissionInfo != null && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return UnityPlayer.currentActivity.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only results carrying REQUEST_CODE are handled. Denied permissions are collected by group,
     * so READ_CONTACTS and WRITE_CONTACTS both denied still yield one contacts line. Permissions
     * not in the map are ignored, and when no known permission was denied no dialog appears.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // group==>是否有被拒绝的权限
            HashMap<String, Boolean> deniedPermissions = new HashMap<String, Boolean>();
            for (int i = 0; i < permissions.length; i++) {
                // grantResults runs in parallel with permissions, one result per requested name.
                int result = grantResults[i];
                String permission = permissions[i];
                if (!PermissionUtil.getName2group().containsKey(permission)) {
                    continue;
                }
                if (result != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.put(PermissionUtil.getName2group().get(permission), true);
                }
            }
            String describeInfo = "";
            // Lines follow HashMap iteration order, so the order of groups in the message is not
            // fixed.
            for (Map.Entry<String, Boolean> entry : deniedPermissions.entrySet()) {
                if (entry.getValue()) {
                    describeInfo += "- " + PermissionUtil.getGroup2Desc().get(entry.getKey()) + "\n";
                }
            }
            if (!"".equals(describeInfo)) {
                // Example: denied CAMERA and RECORD_AUDIO give the title line, then two "- " lines
                // with the camera and microphone descriptions in either order, then a blank line.
                describeInfo = PermissionUtil.getStringById(R.string.permission_title) + "\n" + describeInfo + "\n";
                popAlterDialog(activity, "", describeInfo);
            }
        }
    }

    /**
     * The negative button only closes the dialog. The positive one opens this app's system details
     * page, where the user can grant the permissions by hand.
     */
    private static void popAlterDialog(final Activity activity, final String msgFlg, String msgInfo) {
        new AlertDialog.Builder(activity).setTitle(PermissionUtil.getStringById(R.string.warning))
                .setMessage(msgInfo)
                // 关闭跳转
                .setNegativeButton(PermissionUtil.getStringById(R.string.permission_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                // 确定
                .setPositiveButton(PermissionUtil.getStringById(R.string.permission_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            // If starting the settings screen throws, a short toast is shown
                            // instead, and the dialog still closes.
                            Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private static void requestPermission(Activity activity, String[] permissions) {
        // Returns at once; the system delivers the answer to the activity's
        // onRequestPermissionsResult with this code.
        activity.requestPermissions(permissions, REQUEST_CODE);
    }
}
