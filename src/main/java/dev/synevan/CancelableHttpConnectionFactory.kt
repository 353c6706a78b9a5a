package dev.synevan

import java.net.Proxy
import java.net.URL
import org.eclipse.jgit.transport.http.HttpConnection
import org.eclipse.jgit.transport.http.HttpConnectionFactory

class CancelableHttpConnectionFactory : HttpConnectionFactory {
    override fun create(url: URL): HttpConnection = TODO("Build an APK")

    override fun create(url: URL, proxy: Proxy?): HttpConnection = TODO("Build an APK")

    fun cancelAll(): Unit = TODO("Build an APK")

    fun reset(): Unit = TODO("Build an APK")
}
