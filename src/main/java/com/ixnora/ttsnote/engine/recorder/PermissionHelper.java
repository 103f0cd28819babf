/*
 * Asks the user for Android runtime permissions on behalf of one Activity and reports the outcome
 * to a PermissionListener. requestPermissions stores the requested names in mPermissionList, then
 * either opens the all-files-access settings screen (when MANAGE_EXTERNAL_STORAGE is among them)
 * or shows the runtime dialog. The Activity must then pass its results to
 * handleRequestPermissionsResult or CheckGranted. hasPermissions and CheckAndRequest find which
 * permissions are still missing before asking. CheckGranted offers a jump to the app details
 * screen when a denial comes with no rationale to show.
 */
package com.ixnora.ttsnote.engine.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.common.ConstValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Wraps runtime permission requests for one Activity. Request code REQUEST_PERMISSION_CODE is the
 * runtime permission dialog, REQUEST_MANAGER_PERM_CODE the all-files-access settings screen and
 * REQUEST_DETAIL_SETTING_CODE the app details screen.
 */
public class PermissionHelper
{
    /**
     * Receives doAfterGrand or doAfterDenied from handleRequestPermissionsResult; it is replaced
     * whenever requestPermissions gets a non-null listener.
     */
    private PermissionListener mListener;
    /**
     * Permissions of the latest requestPermissions call, minus MANAGE_EXTERNAL_STORAGE when that
     * one was sent to the settings screen; null until the first call.
     */
    private ArrayList<String> mPermissionList;
    private final Activity mActivity;

    public PermissionHelper(Activity _activity)
    {
        mActivity = _activity;
        // The parameter type is Activity, so any non-null argument passes this check, and null
        // throws NullPointerException with the given message.
        checkCallingObjectSuitability(_activity);
    }

    public void SetListener(PermissionListener listener)
    {
        mListener = listener;
    }

    /**
     * Shows the runtime dialog for the permissions left in mPermissionList, for example after the
     * user returns from the all-files-access screen. Does nothing when requestPermissions has not
     * run or left nothing to ask.
     */
    public void requestLastPerm()
    {
        if (mPermissionList == null || mPermissionList.size() == 0)
            return;
        String[] perm_list = new String[mPermissionList.size()];
        executePermissionsRequest(mActivity, mPermissionList.toArray(perm_list), ConstValue.REQUEST_PERMISSION_CODE);
    }

    /**
     * Example: perms {RECORD_AUDIO, MANAGE_EXTERNAL_STORAGE} opens the settings screen with
     * REQUEST_MANAGER_PERM_CODE and leaves {RECORD_AUDIO} in mPermissionList for requestLastPerm.
     * Perms without MANAGE_EXTERNAL_STORAGE go straight to the runtime dialog with
     * REQUEST_PERMISSION_CODE.
     */
    public void requestPermissions(CharSequence rationale, PermissionListener _listener,
                                   String... perms)
    {
        if (_listener != null)
            mListener = _listener;
        mPermissionList = new ArrayList<>();
        Collections.addAll(mPermissionList, perms);
        boolean showRequestPermissionRationale = false;

        int nIndex = 0;
        int nRequiredIndex = -1;

        for (String perm : perms)
        {
            showRequestPermissionRationale = showRequestPermissionRationale ||
                    shouldShowRequestPermissionRationale(mActivity, perm);
            // All-files access is granted on a settings screen, not in the runtime dialog, so its
            // index is remembered; if the name appears more than once, the last index wins.
            if (perm.equals("android.permission.MANAGE_EXTERNAL_STORAGE")){
                nRequiredIndex = nIndex;
            }
            nIndex++;
        }
        if (nRequiredIndex!=-1){
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The package: URI opens this app's own entry on the all-files-access screen.
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivityForResult(intent, ConstValue.REQUEST_MANAGER_PERM_CODE);
            // The runtime dialog is not shown in this branch, so the remaining permissions wait in
            // mPermissionList for requestLastPerm and are what the listener later receives.
            mPermissionList.remove(nRequiredIndex);
        }
        else
            executePermissionsRequest(mActivity, perms, ConstValue.REQUEST_PERMISSION_CODE);
    }

