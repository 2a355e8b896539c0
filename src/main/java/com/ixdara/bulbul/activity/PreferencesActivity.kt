/*
 * Shows and changes the user's sync preferences: a call-log flag kept locally and email and
 * calendar sync kept on the server. onClick sends each switch to its own handler. The call-log
 * handler writes callLogs as 1 or 0 through CommonData, and on API 23 and above it first asks for
 * READ_CALL_LOG and READ_PHONE_STATE. The email and calendar handlers look at both switch states,
 * then update the settings, show the email popup or disconnect. Each server call then refetches
 * state through checkIfEmailSync, which saves the result into the user data and pushes it to the
 * switches through updateUI.
 */
package com.ixdara.bulbul.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.PermissionChecker

import com.ixdara.bulbul.R
import com.ixdara.bulbul.appData.CommonData
import com.ixdara.bulbul.models.BaseModel
import com.ixdara.bulbul.models.GmailSync
import com.ixdara.bulbul.retrofit2.APIError
import com.ixdara.bulbul.retrofit2.CommonParams
import com.ixdara.bulbul.retrofit2.ResponseResolver
import com.ixdara.bulbul.retrofit2.RestClient
import com.ixdara.bulbul.utility.Utils

class PreferencesActivity : BaseActivity(), View.OnClickListener, BaseActivity.EmailDialogListener {

    /**
     * Request code that links the requestPermissions call in onCallLogsClick to the check in
     * onRequestPermissionsResult.
     */
    val REQUEST_CODE_READ_LOGS = 102

