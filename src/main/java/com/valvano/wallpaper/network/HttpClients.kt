package com.valvano.wallpaper.network

import okhttp3.OkHttpClient

object HttpClients {
    /**
     * Shared by the config fetch and the image download, so both reuse one connection pool.
     */
    val default: OkHttpClient = OkHttpClient()
}
