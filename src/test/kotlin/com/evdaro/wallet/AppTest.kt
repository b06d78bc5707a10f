/*
 * Base class for Robolectric UI tests. Before each test it prepares the key store and BackendStub
 * and turns testnet mode on. Tests then call launch and drive the app through tab, click and
 * answer. idle only runs tasks already queued on the main looper, so work on Dispatchers.IO is
 * awaited with waitUntil or waitToast.
 */
package com.evdaro.wallet

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.evdaro.wallet.stubs.AndroidKeyStoreStub
import com.evdaro.wallet.stubs.BackendStub
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The wiring the start uses: host stand-ins, the backend stand-in, testnet mode on, MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        AndroidKeyStoreStub.install()
        BackendStub.start()
        BackendStub.reset()
        // commit writes synchronously, so the flag is set before launch, and the fragments then
        // use COCO.testnetRpc as their base.
        context.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE).edit().putBoolean("testnet_mode", true).commit()
    }

    /**
     * setup drives MainActivity through create, start and resume. launch also stores the result in
     * activity.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    val nav: BottomNavigationView get() = activity.findViewById(R.id.bottom_navigation)!!

    fun tab(id: Int) {
        nav.selectedItemId = id
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(id: Int) { activity.findViewById<View>(id)!!.performClick(); idle() }

    /** Runs the main looper until [done] holds, while background calls finish. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        // A 15-second deadline, polling every 20 ms.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitToast(prefix: String): String {
        // The timeout message includes the latest toast text, which helps diagnose a wrong toast.
        waitUntil("toast '$prefix', last '${toast()}'") { toast()?.startsWith(prefix) == true }
        return toast()!!
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Fills the dialog's text fields in order, then presses its positive button. */
    fun answer(vararg texts: String) {
        val d = dialog()
        // zip pairs fields and texts in layout order, and extras on either side are ignored.
        edits(shadowOf(d).view).zip(texts).forEach { (e, t) -> e.setText(t) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun edits(v: View?): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(v: View): List<String> = when {
        // GONE and INVISIBLE subtrees yield no text, so only what is visible is collected.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
