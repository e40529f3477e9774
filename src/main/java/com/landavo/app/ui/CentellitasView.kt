/*
 * Draws 28 vertically centered bars whose heights come from two time-based sine waves, giving a
 * pulsing audio-style visualizer. start() sets the flag and schedules a frame; each onDraw then
 * schedules the next one while the flag holds. stop() clears the flag and redraws once with flat
 * resting bars, which ends the loop.
 */
package com.landavo.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

/*
 * Visualizador de audio: barras centradas verticalmente que laten segun una señal
 * compuesta por dos senos. Se pinta con Canvas y solo se anima entre start() y stop().
 */
class CentellitasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4ADE80")
    }

    // Estado de la animacion; @Volatile porque puede cambiarse desde otro hilo
    @Volatile
    var animando = false
        private set

    fun start() {
        // Returns early when already running, so repeated calls don't post an extra frame.
        if (animando) return
        animando = true
        postInvalidateOnAnimation()
    }

    fun stop() {
        animando = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Barras estrechas: cada una va centrada en su hueco con espacio entre ellas
        val count = 28
        val step = width.toFloat() / count
        val barWidth = step * 0.56f
        // A 0.22 gap on each side plus the 0.56 bar fills the step exactly, which centers each bar
        // in its slot.
        val offset = step * 0.22f
        val tiempo = System.currentTimeMillis()
        for (i in 0 until count) {
            // Dos senos desfasados por barra dan un compas ondulante
            val fase = if (animando) {
                val wx = i * 0.9
                // The sine product lies in -1..1, so its absolute value is 0..1 and fase spans
                // 0.25..0.80; at height 104 that gives 25..80 px.
                0.25 + abs(sin(tiempo / 280.0 + wx) * sin(tiempo / 170.0 + i * 0.35)) * 0.55
            } else {
                0.25 // reposo: barras bajas y uniformes
            }
            // The 3 px floor keeps bars visible in very short views.
            val h = maxOf(3f, (fase * (height - 4)).toFloat())
            val left = offset + i * step
            val top = (height - h) / 2f
            canvas.drawRect(left, top, left + barWidth, top + h, paint)
        }
        // Each frame requests the next only while animating.
        if (animando) postInvalidateOnAnimation()
    }
}
