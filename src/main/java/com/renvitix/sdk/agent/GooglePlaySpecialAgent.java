/*
 * Connects a Unity game to Google Play. init reports SDK setup to the base agent, builds the
 * in-app review manager from the current Unity activity and checks Google Play services, showing a
 * toast when they are not available. callReview then uses that shared manager to request review
 * info and, if the request succeeds, launch the review dialog, logging any failure. Two static
 * helpers check whether the Play Games package is installed and whether Play services are
 * available. init must run before callReview, because the manager field is only assigned in init.
 */
package com.renvitix.sdk.agent;

import android.content.pm.PackageManager;
import android.widget.Toast;

import com.dallania.sdkbridge.report.BaseSpecialAgent;
import com.dallania.sdkbridge.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

public class GooglePlaySpecialAgent extends BaseSpecialAgent {
    /**
     * Assigned only in init. callReview dereferences it, so it stays null until init has run.
     */
    ReviewManager manager;
    public final String TAG = "GooglePlaySpecialAgent";

    @Override
    public void callReview()
    {
        super.callReview();

        // The request is asynchronous: its result arrives in the listener below, so callReview
        // returns before any dialog can appear.
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // The ReviewInfo from the finished request goes straight into the launch, together
                // with whichever activity Unity currently has in front.
                Task<Void> flow = manager.launchReviewFlow(UnityPlayer.currentActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    LogUtil.Log(TAG,"Show Review Success.");
                });
            } else {
                // There was some problem, continue regardless of the result.

                if (task.getException() instanceof ReviewException) {
                    try
                    {
                        ReviewException reviewException = (ReviewException) task.getException();
                        // Logs the numeric Play review error code so that different failures can
                        // be told apart without rethrowing.
                        int errorCode = reviewException.getErrorCode();
                        LogUtil.Log(TAG,"Show Review Fail.ErrorCode:" + errorCode);

                    }catch (Exception e)
                    {
                        // If reading the error code throws, a generic line is logged instead, so
                        // the exception does not escape the listener.
                        LogUtil.Log(TAG,"Show Review Fail.With a Unkonwn Exception");
                    }

                } else {

                    LogUtil.Log(TAG,"Show Review Fail.And Exception is Not a Review Exception");
                }

            }
        });
    }

    // Check whether Google Play Games is installed
    public static boolean isGooglePlayGamesInstalled() {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        try {
            // The lookup itself is the test: getPackageInfo throws NameNotFoundException for a
            // missing package, and that maps to false. GET_ACTIVITIES only changes what the
            // returned info holds.
            pm.getPackageInfo("com.google.android.play.games",
                    PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    @Override
    public void init(String publicKey) {

        super.init(publicKey);

        // Success is reported before the review manager and the services check, so it is sent even
        // when Play services are missing.
        sendSdkInitSuccess("");


        //创建评分 manager
      manager = ReviewManagerFactory.create(UnityPlayer.currentActivity);

       // 检查谷歌服务是否可用

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        // Any status other than SUCCESS shows the same long toast, whether the error is resolvable
        // or not. Both branches post it with runOnUiThread because a Toast has to be shown from
        // the UI thread.
        if (status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                       Toast.makeText(UnityPlayer.currentActivity,"Device Google Service Exception,Please Check!",Toast.LENGTH_LONG).show();;
                    }
                });

            } else {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(UnityPlayer.currentActivity,"Device Google Service Exception,Please Check!",Toast.LENGTH_LONG).show();;
                    }
                });
            }
        } else {
            LogUtil.LogAndToast(TAG,"Device Google Service is OK");
        }
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;

    // Check whether Google Play services are available
    public static boolean isGooglePlayServicesAvailable() {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        // Only an exact SUCCESS counts as available. Resolvable states, such as a required version
        // update, still return false.
        boolean result = status == ConnectionResult.SUCCESS;

        LogUtil.LogAndToast("GooglePlay", "isGmsAvailable:"+result);

        return result;
    }
}
