package com.melnorel.tv

import com.melnorel.tv.stubs.AccountStandIn
import com.melnorel.tv.stubs.ProviderStandIn

/** The stand-ins the tests run against, each started once per test JVM on a free loopback port. */
object TestHosts {
    val provider: ProviderStandIn by lazy { ProviderStandIn.start(0, ProviderStandIn.DEFAULT_CATALOGUE) }
    val account: AccountStandIn by lazy { AccountStandIn.start(0) }

    /** The stand-in provider's login, as a user types it into "Add playlist". */
    fun login() = XtreamCredentials(provider.baseUrl(), "demo", "demo123")
}
