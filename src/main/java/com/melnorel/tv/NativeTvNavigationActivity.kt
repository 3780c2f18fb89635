package com.melnorel.tv

import androidx.activity.ComponentActivity

/** The TV program's start: the D-pad browser that MainActivity runs. */
open class NativeTvNavigationActivity : ComponentActivity()
