/*
 * Gives each subclass a fresh site stub before every test and stops it afterwards, with the phone
 * marked online.
 */
package com.garrerix.app

import android.Manifest
import com.garrerix.stub.Phone
import com.garrerix.stub.SiteStub
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A phone on a validated network, with the site stand-in answering as BuildConfig.HOST. */
@RunWith(RobolectricTestRunner::class)
abstract class SiteTest {
    lateinit var site: SiteStub

    @Before
    fun startSite() {
        site = SiteStub().start()
        Phone.online()
    }

    @After
    fun stopSite() = site.stop()

    /**
     * Notifications stay blocked in a test until this is called, which is what the
     * blocked-settings flow relies on.
     */
    fun allowNotifications() = shadowOf(Phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}
