/*
 * Package-private holder of three tag strings, each null until assigned.
 */
package com.mivorio.dev781143.app1014473;

/**
 * A track's tags as a TagsCallback receives them.
 */
public class TrackTags
{
    String artist;
    String album;
    String year;
}
