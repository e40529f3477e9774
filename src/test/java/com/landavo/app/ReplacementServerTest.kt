package com.landavo.app

import com.landavo.stubs.server.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass

/** Runs the server replacement of stubs/ for each test class that extends it, with the app's settings pointed at it. */
abstract class ReplacementServerTest {
    companion object {
        var server: StubServer? = null
            private set

        @BeforeClass @JvmStatic
        fun startServer() { server = StubServer().start().also { it.applySettings() } }

        @AfterClass @JvmStatic
        fun stopServer() { server?.close() }
    }
}
