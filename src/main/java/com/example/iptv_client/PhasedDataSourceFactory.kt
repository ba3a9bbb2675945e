package com.example.iptv_client

import androidx.media3.datasource.DataSource

/**
 * Routes each load through the factory for the session's CURRENT phase:
 * [opening] until the stream first reaches READY, [playing] after.
 */
class PhasedDataSourceFactory(
    private val opening: DataSource.Factory,
    private val playing: DataSource.Factory,
    private val reachedReady: () -> Boolean,
) : DataSource.Factory {
    /**
     * reachedReady is read on every call, so sources created after READY use playing. Sources that
     * already exist keep their opening origin.
     */
    override fun createDataSource(): DataSource =
        (if (reachedReady()) playing else opening).createDataSource()
}
