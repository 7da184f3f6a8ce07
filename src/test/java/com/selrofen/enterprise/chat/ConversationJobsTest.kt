package com.selrofen.enterprise.chat

import android.os.Looper
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.dashboard.DashboardListFragment
import com.selrofen.testing.SignedInApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Conversations and text messages, from a signed-in app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ConversationJobsTest {
    private lateinit var signedIn: SignedInApp

    @Before
    fun setUp() {
        signedIn = SignedInApp()
    }

    @After
    fun tearDown() {
        signedIn.close()
    }

    private fun idle(ms: Long = 500) {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun dashboardShowsEmptyLists() {
        val controller = Robolectric.buildActivity(DashboardListActivity::class.java).setup()
        idle()
        val fragments = controller.get().supportFragmentManager.fragments
        assertTrue(fragments.toString(), fragments.filterIsInstance<DashboardListFragment>().isNotEmpty())
        // Closed as the user leaves it: a live screen keeps its EventBus listener for later tests.
        controller.pause().stop().destroy()
    }
}
