package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens the own metadata of a file given by an http(s) uri or a local path; a file that can't be
 * read is an error.
 */
public class FileInfoTask extends InfoLoader<String> {

    public FileInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The scheme test is case-sensitive. Http(s) uris go with an empty header map;
            // anything else is opened as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // A file that opens has no stream figures to report.
            return StreamMetadata.empty();
        } finally {
            // Released whether or not the source opened.
            retriever.release();
        }
    }
}
