/*
 * End-to-end Robolectric tests of the navigation graph, plus helpers shared by the other test
 * classes. Each test launches MainActivity afresh. Tests that need the activated state store an
 * activation before launch, because the start route is chosen when the graph is first composed.
 * The typed-code test needs the activation server to answer with the endpoint and allowed IPs that
 * ActivationServer sends, and checks them on screen and in the stored config.
 */
package com.evdeto.app

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.evdeto.app.data.ActivationResponse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

const val KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="

/**
 * A getter, so each use reads the current test's application instead of one kept from an earlier
 * test.
 */
val app get() = RuntimeEnvironment.getApplication() as PerimeterApp

fun launchApp(): MainActivity {
    // Lifecycle keeps the first Application it sees in a static factory; each test has its own.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // setup() takes the activity through create, start and resume and makes it visible, so the
    // Compose content exists when this returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Writes an activation straight into the config store without the server; call it before launchApp
 * so the graph starts on main.
 */
fun storeActivation(privateKey: String = KEY) = app.configStore.saveActivation(
    ActivationResponse(privateKey, KEY, "vpn.example:51820", "10.8.0.2/32", listOf("10.8.0.0/24"), 25)
)

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnActivationWhenNotActivated() {
        launchApp()
        compose.onNodeWithText("Activate").assertExists()
    }

    @Test
    fun opensOnMainWhenActivated() {
        storeActivation()
        launchApp()
        compose.onNodeWithText("Connect").assertExists()
    }

    @Test
    fun typedKnownCodeActivatesAndOpensMain() {
        launchApp()
        compose.onNode(hasSetTextAction()).performTextInput("abcd1234efgh5678")
        compose.onNodeWithText("Activate").performClick()
        compose.waitForText("Allowed IPs: 10.8.0.0/24, 192.168.100.0/24")
        compose.onNodeWithText("Connect").assertExists()
        assertTrue(app.configStore.wgConfig!!.contains("Endpoint = vpn.activation.example:51820"))
    }

    @Test
    fun deactivateFromAboutOpensAFreshActivation() {
        storeActivation()
        val activity = launchApp()
        compose.onNodeWithText("About").performClick()
        compose.onNodeWithText("Version 1.1.0").assertExists()
        compose.onNodeWithText("Deactivate").performClick()
        compose.waitForIdle()
        assertNull(app.configStore.wgConfig)
        compose.onNode(hasSetTextAction()).assertTextEquals("Activation code", "")
        compose.onNodeWithText("Connect").assertDoesNotExist()
        // Back from the fresh activation screen finishes the activity, which shows that main and
        // about were removed from the back stack.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
