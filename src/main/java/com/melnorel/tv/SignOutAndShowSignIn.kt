/*
 * Signs out, then shows the sign-in screen; if sign-out throws, the screen is not shown.
 */
package com.melnorel.tv

internal suspend fun NativeTvNavigationActivity.signOutAndShowSignIn() {
    accountSync.signOut()
    showAccountSignIn()
}