    lateinit var ivBack: ImageView
    lateinit var switchRecording: Switch
    lateinit var switchWhatsApp: Switch
    lateinit var switchEmail: Switch
    lateinit var switchCalendar: Switch
    lateinit var tvEmailDescription: TextView
    lateinit var tvCalendarDescription: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        initViews()
        Utils.setOnClickListener(this, ivBack, switchRecording, switchWhatsApp, switchEmail, switchCalendar)
        // Passing null leaves the views untouched, so the email and calendar switches keep their
        // layout defaults until the checkIfEmailSync response arrives.
        updateUI(null)
        // The switch is on only when the stored flag is exactly 1; any other value shows it off.
        switchRecording.isChecked = CommonData.getPreferences().callLogs == 1
        checkIfEmailSync(true)
    }

    fun initViews() {
        ivBack = findViewById(R.id.ivBack)
        switchRecording = findViewById(R.id.switchRecording)
        switchWhatsApp = findViewById(R.id.switchWhatsApp)
        switchEmail = findViewById(R.id.switchEmail)
        switchCalendar = findViewById(R.id.switchCalendar)
        tvEmailDescription = findViewById(R.id.tvEmailDescription)
        tvCalendarDescription = findViewById(R.id.tvCalendarDescription)
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.switchRecording -> {
                onCallLogsClick()
            }

            R.id.switchWhatsApp -> {
                onWhatsAppClick()
            }

            R.id.switchEmail -> {
                onEmailClick()
            }

            R.id.switchCalendar -> {
                onCalendarClick()
            }

        }
    }

    /**
     * The click listener runs after the switch has toggled, so isChecked already holds the state
     * the user asked for.
     */
    private fun onCallLogsClick() {
        if (!switchRecording.isChecked) {
            disableCallLogsToPreferences()
            return
        }
        // Runtime permission checks only exist from API 23; on older versions the permissions are
        // granted at install time, so the flag is enabled at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                    == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PermissionChecker.PERMISSION_GRANTED) {

                enableCallLogsToPreferences()
            } else {
                // The switch stays checked while the system dialog is open; the preference is
                // written only once the grant arrives in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE), REQUEST_CODE_READ_LOGS)

            }
        } else {
            enableCallLogsToPreferences()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_READ_LOGS) {
            // Results come back in the order requested: index 0 is READ_CALL_LOG and index 1 is
            // READ_PHONE_STATE, and both must be granted.
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                enableCallLogsToPreferences()
            } else {
                // The preference was never written on this path, so only the switch needs
                // reverting to match it.
                switchRecording.isChecked = false
            }
        }
    }

    /**
     * Reads the current preferences object, changes only callLogs and stores the whole object
     * back.
     */
    private fun disableCallLogsToPreferences() {
        val preferences = CommonData.getPreferences()
        preferences.callLogs = 0
        CommonData.setPreferences(preferences)
    }

    private fun enableCallLogsToPreferences() {
        val preferences = CommonData.getPreferences()
        preferences.callLogs = 1
        CommonData.setPreferences(preferences)
    }

    /**
     * Sends the user's credentials with device_type "1". Failures are silent. A response that
     * cannot be turned into GmailSync throws inside the try, which prints the error and leaves the
     * switches as they are.
     */
    private fun checkIfEmailSync(updateUI: Boolean) {
        val userData = CommonData.getUserData()
        val builder = CommonParams.Builder(this)

        val commonParams = builder
                .add("user_id", userData.userId)
                .add("access_token", userData.accessToken)
                .add("role", userData.role)
                .add("device_type", "1")
                .build()

        RestClient.getApiInterface(this).checkIfEmailSync(commonParams.map).enqueue(object : ResponseResolver<BaseModel>(this, false, false) {
            override fun success(model: BaseModel) {
                try {
                    val gmailSync = model.toResponseModel(GmailSync::class.java)!!

                    // Save the mail sync state
                    val userData = CommonData.getUserData()
                    // Saves the email sync flag into the stored user data before the UI is
                    // updated.
                    userData.mailSynced = gmailSync.isGmailSynced
                    CommonData.setUserData(userData)

                    updateUI(gmailSync)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun failure(error: APIError) {
            }
        })
    }

    /**
     * A flag of 1 turns a switch on and any other value turns it off. Both descriptions show the
     * same email, or the disabled string when the email is null or empty.
     */
    private fun updateUI(gmailSync: GmailSync?) {
        if (gmailSync != null) {
            switchEmail.isChecked = gmailSync.isGmailSynced == 1
            switchCalendar.isChecked = gmailSync.isCalendarSync == 1
            if (!gmailSync.email.isNullOrEmpty()) {
                tvEmailDescription.text = gmailSync.email
                tvCalendarDescription.text = gmailSync.email
            } else {
                tvEmailDescription.text = getStrings(R.string.disabled)
                tvCalendarDescription.text = getStrings(R.string.disabled)
            }
        }
    }

    private fun onWhatsAppClick() {

    }

    /**
     * Picks one action from the new pair of states. Email on with calendar on sends (1,1). Email
     * on with calendar off shows the popup with false. Email off with calendar on sends (0,1).
     * Both off disconnects. The last check is a separate if, but the earlier branches never match
     * the both-off case.
     */
    private fun onEmailClick() {
        if (switchEmail.isChecked && switchCalendar.isChecked) {
            updateGmailSettings(1, 1)
        } else if (switchEmail.isChecked && !switchCalendar.isChecked) {
            showEmailPopup(this, false)
        } else if (!switchEmail.isChecked && switchCalendar.isChecked) {
            updateGmailSettings(0, 1)
        }
        if (!switchEmail.isChecked && !switchCalendar.isChecked) {
            disconnectEmailSync()
        }

    }


    /**
     * Mirrors onEmailClick with the roles swapped. Calendar off with email on sends (1,0), and
     * calendar on with email off shows the popup with true.
     */
    private fun onCalendarClick() {
        if (switchCalendar.isChecked && switchEmail.isChecked) {
            updateGmailSettings(1, 1)
        } else if (!switchCalendar.isChecked && switchEmail.isChecked) {
            updateGmailSettings(1, 0)
        } else if (switchCalendar.isChecked && !switchEmail.isChecked) {
            showEmailPopup(this, true)
        }
        if (!switchCalendar.isChecked && !switchEmail.isChecked) {
            disconnectEmailSync()
        }

    }

    /**
     * Flags are sent as 1 or 0. On success or failure the state is fetched again, so the switches
     * show what the server stored.
     */
    private fun updateGmailSettings(isGMail: Int, isCalender: Int) {
        val userData = CommonData.getUserData()
        val builder = CommonParams.Builder(this)

        // The email_sync and calendar_sync values are exactly the pair chosen by the click
        // handlers.
        val commonParams = builder
                .add("user_id", userData.userId)
                .add("access_token", userData.accessToken)
                .add("role", userData.role)
                .add("email_sync", isGMail)
                .add("calendar_sync", isCalender)
                .build()

        RestClient.getApiInterface(this).updateGmailSettings(commonParams.map).enqueue(object : ResponseResolver<BaseModel>(this, false, false) {
            override fun success(model: BaseModel) {
                checkIfEmailSync(true)
            }

            override fun failure(error: APIError) {
                checkIfEmailSync(true)
            }
        })
    }

    /**
     * Sends only the credentials and no flags; either outcome refetches, so both switches then
     * show the server's state.
     */
    private fun disconnectEmailSync() {
        val userData = CommonData.getUserData()
        val builder = CommonParams.Builder(this)

        val commonParams = builder
                .add("user_id", userData.userId)
                .add("access_token", userData.accessToken)
                .add("role", userData.role)
                .build()

        RestClient.getApiInterface(this).disconnectEmailSync(commonParams.map).enqueue(object : ResponseResolver<BaseModel>(this, false, false) {
            override fun success(model: BaseModel) {
                checkIfEmailSync(true)
            }

            override fun failure(error: APIError) {
                checkIfEmailSync(true)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for this request code refetches the sync state, whatever the resultCode is.
        if (requestCode == REQUEST_GOOGLE_AUTH) {
            checkIfEmailSync(true)
        }
    }

    /**
     * Cancelling the popup refetches, so a switch that was turned on before the popup falls back
     * to the server's value.
     */
    override fun onDialogCancel() {
        checkIfEmailSync(true)
    }

    override fun onDialogSuccess() {
    }
}
