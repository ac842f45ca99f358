/*
 * Lists chat file kinds; toString returns the stored desc, which here matches each constant's
 * name.
 */
package com.telvanex.commonservice.model

@Suppress("unused")
enum class ChatFileType(private val desc: String) {
    UNKNOWN("UNKNOWN"),

    PHOTO("PHOTO"),

    VOICE("VOICE"),

    COVER("COVER"),

    VIDEO("VIDEO"),

    MUSIC("MUSIC"),

    LOG("LOG");

    override fun toString(): String {
        return desc
    }
}
