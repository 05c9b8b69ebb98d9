/*
 * Serves two callbacks for the activity. As an activity-result callback, it reconnects the network
 * with true when the launched screen returns RESULT_OK. As a task completion listener, it logs the
 * user out and replaces the whole task with LoginActivity.
 */
package app.actions

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.LoginActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LoginResultHandler(val activity: MainActivity) : ActivityResultCallback<ActivityResult>, OnCompleteListener<Void> {

    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            activity.connectNetwork(true)
        }
    }

    /**
     * Runs whenever the task completes, whether it succeeded or failed.
     */
    override fun onComplete(task: Task<Void>) {
        UserManager.logout()
        val intent = Intent(activity, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity already in the task, so Back
        // cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
