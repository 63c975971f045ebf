/*
 * Robolectric tests for ScreenPermission's storage-permission flow. Each case builds a fresh
 * activity with screen(). It then either clicks the permission view or calls
 * onRequestPermissionsResult directly. Afterwards it reads the activity's shadow for the last
 * permission request, the latest toast, the next started activity and whether the screen is
 * finishing. Grants made on the application shadow stay in force for every activity built later in
 * the same test, so the order of steps in the second test matters.
 */
package com.ValteRix.flipimagemirrorimage

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import com.ValteRix.flipimagemirrorimage.ui.MainActivity
import com.ValteRix.flipimagemirrorimage.ui.ScreenPermission
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val perms = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    private fun screen() = Robolectric.buildActivity(ScreenPermission::class.java).setup().get()

    @Test
    fun buttonRequestsBothStoragePermissionsAndGrantOpensHome() {
        val act = screen()
        act.findViewById<View>(R.id.permission).performClick()
        // The shadow records the permissions and request code from the activity's own
        // requestPermissions call.
        val req = shadowOf(act).lastRequestedPermission
        assertEquals(perms.toSet(), req.requestedPermissions.toSet())
        // Grants both before the callback, so any permission check made inside it agrees with the
        // all-granted results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        // Echoes the request code the screen itself used, so a code check in the callback matches.
        act.onRequestPermissionsResult(req.requestCode, perms, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals("All Permissions Granted Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun bothPermissionsAreNeededAndAlreadyGrantedGoesStraightOn() {
        // Each of the three arrays holds at least one PERMISSION_DENIED, and each must give the
        // denied toast and keep the screen open. Code 100 is passed without a click.
        for (results in listOf(intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))) {
            ShadowToast.reset()
            val act = screen()
            act.onRequestPermissionsResult(100, perms, results)
            assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(act).nextStartedActivity)
            assertFalse(act.isFinishing)
        }
        ShadowToast.reset()
        val cancelled = screen()
        // Empty arrays, as for an interrupted request: no toast and no finish are expected.
        cancelled.onRequestPermissionsResult(100, arrayOf(), intArrayOf())
        assertNull(ShadowToast.getLatestToast())
        assertFalse(cancelled.isFinishing)
        // Holding READ alone must still lead to a request on click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        val oneHeld = screen()
        oneHeld.findViewById<View>(R.id.permission).performClick()
        assertNotNull(shadowOf(oneHeld).lastRequestedPermission)
        assertFalse(oneHeld.isFinishing)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val held = screen()
        held.findViewById<View>(R.id.permission).performClick()
        assertNull(shadowOf(held).lastRequestedPermission)
        assertEquals(MainActivity::class.java.name, shadowOf(held).nextStartedActivity.component!!.className)
        assertTrue(held.isFinishing)
    }
}
