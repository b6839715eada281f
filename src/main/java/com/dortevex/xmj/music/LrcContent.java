package com.dortevex.xmj.music;

/**
 * One line of a song's lyrics. The lyric list is only passed around as a type here.
 */
public class LrcContent {
}
