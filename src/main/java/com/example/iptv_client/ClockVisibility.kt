package com.example.iptv_client

/**
 * Pure decision for when the clock should be shown.
 *
 * - [alwaysOn]: 설정 스위치가 켜져 있으면 항상 표시(오버레이/일시정지 무관).
 * - [overlayShown]: 오버레이 표시 중이면 표시.
 * - [paused]: 일시정지 중이면 표시.
 *
 * Media3 의존 없는 순수 함수로 둔다.
 */
object ClockVisibility {
    /**
     * The clock is hidden only when all three inputs are false.
     */
    fun visible(alwaysOn: Boolean, overlayShown: Boolean, paused: Boolean): Boolean =
        alwaysOn || overlayShown || paused
}
