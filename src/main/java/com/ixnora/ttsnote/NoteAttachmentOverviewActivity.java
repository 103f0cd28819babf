/*
 * Shows the attachments of one note in a list narrowed by four tabs, and returns the tapped
 * attachment to the caller. onCreate reads rich text and parallel audio lists from the launching
 * intent and hands them once to AttachmentParser to fill allItems. setFilter then copies the
 * matching subset into filteredItems, which both the adapter and the click handler index by
 * position. A tap packs the item's type name, path and highlight into a RESULT_OK intent and
 * closes the screen; the back button closes it with no result.
 */
package com.ixnora.ttsnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixnora.ttsnote.state.NoteAttachmentType;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

import java.util.ArrayList;

public class NoteAttachmentOverviewActivity extends BaseActivity {
    /**
     * Full parsed set, filled once in readIntentData; every filter starts from it, so switching
     * tabs never loses items.
     */
    private final ArrayList<attachment.AttachmentItem> allItems = new ArrayList<>();
    /**
     * Subset on screen. The adapter reads this same list, so a list position maps directly to an
     * index here.
     */
    private final ArrayList<attachment.AttachmentItem> filteredItems = new ArrayList<>();
    private final AttachmentAdapter adapter = new AttachmentAdapter();
    private TextView emptyView;
    private TextView allTab;
    private TextView imageTab;
    private TextView fileTab;
    private TextView audioTab;
    /**
     * Starts as ALL; only setFilter changes it, and updateTabs reads it to mark the selected tab.
     */
    private NoteAttachmentType currentType = NoteAttachmentType.ALL;

    /**
     * Used in getView to style each row's type label. IMAGE and FILE each get their own background
     * and text color; every other type, AUDIO and ALL included, shares the third style.
     */
    private void applyTabStyle(TextView tab, NoteAttachmentType type) {
        if (type == NoteAttachmentType.IMAGE) {
            tab.setBackgroundResource(2131230995);
            tab.setTextColor(ContextCompat.getColor(this, 2131100702));
        } else if (type == NoteAttachmentType.FILE) {
            tab.setBackgroundResource(2131230997);
            tab.setTextColor(ContextCompat.getColor(this, 2131100709));
        } else {
            tab.setBackgroundResource(2131230996);
            tab.setTextColor(ContextCompat.getColor(this, 2131100706));
        }
    }

    /**
     * Rebuilds filteredItems in place because the adapter holds no copy of it. The empty text
     * shows only when nothing matched, e.g. the image tab on a note that has only audio.
     */
    private void setFilter(NoteAttachmentType type) {
        currentType = type;
        filteredItems.clear();
        filteredItems.addAll(attachment.AttachmentParser.filter(allItems, type));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(filteredItems.isEmpty() ? View.VISIBLE : View.GONE);
        updateTabs();
    }

    /**
     * Must run before the first setFilter, which uses emptyView and all four tab views.
     */
    private void bindViews() {
        emptyView = (TextView) findViewById(R.id.attachment_empty_text);
        allTab = (TextView) findViewById(R.id.attachment_tab_all);
        imageTab = (TextView) findViewById(R.id.attachment_tab_image);
        fileTab = (TextView) findViewById(R.id.attachment_tab_file);
        audioTab = (TextView) findViewById(R.id.attachment_tab_audio);
        ListView listView = (ListView) findViewById(R.id.attachment_overview_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onAttachmentClick(parent, view, position, id));
        allTab.setOnClickListener(view -> onAllTabClick(view));
        imageTab.setOnClickListener(view -> onImageTabClick(view));
        fileTab.setOnClickListener(view -> onFileTabClick(view));
        audioTab.setOnClickListener(view -> onAudioTabClick(view));
    }

    /**
     * Same split as applyTabStyle: IMAGE and FILE have their own strings, and any other type falls
     * through to the third one.
     */
    private String getTypeLabel(NoteAttachmentType type) {
        if (type == NoteAttachmentType.IMAGE) {
            return getString(2131951815);
        }
        if (type == NoteAttachmentType.FILE) {
            return getString(2131951814);
        }
        return getString(2131951813);
    }

    private void initTitleBar() {
        CommonTitle title = new CommonTitle(this);
        ViewGroup root = (ViewGroup) findViewById(2131296878);
        title.SetOnClickListener(view -> onBackClick(view));
        title.InitViews(root);
        title.SetTitle(getString(2131951809));
        title.SetBackVisible(true);
    }

