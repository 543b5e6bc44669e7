// Stand-in for the update server (updates.example): serves the manifest file
// stubs/server/data/update/latest.json at app/android/latest.json, its apkUrl made absolute on this
// server, and the application page the app opens. No APK is built or served.
package com.lanmevel.stubs

import java.io.File

object Updates {
    const val PATH = "/updates/"

    /** The manifest file served; read on every request, so an edit shows on the next check. */
    var manifestFile = File(StubServer.dataDir, "update/latest.json")

    fun register() {
        StubServer.route("GET", "${PATH}app/android/latest.json") {
            @Suppress("UNCHECKED_CAST")
            val manifest = Routes.whole(Json.parse(manifestFile.readText())) as Map<String, Any?>
            val apk = manifest["apkUrl"] as? String
            json(if (apk != null && apk.startsWith("/")) manifest + ("apkUrl" to StubServer.baseUrl + apk) else manifest)
        }
        StubServer.route("GET", "${PATH}application/") {
            Reply(200, "<html><body><h1>LanmeVel pour Android</h1><p>Telechargez la derniere version.</p></body></html>".toByteArray(), "text/html")
        }
    }
}
