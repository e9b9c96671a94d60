/*
 * Fetches a track's metadata from an asset descriptor for BaseTrackInfoTask, pointing a
 * MediaMetadataRetriever at the asset's byte range and handing it to readMetadata.
 */
package com.mivorio.dev781143.app1014473;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's own metadata through its descriptor, which it closes when done.
 */
public class AssetTrackInfoTask extends BaseTrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(BaseTrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo fetch(AssetFileDescriptor descriptor) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