    /**
     * Only request code REQUEST_PERMISSION_CODE is handled. Any non-granted code counts as a
     * denial, and an empty grantResults counts as granted. The listener receives mPermissionList,
     * not the permissions argument, so requestPermissions must have run first.
     */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults)
    {
        if (requestCode == ConstValue.REQUEST_PERMISSION_CODE)
        {
            boolean permissionGranted = true;
            for (int code : grantResults)
            {
                if (code != PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = false;
                    break;
                }
            }
            // With an empty list the result is dropped and neither listener method runs.
            if (mPermissionList.size() == 0)
                return;
            String[] perm_list = new String[mPermissionList.size()];
            if (permissionGranted && mListener != null)
            {
                mListener.doAfterGrand(mPermissionList.toArray(perm_list));
                return;
            }

            if (!permissionGranted && mListener != null)
            {
                mListener.doAfterDenied(mPermissionList.toArray(perm_list));
            }
        }
    }

    /**
     * True when hasPermissions finds nothing missing, which includes its null return on devices
     * below Android M.
     */
    public boolean hasPermissionsResult(@NonNull Object caller, @NonNull String... perms)
    {
        String[] denies =  hasPermissions(caller, perms);
        if (denies == null || denies.length == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the permissions not yet held, or null when none is missing. Below Android M, runtime
     * permissions are granted at install, so null comes back without any check.
     */
    public String[] hasPermissions(@NonNull Object caller,@NonNull String... perms)
    {
        List<String> denyList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return null;
        }

        for (String perm : perms)
        {
            // All-files access is read from Environment.isExternalStorageManager; before Android R
            // it is never added to the deny list.
            if (perm.equals("android.permission.MANAGE_EXTERNAL_STORAGE")){
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        && (!Environment.isExternalStorageManager()))
                    denyList.add(perm);
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(caller), perm)
                        != PackageManager.PERMISSION_GRANTED) {
                    denyList.add(perm);
                }
            }
        }
        if (denyList.size() == 0)
            return null;
        String[] dl= new String[denyList.size()];
        denyList.toArray(dl);
        return dl;
    }


    /**
     * Falls back to false for callers that are neither an Activity nor a Fragment.
     */
    private static boolean shouldShowRequestPermissionRationale(@NonNull Object caller,
                                                                @NonNull String perm)
    {
        if (caller instanceof Activity)
        {
            return ActivityCompat.shouldShowRequestPermissionRationale(
                    (Activity) caller, perm);
        }
        if (caller instanceof Fragment)
        {
            return ((Fragment) caller).shouldShowRequestPermissionRationale(perm);
        }
        return false;
    }

    /**
     * Callers of any other type are ignored, so no dialog appears for them.
     */
    private void executePermissionsRequest(@NonNull Object caller,
                                           @NonNull String[] perm, int requestCode)
    {
        if (caller instanceof Activity)
        {
            ActivityCompat.requestPermissions((Activity) caller, perm, requestCode);
        } else if (caller instanceof Fragment)
        {
            ((Fragment) caller).requestPermissions(perm, requestCode);
        }
    }

    private void checkCallingObjectSuitability(@Nullable Object caller)
    {
        // Make sure Object is an Activity or Fragment
        Objects.requireNonNull(caller, "Activity or Fragment should not be null");
        boolean isActivity = caller instanceof Activity;
        boolean isSupportFragment = caller instanceof Fragment;
        boolean isMinSdkM = isNeedRequest();

        if (!(isSupportFragment || isActivity || (isSupportFragment && isMinSdkM)))
        {
            if (isSupportFragment)
            {
                throw new IllegalArgumentException(
                        "Target SDK needs to be greater than 23 if caller is android.app.Fragment");
            } else
            {
                throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
            }
        }
    }

    /**
     * Returns null for any caller that is neither an Activity nor a Fragment.
     */
    private static Activity getActivity(@NonNull Object caller)
    {
        if (caller instanceof Activity)
        {
            return (Activity) caller;
        } else if (caller instanceof Fragment)
        {
            return ((Fragment) caller).getActivity();
        }
        return null;
    }

    //判断是否需要动态申请权限
    public static boolean isNeedRequest()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // 显示带“确定”和“取消”按钮的对话框，message 为显示的内容，okListener 处理“确定”按钮的点击。
    public void showMessageOKCancel(CharSequence message,
                                    DialogInterface.OnClickListener okListener)
    {
        CommonTools.Log("show alert");
        // The dialog cannot be cancelled, so the user must press one of its two buttons; the
        // negative button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(getActivity(mActivity))
                .setMessage(message)
                .setPositiveButton("确定", okListener)
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Both callbacks receive mPermissionList as it stood when the result arrived, not the grant
     * codes.
     */
    public interface PermissionListener
    {
        void doAfterGrand(String... permission);

        void doAfterDenied(String... permission);
    }

    /**
     * Requests only the missing subset of perms, by settings screen or runtime dialog, and returns
     * true. Returns false when all are already held. Passing null keeps the stored listener.
     */
    public boolean CheckAndRequest(Context _context, String... perms)
    {
        String[] perm_list = this.hasPermissions(_context, perms);
        if (perm_list != null && perm_list.length != 0)
        {
            requestPermissions("请求授予权限", null, perm_list);
            return true;
        }
        return false;
    }

    /**
     * Builds a label for each denied permission among record audio, storage and camera, joined by
     * a separator; other denied permissions add nothing. Example: RECORD_AUDIO and CAMERA denied
     * gives " 录音和相机 ", where the leading space doubles as the empty marker and one more space is
     * appended.
     */
    public String GetPermissions(String[] permissions, int[] grantResults)
    {
        String result = " ";
        for (int i=0; i < permissions.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO))
                {
                    result = result + (result.equals(" ") ? "": "和") + "录音";
                }
                else if (permissions[i].equals(CommonTools.getStoragePermissionString()))
                {
                    result = result + (result.equals(" ") ? "": "和") + "存储";
                }
                else if (permissions[i].equals(Manifest.permission.CAMERA))
                {
                    result = result + (result.equals(" ") ? "": "和") + "相机";
                }
            }
        }
        return result + " ";
    }


    /**
     * Set by CheckGranted to true when the last result had a denial with no rationale to show, and
     * to false otherwise.
     */
    private Boolean mRejPerm = false;

    /**
     * Expects the same paired arrays as an onRequestPermissionsResult callback, with index i of
     * each describing the same permission.
     */
    public void CheckGranted(String[] permissions, int[] grantResults)
    {
        boolean rejPerm = false;
        int nGrant = 0;
        for (int i=0; i < grantResults.length; i++)
        {
            rejPerm = rejPerm || shouldShowRequestPermissionRationale(mActivity, permissions[i]);
            // PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0, so the sum is negative exactly
            // when at least one permission was denied. Example: {0, -1} sums to -1.
            nGrant  += grantResults[i];
        }

        // A denial where no permission has a rationale to show usually means the system dialog
        // will not appear again, so the user is offered the app details screen instead.
        if ((nGrant < 0) && (!rejPerm))
        {
            mRejPerm = true;
            if (mRejPerm)
            {
                String msg = "请在应用详情的权限管理中中开启" + GetPermissions(permissions, grantResults) + "权限";
                CommonAlert alert = new CommonAlert(mActivity, "开启权限", msg,
                        "开启", false);
                alert.SetCancelText("取消");
                alert.SetConfirmListener(new CommonAlert.IConfirm()
                {
                    @Override
                    public void OnConfirm(String[] selected, String text, boolean positive,
                                          boolean strikeout)
                    {
                        Intent intent = new Intent();

                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixnora.ttsnote"));
                        // The result of the details screen comes back to the Activity under
                        // REQUEST_DETAIL_SETTING_CODE.
                        mActivity.startActivityForResult(intent, ConstValue.REQUEST_DETAIL_SETTING_CODE);
                    }
                });
                alert.Show();
            }
            else
            {
                CommonTools.showToast("如需使用完整功能，请手动开启权限");
            }
            mRejPerm = true;
        } else
        {
            mRejPerm = false;
        }
    }
}
