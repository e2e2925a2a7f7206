package com.zaldedor.james.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The example's start: runs the calls file -Dcalls against the documents folder -Ddocs. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // The documents are served from a copy, so that what the pickers write leaves the folder as it is.
    val docs = File("target/example-docs").apply { deleteRecursively() }
    File(System.getProperty("docs", "example/docs")).copyRecursively(docs)
    val host = Host(docs)
    File(System.getProperty("calls", "example/calls.txt")).forEachLine { host.run(it) }
    host.idle(1_000) { false }
  }
}
