package com.brisavio.desktop.core

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent
import kotlin.concurrent.thread

/**
 * Sound cues for connect / disconnect / drag pick-up, played from bundled WAV
 * resources via javax.sound.sampled.
 */
object Feedback {
    /**
     * Volatile so a toggle made on another thread is seen by the next cue.
     */
    @Volatile var soundEnabled: Boolean = true

    fun connect() = play("connect_up")
    fun disconnect() = play("connect_down")

    /** Cue for picking up the connect button to drag it. */
    fun pickUp() = play("dragdrop")

    private fun play(name: String) {
        if (!soundEnabled) return
        thread(isDaemon = true, name = "sound-$name", priority = 0) {
            runCatching {
                // A missing WAV resource just means no sound for that cue.
                val res = Feedback::class.java.getResourceAsStream("/sounds/$name.wav") ?: return@thread
                val input = res.buffered()
                val stream = AudioSystem.getAudioInputStream(input)
                val clip = AudioSystem.getClip()
                // Closing on STOP releases the audio line once playback ends, since nothing else
                // holds the clip.
                clip.addLineListener { if (it.type == LineEvent.Type.STOP) clip.close() }
                clip.open(stream)
                clip.start()
            }
        }
    }
}
