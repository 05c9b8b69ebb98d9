/*
 * Handles taps on the drawer menu of MainActivity. Each recognised item id either opens another
 * screen, sends a share intent, starts an update check, opens an invite-code dialog, or adds an
 * about overlay. The dialog is built in code and passes its input field to DialogClickListener.
 * Whatever item is tapped, the drawer then closes.
 */
package app.navigation

import ai.joymind.chat.R
import android.content.Intent
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.actions.DialogClickListener
import app.actions.MainButtonClickListener
import app.actions.MainCallback
import app.actions.applyFontFromPrefs
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.MainActivity
import com.example.chuanbao.SettingsActivity
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.AboutOverlay
import com.google.android.material.navigation.NavigationView
import util.ToastHelper

/**
 * The drawer menu's item listener; it holds the activity and the drawer it closes.
 */
class NavigationMenuCallback(
    private val activity: MainActivity,
    private val drawerLayout: DrawerLayout
) : NavigationView.OnNavigationItemSelectedListener {

    /**
     * Unknown item ids fall through to the shared ending, which closes the drawer and returns
     * true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val context = activity
        when (item.itemId) {
            R.id.nav_settings -> {
                // Settings opens through the activity's settingsLauncher. Interface settings below
                // is started with plain startActivity, so no result comes back from it here.
                context.settingsLauncher.launch(Intent(context, SettingsActivity::class.java))
            }
            R.id.nav_interface_settings -> {
                context.startActivity(Intent(context, InterfaceSettingsActivity::class.java))
            }
            R.id.nav_share -> {
                // The device ID does two jobs: it is the invite code in the message and the id
                // query value in the link. For example, an ID of 12345 appears both as the code
                // and as id=12345.
                val deviceId = UserManager.getOrGenerateDeviceId()
                val shareUrl = "https://www.share.example/share_invite.html?id=$deviceId"
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, "快来加入叨叨，输入我的邀请码 $deviceId 解锁一个月畅聊会员！ $shareUrl")
                    type = "text/plain"
                }
                // A chooser is always shown, so the user picks the target app each time.
                context.startActivity(Intent.createChooser(shareIntent, "分享给好友"))
            }
            R.id.nav_check_update -> {
                ToastHelper.showToast(context, "正在检查更新...")
                // The toast appears at once, and the check itself is asynchronous. Its outcome
                // goes to MainCallback with kind 7, not to this method.
                context.networkClient.checkUpdate(MainCallback(context, 7))
            }
            R.id.nav_invite_code -> {
                val layout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // The padding is 24, 20, 24 and 10 dp on the left, top, right and bottom,
                    // converted to pixels through dpToPx.
                    setPadding(context.dpToPx(24), context.dpToPx(20), context.dpToPx(24), context.dpToPx(10))
                }
                val tip = TextView(context).apply {
                    text = "输入好友的邀请码，双方均可解锁 30 天无限畅聊会员！"
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        bottomMargin = context.dpToPx(16)
                    }
                }
                layout.addView(tip)

                val input = EditText(context).apply {
                    hint = "请输入邀请码 (纯数字)"
                    setSingleLine()
                    // TYPE_CLASS_NUMBER brings up a numeric keyboard, which matches the
                    // digits-only hint.
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                    setHintTextColor(ContextCompat.getColor(context, R.color.text_tertiary))
                    background = context.getDrawable(android.R.drawable.edit_text)
                }
                layout.addView(input)

                val inviteBtn = Button(context).apply {
                    text = "邀请好友，解锁30天畅聊"
                    textSize = 14f
                    setTextColor(context.resolveThemeColor(R.attr.colorPrimary))
                    background = null
                    stateListAnimator = null
                    gravity = android.view.Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = context.dpToPx(8) }
                }
                // This is a plain button inside the custom view, not a dialog button, so its click
                // goes to MainButtonClickListener and does not dismiss the dialog.
                inviteBtn.setOnClickListener(MainButtonClickListener(context, 0))
                layout.addView(inviteBtn)

                // The redeem button hands the input field itself to DialogClickListener, so the
                // code is read at click time. The cancel button has a null listener and only
                // dismisses the dialog.
                AlertDialog.Builder(context)
                    .setView(layout)
                    .setPositiveButton("兑换", DialogClickListener(input, context, 1))
                    .setNegativeButton("取消", null)
                    .show()
                // The font is applied to the custom layout's views after show(), covering the tip,
                // the input field and the invite button.
                applyFontFromPrefs(context, layout)
            }
            R.id.nav_about -> {
                val about = AboutOverlay(context)
                about.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The overlay is added to root at full size, so it covers the screen. Nothing in
                // this method removes it.
                context.root.addView(about)
            }
        }
        // Returning true marks the tapped item as the selected item in the NavigationView.
        drawerLayout.closeDrawers()
        return true
    }
}
