package com.example.iptv_client

import android.view.KeyEvent

/**
 * Correção do atraso de áudio, de −500 a +500 ms. Este singleton não atrasa nada na mão: ele
 * desloca a posição reportada do áudio (ver AudioOffsetSink) e traduz as teclas do diálogo de ajuste.
 */
object AudioOffset {

    const val DEFAULT_MS = 0
    const val MIN_MS = -500
    const val MAX_MS = 500

    /** Degrau de offset por tecla. */
    const val STEP_MS = 25

    @Volatile
    var offsetMs: Int = DEFAULT_MS
        private set

    fun set(ms: Int) { offsetMs = clamp(ms) }

    fun clamp(ms: Int): Int = ms.coerceIn(MIN_MS, MAX_MS)

    /** Aplica um degrau (direction ±1) com clamp. */
    fun step(currentMs: Int, direction: Int): Int =
        clamp(currentMs + direction.coerceIn(-1, 1) * STEP_MS)

    /**
     * Deslocamento da posição de áudio reportada (AudioOffsetSink.getCurrentPositionUs).
     *
     * positionUs == Long.MIN_VALUE = sem posição pra deslocar; mantém. speed escala o
     * deslocamento (valores ≤ 0 contam como 1).
     */
    fun shiftPositionUs(positionUs: Long, offsetMs: Int, speed: Float): Long {
        if (positionUs == Long.MIN_VALUE || offsetMs == 0) return positionUs
        return positionUs + (offsetMs * 1000L * (speed.takeIf { it > 0f } ?: 1f)).toLong()
    }

    /** Ações que a máscara de teclas da janela traduz. */
    enum class DialogKey { EARLIER, LATER, CLOSE, TO_RESET, STAY, OTHER }

    /**
     * Teclas do diálogo com foco no valor. Esq/Dir = nudge ± STEP_MS; Baixo vai pro "Zerar";
     * Cima fica parado; as teclas de seleção fecham; o resto cai em OTHER.
     */
    fun dialogKey(keyCode: Int): DialogKey = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> DialogKey.EARLIER  // − áudio mais cedo
        KeyEvent.KEYCODE_DPAD_RIGHT -> DialogKey.LATER   // + áudio mais tarde
        KeyEvent.KEYCODE_DPAD_DOWN -> DialogKey.TO_RESET
        KeyEvent.KEYCODE_DPAD_UP -> DialogKey.STAY
        else -> if (isSelect(keyCode)) DialogKey.CLOSE else DialogKey.OTHER
    }

    /**
     * Teclas do "Zerar" (foco no botão). Seleção zera; Esq/Dir/Baixo ficam parados (não mudam o
     * valor); Cima volta pro valor.
     */
    enum class ResetKey { RESET, TO_VALUE, STAY, OTHER }

    fun resetKey(keyCode: Int): ResetKey = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> ResetKey.TO_VALUE
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN -> ResetKey.STAY
        else -> if (isSelect(keyCode)) ResetKey.RESET else ResetKey.OTHER
    }

    /** "+200" / "-200" / "0". */
    fun label(ms: Int): String = (if (ms > 0) "+" else "") + ms

    // Teclas que contam como seleção: DPAD_CENTER, ENTER, NUMPAD_ENTER e BUTTON_A.
    private fun isSelect(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
        keyCode == KeyEvent.KEYCODE_BUTTON_A
}
