package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Opens an asset file's own metadata; a file that can't be read is an error. The task closes the
 * descriptor it is given.
 */
public class AssetInfoTask extends InfoLoader<AssetFileDescriptor> {

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length bound the read to this one asset inside the file the
            // descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // A file that opens has no stream figures to report.
            return StreamMetadata.empty();
        } finally {
            // Release and close run whether or not the source opened, so a failed read still frees
            // both.
            retriever.release();
            fd.close();
        }
    }
}
