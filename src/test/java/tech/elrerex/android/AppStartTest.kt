/*
 * Starts the app under Robolectric from its manifest and makes three checks. The Application must
 * build both containers, and the launcher activity must open with content. The generated R ids
 * must match the built resource table.
 */
package tech.elrerex.android

import android.app.Activity
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationFromTheManifestCreatesBothContainersAndTheLauncherOpensWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ElreRexAndroidApp)
        app as ElreRexAndroidApp
        assertNotNull(app.backendContainer.apiClient)
        assertNotNull(app.transportContainer.orchestrator)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(1, content.childCount)
    }

    @Test
    fun everyResourceThatTheBuiltTableHoldsHasItsRJavaId() {
        val app = RuntimeEnvironment.getApplication()
        // getIdentifier returns 0 for a name the table lacks, so such fields are skipped. Only
        // names the table holds under a different id are collected, as "type/name".
        val wrong = R::class.java.classes.flatMap { type ->
            type.fields.mapNotNull { field ->
                val held = app.resources.getIdentifier(field.name, type.simpleName, app.packageName)
                "${type.simpleName}/${field.name}".takeIf { held != 0 && held != field.getInt(null) }
            }
        }
        // Comparing with an empty list makes a failure print every mismatched entry at once.
        assertEquals(emptyList<String>(), wrong)
    }
}
