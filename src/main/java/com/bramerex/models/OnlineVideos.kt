/*
 * Holds a fixed remote video URL as a compile-time constant.
 */
package com.bramerex.models

class OnlineVideos {
    companion object {
        const val bigBuckBunnyUrl =
            "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v"
    }
}