    /**
     * position is valid for filteredItems because the adapter's count and rows come from that
     * list.
     */
    private void onAttachmentClick(AdapterView<?> parent, View view, int position, long id) {
        returnResult(filteredItems.get(position));
    }

    private void onAllTabClick(View view) {
        setFilter(NoteAttachmentType.ALL);
    }

    private void onImageTabClick(View view) {
        setFilter(NoteAttachmentType.IMAGE);
    }

    private void onFileTabClick(View view) {
        setFilter(NoteAttachmentType.FILE);
    }

    private void onAudioTabClick(View view) {
        setFilter(NoteAttachmentType.AUDIO);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * The audio lists are parallel by index, and audioPaths sets the count. A missing or shorter
     * text list gives "" and a missing or shorter highlight list gives -1; for paths [a, b], texts
     * [t] and no highlights the entries are (-1, t, a) and (-1, "", b). With no paths, only the
     * rich text is parsed.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        String richText = intent.getStringExtra("attachment_rich_content");
        ArrayList<String> audioTexts = intent.getStringArrayListExtra("attachment_audio_texts");
        ArrayList<String> audioPaths = intent.getStringArrayListExtra("attachment_audio_paths");
        ArrayList<Integer> audioHighlights = intent.getIntegerArrayListExtra("attachment_audio_highlights");
        ArrayList<attachment.AudioEntry> audioList = new ArrayList<>();
        int size = audioPaths == null ? 0 : audioPaths.size();
        for (int i = 0; i < size; i++) {
            String text = audioTexts != null && i < audioTexts.size() ? audioTexts.get(i) : "";
            int highlight = audioHighlights != null && i < audioHighlights.size() ? audioHighlights.get(i) : -1;
            audioList.add(new attachment.AudioEntry(highlight, text, audioPaths.get(i)));
        }
        allItems.clear();
        allItems.addAll(attachment.AttachmentParser.parse(richText, audioList));
    }

    /**
     * The type goes out as its enum constant name, which NoteAttachmentType.valueOf can turn back
     * into the constant.
     */
    private void returnResult(attachment.AttachmentItem item) {
        Intent intent = new Intent();
        intent.putExtra("attachment_result_type", item.getType().name());
        intent.putExtra("attachment_result_path", item.getPath());
        intent.putExtra("attachment_result_highlight", item.getHighlight());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setTabSelected(TextView tab, boolean selected) {
        tab.setSelected(selected);
    }

    /**
     * setFilter is only ever passed ALL, IMAGE, FILE or AUDIO, so exactly one tab ends up
     * selected.
     */
    private void updateTabs() {
        setTabSelected(allTab, currentType == NoteAttachmentType.ALL);
        setTabSelected(imageTab, currentType == NoteAttachmentType.IMAGE);
        setTabSelected(fileTab, currentType == NoteAttachmentType.FILE);
        setTabSelected(audioTab, currentType == NoteAttachmentType.AUDIO);
    }

    /**
     * Views are bound before readIntentData fills allItems, and the first setFilter needs both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_attachment_overview);
        initTitleBar();
        bindViews();
        readIntentData();
        setFilter(NoteAttachmentType.ALL);
    }

    /**
     * Kept in each row's tag so recycled rows skip findViewById.
     */
    private static class ItemViewHolder {
        TextView typeText;
        TextView contentText;
        TextView sourceText;
    }

    /**
     * Reads filteredItems directly; item ids are just positions, so they change whenever the
     * filter does.
     */
    private class AttachmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A null convertView means a new row is inflated and given a holder; otherwise the
            // recycled row's holder is reused, and every field is overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoteAttachmentOverviewActivity.this).inflate(2131493164, parent, false);
                holder = new ItemViewHolder();
                holder.typeText = (TextView) convertView.findViewById(R.id.attachment_overview_item_type_text);
                holder.contentText = (TextView) convertView.findViewById(R.id.attachment_overview_item_content_text);
                holder.sourceText = (TextView) convertView.findViewById(R.id.attachment_overview_item_source_text);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            attachment.AttachmentItem item = filteredItems.get(position);
            holder.typeText.setText(getTypeLabel(item.getType()));
            applyTabStyle(holder.typeText, item.getType());
            holder.contentText.setText(item.getContent());
            holder.sourceText.setText(item.getSource());
            return convertView;
        }
    }
}
