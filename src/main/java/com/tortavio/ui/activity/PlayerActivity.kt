/*
 * Plays a list of video URLs from the intent one after another in a single VideoView, starting the
 * next when one completes.
 */
package com.tortavio.ui.activity

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.tortavio.R

/**
 * PlayerActivity plays the videos of BUNDLE_VIDEO_URL one after another.
 */
class PlayerActivity : AppCompatActivity() {

    private var videoIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val videoUrls = intent.getStringArrayListExtra("BUNDLE_VIDEO_URL").orEmpty()
        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        videoView.setOnCompletionListener {
            // The index is incremented before the comparison. With three URLs, the first two
            // completions move it to 1 and 2 and play those; the third moves it to 3 and playback
            // stops. An empty or missing extra plays nothing.
            if (++videoIndex < videoUrls.size) play(videoView, videoUrls[videoIndex])
        }
        videoUrls.firstOrNull()?.let { play(videoView, it) }
    }

    private fun play(videoView: VideoView, url: String) {
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }
}
