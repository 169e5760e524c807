package com.dorlarex.calculator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        assertEquals("Calculator", a.getString(R.string.app_name))
    }
}
