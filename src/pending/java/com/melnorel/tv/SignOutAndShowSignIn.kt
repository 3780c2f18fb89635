package com.melnorel.tv

private suspend fun NativeTvNavigationActivity.signOutAndShowSignIn() {
    // If sign-out throws, the sign-in screen is never shown.
    accountSync.signOut()
    showAccountSignIn()
}
