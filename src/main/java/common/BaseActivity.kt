package common

import android.app.Activity
import android.app.AlertDialog
import androidx.activity.ComponentActivity
import com.selrabex.jimbo2023.app.App
import settings.AppSettings

/** The screens' base: the language chooser and what a choice does. */
open class BaseActivity : ComponentActivity() {
    fun showLanguageDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setItems(arrayOf("English", "Persian")) { _, which -> onLanguageSelected(which) }
            .show()
    }

    /** 0 is English, 1 Persian. The choice is kept, and the screen comes back in that language. */
    fun onLanguageSelected(which: Int) {
        App.languageCode = if (which == 1) "fa" else "en"
        AppSettings.SettingKey.LANGUAGE_SELECTED.setBoolean(false)
        // The activity is rebuilt, so its views are created again.
        recreate()
    }
}
