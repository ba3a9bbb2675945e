package com.example.iptv_client

/**
 * 컨텐츠 프로파일별 버퍼링 정책을 고르는 순수 값.
 *
 * LoadControl 파라미터를 프로파일별로 한 곳에서 정한다.
 * 값을 한눈에 보고·바꾸기 위해 Media3 의존 없는 순수 값으로 둔다.
 *
 * 프로파일별 구성:
 *  - multiview: 채널당 버퍼를 작게 가져가고, 재생 시작/재버퍼 후 재개 기준을 올리며
 *    바이트 목표는 기본값([DEFAULT_TARGET_BYTES])으로 두고 시간 기준을 우선한다.
 *  - live: 고정 바이트 목표([LIVE_TARGET_BYTES])를 쓴다.
 *  - vod: 큰 시간 버퍼를 힙 기반 바이트 목표([vodTargetBytes])로 묶는다.
 */
data class BufferPlan(
    /** 식별용 이름(예: "live"/"multiview"/"vod"). */
    val name: String,
    /** 최소 버퍼 목표(ms). */
    val minBufferMs: Int,
    /** 프로파일별 최대 버퍼 목표(ms). 이 이상 선로드하지 않는다. */
    val maxBufferMs: Int,
    /** 재생을 시작하는 데 필요한 버퍼 양(ms) — 스타트업 지연. */
    val bufferForPlaybackMs: Int,
    /** 재버퍼 후 재생을 재개하는 데 필요한 양(ms). */
    val bufferForPlaybackAfterRebufferMs: Int,
    /**
     * 버퍼 목표 바이트. [DEFAULT_TARGET_BYTES]=Media3 기본,
     * 그 외에는 그 값(라이브는 [LIVE_TARGET_BYTES] = 48 MiB).
     */
    val targetBufferBytes: Int,
    /** 바이트 기준보다 시간 기준을 우선할지(multiview에서 켬). */
    val prioritizeTimeOverSizeThresholds: Boolean,
) {
    /**
     * A target of -1 is passed through as is. It is not a byte count and means the Media3 default.
     */
    companion object {
        /** 버퍼 목표 바이트를 Media3 기본값으로 둔다. */
        const val DEFAULT_TARGET_BYTES = -1
        /** 라이브 목표 바이트(48 MiB). */
        const val LIVE_TARGET_BYTES = 48 * 1024 * 1024
        /** 메모리를 알 수 없을 때의 VOD 목표 바이트(32 MiB). */
        const val VOD_UNKNOWN_HEAP_TARGET_BYTES = 32 * 1024 * 1024
        /** VOD 버퍼 하한 16 MiB. */
        const val VOD_MIN_TARGET_BYTES = 16 * 1024 * 1024
        /** VOD 버퍼 상한 64 MiB. */
        const val VOD_MAX_TARGET_BYTES = 64 * 1024 * 1024

        private const val MIB = 1024 * 1024

        /**
         * VOD 목표 바이트를 힙 기반으로 산출. 힙의 25%를 버퍼에 쓰되
         * 16~64 MiB로 클램프한다. [memoryClassMb]가 0 이하(알 수 없음)면
         * [VOD_UNKNOWN_HEAP_TARGET_BYTES]를 돌려준다.
         */
        fun vodTargetBytes(memoryClassMb: Int): Int {
            // A zero or negative value means the heap size is unknown. That includes the -1
            // default from forProfile, so these callers get 32 MiB.
            if (memoryClassMb <= 0) return VOD_UNKNOWN_HEAP_TARGET_BYTES
            // The Long math avoids Int overflow for large heap values. A 128 MiB heap gives 32
            // MiB, 48 gives 12 and is raised to 16, and 512 gives 128 and is capped at 64.
            return (memoryClassMb.toLong() * MIB / 4)
                .coerceIn(VOD_MIN_TARGET_BYTES.toLong(), VOD_MAX_TARGET_BYTES.toLong())
                .toInt()
        }

        /**
         * [profile]에 맞는 버퍼 계획을 반환한다.
         * @param profile "multiview"/"vod"/"live"(없거나 미지의 값이면 live).
         * @param memoryClassMb 기기 힙 크기(MiB). VOD 바이트 목표 산출에 쓰며,
         *   생략하면 [vodTargetBytes]의 알 수 없음 값을 얻는다.
         */
        fun forProfile(profile: String?, memoryClassMb: Int = -1): BufferPlan =
            when (profile) {
                "multiview" -> BufferPlan(
                    name = "multiview",
                    // 채널당 버퍼 상한을 낮춘다.
                    minBufferMs = 12_000,
                    maxBufferMs = 25_000,
                    // 스타트업/재버퍼 후 재개 기준은 크게 올린다.
                    bufferForPlaybackMs = 2_500,
                    bufferForPlaybackAfterRebufferMs = 4_000,
                    targetBufferBytes = DEFAULT_TARGET_BYTES,
                    prioritizeTimeOverSizeThresholds = true,
                )
                "vod" -> BufferPlan(
                    name = "vod",
                    minBufferMs = 30_000,
                    maxBufferMs = 60_000,
                    bufferForPlaybackMs = 1_500,
                    bufferForPlaybackAfterRebufferMs = 1_500,
                    // 힙 기반으로 묶어 메모리를 보호한다.
                    targetBufferBytes = vodTargetBytes(memoryClassMb),
                    prioritizeTimeOverSizeThresholds = false,
                )
                else -> BufferPlan( // live 및 미지의 값
                    name = "live",
                    minBufferMs = 8_000,
                    maxBufferMs = 20_000,
                    bufferForPlaybackMs = 1_500,
                    bufferForPlaybackAfterRebufferMs = 1_500,
                    targetBufferBytes = LIVE_TARGET_BYTES,
                    prioritizeTimeOverSizeThresholds = false,
                )
            }
    }
}
