/*
 * Narrows the items held in ClipBoard.items to those whose voice alias equals the search text,
 * adding the matches to the base scanner's item list.
 */
package com.seldetor.trace.scan;

import android.content.Context;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Voice;
import com.seldetor.trace.utils.ClipBoard;
import com.seldetor.trace.utils.FileHelper;

import java.util.Objects;

public class VoiceSearchTask extends BlockScanner<Blocks> {
    private String searchText = "";

    public VoiceSearchTask(Context context, BlockAdapter blockStore, BlockScanner.ScanListener listener,
                           String searchText) {
        super(Objects.requireNonNull(context), Objects.requireNonNull(blockStore), listener);
        this.searchText = searchText;
    }

    @Override
    public void prepareSource() {
        for (Item item : ClipBoard.items) {
            Voice voice = FileHelper.getVoice(item.path);
            String path = voice == null ? null : voice.alias;
            // Calling equals on searchText means items with no Voice, or with a null alias, simply
            // fail to match. For example, a search for "abc" matches only an alias of exactly
            // "abc", case included.
            if (searchText.equals(path)) {
                getItems().items.add(item);
            }
        }
    }
}
