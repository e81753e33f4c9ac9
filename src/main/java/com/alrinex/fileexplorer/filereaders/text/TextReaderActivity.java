/*
 * Shows a text file as a scrolling list of lines and hands it to the editor for changes. On
 * creation it works out the file path (local or a resolved copy for other protocols), the charset
 * (saved setting, else detection) and the line separator, then reads all lines into a list
 * adapter. Encoding and font size are chosen in picker dialogs whose results come back through
 * onPickerResult, are stored in Settings and trigger a reload or redraw. Opening the editor packs
 * the lines, charset and a window of line positions into a TextSession stored in the static
 * lastSession, which the editor reads; when the editor returns RESULT_OK, the lines are read again
 * from disk.
 */
package com.alrinex.fileexplorer.filereaders.text;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrinex.common.FileUtils;
import com.alrinex.fileexplorer.FileEntry;
import com.alrinex.fileexplorer.ProtocolTypes;
import com.alrinex.fileexplorer.ResourceIds;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.BaseActivity;
import com.alrinex.fileexplorer.providers.FileOps;
import com.alrinex.fileexplorer.ui.dialogs.ItemPickerDialog;
import com.alrinex.fileexplorer.ui.dialogs.ItemPickerDialog.ItemPickerItem;
import com.alrinex.fileexplorer.ui.dialogs.ItemPickerDialog.ItemPickerListener;
import com.alrinex.fileexplorer.util.Settings;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class TextReaderActivity extends BaseActivity {
    private FileEntry metadata;
    private FileEntry folderMetadata;
    private ServerInfo serverInfo;
    /**
     * Replaced as a whole on each reload; the adapter is given the new list each time.
     */
    private List<String> lines;
    private String filePath;
    /**
     * Passed to the editor through the session; detectLineSeparator also assigns it directly.
     */
    private String lineSeparator;
    /**
     * Decodes the file in readLines and is passed to the editor, so both sides use the same
     * encoding.
     */
    private Charset charset;
    private TextLinesAdapter adapter;

    /**
     * Handoff to the editor, which reads it in its onCreate; set in openEditor and cleared on home
     * and in onDestroy.
     */
    public static TextSession lastSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.text_reader_activity);

        if(getActionBar() != null) {
            getActionBar().setHomeAsUpIndicator(ResourceIds.drawable.back);
        }

        folderMetadata = (FileEntry)getIntent().getSerializableExtra("INTENT_EXTRA_FOLDER_METADATA");
        metadata = (FileEntry)getIntent().getSerializableExtra("INTENT_EXTRA_METADATA");
        serverInfo = (ServerInfo)getIntent().getSerializableExtra("INTENT_EXTRA_SERVER_INFO");

        // Local files are read in place; for other protocols the resolved entry's path is read
        // instead.
        if(ProtocolTypes.ProtocolTypeLocal.equals(serverInfo.getProtocol())) {
            filePath = metadata.getPath();
        } else {
            FileEntry entry = FileOps.resolveEntry(metadata, serverInfo);
            filePath = entry.getPath();
        }

        setTitle(metadata.getName());
        // Order: a saved "Automatic" runs detection, a saved name is looked up, and a name that
        // fails to resolve leaves charset null for the fallback below.
        String charsetString = Settings.getString("TEXT_ENCODING");
        if(charsetString != null) {
            if("Automatic".equals(charsetString)) {
                charset = detectCharset(filePath);
            } else {
                try {
                    charset = Charset.forName(charsetString);
                } catch(Exception e) {}
            }
        }

        // Also covers the case where no encoding was ever saved.
        if(charset == null) {
            charset = detectCharset(filePath);
        }

        // Must run before readLines only for the session; readLines itself drops the separators.
        lineSeparator = detectLineSeparator(filePath);
        lines = readLines(filePath);

        //adapter
        ListView lv = (ListView) findViewById(ResourceIds.id.text_reader_listview);
        adapter = new TextLinesAdapter(this, lines);
        lv.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceIds.menu.text_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ResourceIds.id.text_menu_edit) {
            openEditor();
        } else if (id == ResourceIds.id.text_menu_share) {
            shareFile(filePath, getMimeType(filePath));
        } else if (id == ResourceIds.id.text_menu_actions) {

        } else if (id == ResourceIds.id.text_menu_open_in) {
            openInOtherApp(filePath, getMimeType(filePath));
        } else if (id == ResourceIds.id.text_menu_encoding) {
            showEncodingPicker();
        } else if (id == ResourceIds.id.text_menu_font_size) {
            showFontSizePicker();
        } else if (id == android.R.id.home) {
            // Clearing the session here keeps a later editor launch from picking up this file's
            // stale content.
            lastSession = null;
            finish();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lastSession = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes, such as the editor being closed without saving, leave the list as it
        // is.
        if(resultCode == RESULT_OK) {
            //editor saved changes, reload lines
            reloadLines();
        }
    }

    /**
     * 101 comes from the encoding picker and 102 from the font size picker; any other code is
     * ignored.
     */
    public void onPickerResult(int requestCode, ItemPickerItem item) {
        if(requestCode == 101) {
            String value = (String)item.getValue();

            if("Automatic".equals(value)) {
                charset = detectCharset(filePath);
                Settings.putString("TEXT_ENCODING", "Automatic");
                reloadLines();
            } else {
                // If the name cannot be resolved, charset, setting and list all stay unchanged.
                try {
                    charset = Charset.forName(value);
                    Settings.putString("TEXT_ENCODING", value);
                    reloadLines();
                } catch(Exception e) {}
            }
        } else if(requestCode == 102) {
            String value = (String)item.getValue();
            Settings.putString("FONT_SIZE", value);
            // Only the font changes, so the lines are not re-read; notifyDataSetChanged redraws
            // with the new size.
            adapter.setFontSize(Float.parseFloat(value));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-reads from disk with the current charset and swaps the list into the adapter.
     */
    private void reloadLines() {
        lines = readLines(filePath);
        adapter.setLines(lines);
        adapter.notifyDataSetChanged();
    }

    private void showFontSizePicker() {
        ArrayList<ItemPickerItem> items = new ArrayList<ItemPickerItem>();
        String curFontSize = Settings.getString("FONT_SIZE");
        // Default matches the adapter's own 16f default so the checked item agrees with what is
        // shown.
        if(curFontSize == null) {
            curFontSize = "16";
        }

        // Offers sizes 12 through 40 inclusive, 29 entries, stored and returned as strings.
        for(int i = 12; i <= 40; i++) {
            ItemPickerItem sizeItem = new ItemPickerItem();
            String sizeStr = String.valueOf(i);
            sizeItem.setTitle(sizeStr);
            sizeItem.setValue(sizeStr);

            if(curFontSize.equals(sizeStr)) {
                sizeItem.setChecked(true);
            }
            items.add(sizeItem);
        }

        ItemPickerDialog picker = new ItemPickerDialog();
        picker.setItems(items);
        picker.setRequestCode(102);

        picker.setListener(new ItemPickerListener() {
            @Override
            public void onItemPicked(int requestCode, ItemPickerItem item) {
                onPickerResult(requestCode, item);
            }
        });

        picker.show(getFragmentManager(), "ItemPickerFragment");
    }

    private void showEncodingPicker() {
        ArrayList<ItemPickerItem> items = new ArrayList<ItemPickerItem>();
        String currentCharset = Settings.getString("TEXT_ENCODING");

        ItemPickerItem autoItem = new ItemPickerItem();
        autoItem.setTitle("Automatic");
        autoItem.setValue("Automatic");

        // Automatic is checked when nothing has been saved yet, matching onCreate, which then also
        // detects.
        if(currentCharset == null || "Automatic".equals(currentCharset)) {
            autoItem.setChecked(true);
        }

        items.add(autoItem);

        // Every charset the runtime offers, listed by display name but stored by canonical name,
        // which is what Charset.forName is later given.
        for(Charset c : Charset.availableCharsets().values()) {
            ItemPickerItem item = new ItemPickerItem();
            item.setTitle(c.displayName());
            item.setValue(c.name());

            if(c.name().equals(currentCharset)) {
                item.setChecked(true);
            }

            items.add(item);
        }

        ItemPickerDialog picker = new ItemPickerDialog();
        picker.setItems(items);
        picker.setRequestCode(101);

        picker.setListener(new ItemPickerListener() {
            @Override
            public void onItemPicked(int requestCode, ItemPickerItem item) {
                onPickerResult(requestCode, item);
            }
        });

        picker.show(getFragmentManager(), "ItemPickerFragment");
    }

    /**
     * The session must be in lastSession before startActivityForResult, since the editor reads it
     * during its onCreate.
     */
    private void openEditor() {
        Intent intent = new Intent();
        intent.setClass(this, TextEditorActivity.class);
        intent.putExtra("INTENT_EXTRA_METADATA", metadata);
        intent.putExtra("INTENT_EXTRA_FOLDER_METADATA", folderMetadata);
        intent.putExtra("INTENT_EXTRA_SERVER_INFO", serverInfo);

        TextSession session = new TextSession();
        session.setCharsetName(charset.name());
        session.setLines(lines);
        session.setLineSeparator(lineSeparator);

        ListView lv = (ListView) findViewById(ResourceIds.id.text_reader_listview);
        int visibleStart = lv.getFirstVisiblePosition();
        // Window starts 300 lines before the first visible row, clamped to 0; for example a first
        // visible row of 450 gives 150, and 300 or less gives 0.
        if(visibleStart > 300) {
            visibleStart -= 300;
        } else {
            visibleStart = 0;
        }

        // Focus is 300 lines past the first visible row, clamped to the last index; with row 450
        // and 600 lines, 750 becomes 599, and an empty file gives 0.
        int visibleEnd = lv.getFirstVisiblePosition() + 300;
        if(visibleEnd >= lines.size()) {
            if(lines.size() > 0) {
                visibleEnd = lines.size() - 1;
            } else {
                visibleEnd = 0;
            }
        }

        session.setFirstVisible(visibleStart);
        session.setFocusLine(visibleEnd);
        session.setLastVisible(lv.getLastVisiblePosition());
        lastSession = session;

        startActivityForResult(intent, 0);
    }

    /**
     * Never returns null: a read failure is logged and yields an empty list, so the adapter shows
     * nothing rather than failing.
     */
    private List<String> readLines(String filePath) {
        List<String> lineList = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(filePath);
            lineList = IOUtils.readLines(fis, charset);
        } catch (IOException ex) {
            FileUtils.log(ex);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return lineList != null ? lineList : new ArrayList<String>();
    }

    /**
     * Only the first line decides: a first chunk up to "\n" that ends in "\r" means "\r\n",
     * otherwise "\n".
     */
    private String detectLineSeparator(String filePath) {
        try {
            File file = new File(filePath);
            Scanner s = new Scanner(file);
            s.useDelimiter("\n");

            // For an empty file nothing is assigned and the field keeps its previous value, which
            // is null the first time and so falls back below.
            if(s.hasNext()) {
                String line = s.next();
                if(line.endsWith("\r")) {
                    lineSeparator = "\r\n";
                } else {
                    lineSeparator = "\n";
                }
            }
            s.close();
        } catch(IOException e) {}

        // fall back to CRLF when nothing could be detected
        return lineSeparator != null ? lineSeparator : "\r\n";
    }

    /**
     * Reads the whole file through the library objects and takes the name from the result when one
     * is returned.
     */
    private Charset detectCharset(String filePath) {
        String detected = null;
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(filePath));
            com.c.a.a.a detector = new com.c.a.a.a();
            detector.a(bis);
            com.c.a.a.b result = detector.a();

            if(result != null) {
                detected = result.b();
            }
        } catch(IOException e) {
            FileUtils.log(e);
        } finally {
            IOUtils.closeQuietly(bis);
        }

        Charset c = null;
        // A name the runtime does not support is logged and treated like no result.
        if(detected != null) {
            try {
                c = Charset.forName(detected);
            } catch(UnsupportedCharsetException uce) {
                FileUtils.log("Unsupported Charset: " + detected);
            }
        }

        // US-ASCII is the answer whenever nothing usable was found, including when the file could
        // not be opened.
        return c != null ? c : Charset.forName("US-ASCII");
    }

    private String getMimeType(String filePath) {
        String type = FileUtils.getMimeType(filePath);

        // Unknown types fall back to a generic text type so sharing and opening in other apps
        // still get a text MIME type.
        if(type == null) {
            type = "text/*";
        }

        return type;
    }

    /**
     * Shows one list row per line of the file, with a font size shared by all rows.
     */
    public class TextLinesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> lines;
        private float fontSize = 16f;

        public TextLinesAdapter(Context context, List<String> lines) {
            inflater = LayoutInflater.from(context);
            this.lines = lines;

            String sizeString = Settings.getString("FONT_SIZE");
            if(sizeString != null) {
                fontSize = Float.parseFloat(sizeString);
            }
        }

        /**
         * Keeps the given list itself; callers must follow with notifyDataSetChanged for the list
         * view to refresh.
         */
        public void setLines(List<String> lines) {
            this.lines = lines;
        }

        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new one only when it
            // does not.
            if (v == null) {
                v = inflater.inflate(ResourceIds.layout.text_list_item, null);
            }

            TextView textView = (TextView) v.findViewById(ResourceIds.id.text_list_item_textview);
            textView.setText(lines.get(position));
            // Size is applied on every bind so recycled rows pick up a changed font size.
            textView.setTextSize(fontSize);
            return v;
        }
    }
}
