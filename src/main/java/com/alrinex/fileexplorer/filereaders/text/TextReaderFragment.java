/*
 * Shows a text file in an EditText inside a reader dialog, lets the user make it editable and
 * write it back, and lets them pick the charset and font size. Setup in onViewCreated resolves a
 * readable local path, chooses the charset from the saved TEXT_ENCODING setting or by detection,
 * then starts loadText. Loading and saving run on a thread pool and hand their results to the main
 * thread, and the dismissed flag stops a late load from touching the view. Both pickers report
 * back through onPickerResult, which tells them apart by the type codes 101 and 102 and stores
 * each choice in AppSettings.
 */
package com.alrinex.fileexplorer.filereaders.text;

import a.f.a.a.a_2;
import a.f.a.a.b_2;
import common.files.core.FileMetadata;
import common.files.core.ProtocolType;
import common.files.core.R;
import common.files.core.service.FileServices;
import common.files.core.service.Result;
import common.files.core.utils.AppSettings;
import common.files.core.utils.StorageUtils;
import common.files.core.utils.UiThreadUtils;
import common.files.util.CommonUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alrinex.fileexplorer.filereaders.BaseReaderFragment;
import com.alrinex.fileexplorer.ui.picker.ItemPickerFragment;
import com.alrinex.fileexplorer.ui.picker.ItemPickerFragment.PickerItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class TextReaderFragment extends BaseReaderFragment {
    /**
     * Set once the dialog is dismissed; loadText checks it both before and after switching to the
     * UI thread, so a read that finishes after dismissal is dropped.
     */
    private boolean dismissed;
    /**
     * True while the text is editable; the edit button flips it, saving the text when it goes from
     * true to false.
     */
    private boolean editing;
    /**
     * Charset used for both reading and writing, so a save encodes with whatever the user last
     * picked or detection chose.
     */
    private Charset encoding;
    /**
     * Path actually read from disk; for remote protocols this is the local copy, which saveText
     * rewrites before uploading it.
     */
    private String filePath;
    /**
     * A cached pool gives each submitted task an idle or new thread, so loads and saves are not
     * queued behind one another.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_reader_fragment, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        dismissed = true;
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Local and MediaStore files are read in place; any other protocol is read from the local
        // copy that FileServices returns, the same copy saveText later overwrites and uploads.
        if (ProtocolType.ProtocolTypeLocal.equals(this.serverInfo.getProtocolType()) || ProtocolType.ProtocolTypeMediaStore.equals(this.serverInfo.getProtocolType()))
            filePath = selectedFile.getPath();
        else
            filePath = FileServices.getLocalCopy(selectedFile,serverInfo).getPath();

        setNavbarTitle(selectedFile.getName());

        ImageButton backButton = view.findViewById(R.id.reader_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        final ImageButton editButton = view.findViewById(R.id.reader_navbar_edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode a press saves and restores the edit icon; otherwise it makes the
                // EditText focusable again, undoing what loadText turned off, so the keyboard can
                // open.
                if (editing) {
                    saveText();
                    editButton.setImageResource(R.drawable.edit_bar);
                    editing = false;
                } else {
                    final EditText editText = getView().findViewById(R.id.reader_edittext);
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editButton.setImageResource(R.drawable.save_bar);
                    editing = true;
                }
            }
        });
        ImageButton menuButton = view.findViewById(R.id.reader_navbar_more_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.getMenuInflater().inflate(R.menu.text_option_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every click returns true so the menu treats it as handled; an id other
                        // than these four does nothing.
                        int itemId = item.getItemId();
                        if (itemId == R.id.text_menu_share) {
                            shareFile(filePath, getMimeType(filePath));
                        }  else if (itemId == R.id.text_menu_open_in) {
                            openFile(filePath, getMimeType(filePath));
                        }  else if (itemId == R.id.text_menu_encoding) {
                            showEncodingPicker();
                        }  else if (itemId == R.id.text_menu_font_size) {
                            showFontSizePicker();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // A stored "Automatic" triggers detection; any other name is tried with Charset.forName,
        // and a name it rejects leaves encoding null so the check below detects instead. No stored
        // name also ends in detection.
        String encodingName = AppSettings.get("TEXT_ENCODING");
        if (encodingName != null) {
            if ("Automatic".equals(encodingName))
                encoding = detectCharset(filePath);
            else {
                try {
                    encoding = Charset.forName(encodingName);
                } catch (Exception ex) {
                }
            }
        }
        if (encoding == null)
            encoding = detectCharset(filePath);

        detectLineSeparator(filePath);

        // Must run after the charset is chosen, because the background read uses the encoding
        // field.
        loadText(filePath);
    }

    // Looks at how the first line ends; the result is always "\r\n".
    private String detectLineSeparator(final String filePath) {
        File textFile = new File(filePath);
        // Splitting on a bare newline leaves the carriage return at the end of the first token in
        // a CRLF file, which is what the endsWith test looks for.
        try (Scanner scanner = new Scanner(textFile)) {
            scanner.useDelimiter("\n");
            if (scanner.hasNext()) {
                String line = scanner.next();
                if (line.endsWith("\r")) {
                    return "\r\n";
                }
            }
        } catch (IOException e) {
        }
        return "\r\n";
    }

    private void saveText() {
        // The text is captured on the main thread before the background write, so typing done
        // while the save runs is not part of this save.
        EditText editText = getView().findViewById(R.id.reader_edittext);
        final String content = editText.getText().toString();

        final ProgressBar progressBar = getView().findViewById(R.id.reader_progress);
        progressBar.setVisibility(View.VISIBLE);
        // Hides the keyboard so the progress bar and any failure dialog are not covered.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(progressBar.getWindowToken(), 0);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // ret stays null for local and MediaStore saves, so the result dialog can
                    // only appear after a remote upload. An IOException is logged and reported.
                    Result<FileMetadata> ret = null;
                    if (ProtocolType.ProtocolTypeLocal.equals(serverInfo.getProtocolType()) || ProtocolType.ProtocolTypeMediaStore.equals(serverInfo.getProtocolType())) {
                        // Local and MediaStore files are overwritten in place through
                        // StorageUtils, encoded with the current encoding field.
                        OutputStream fos = StorageUtils.openOutputStream(new File(selectedFile.getPath()));
                        try {
                            IOUtils.write(content, fos, encoding);
                        } finally {
                            fos.close();
                        }
                    } else {
                        // For a remote file the local copy is deleted and rewritten, stamped with
                        // the current time, then uploaded to folderMetadata; the returned Result
                        // decides whether a failure dialog is shown.
                        FileMetadata f = FileServices.getLocalCopy(selectedFile,serverInfo);
                        File ef = new File(f.getPath());
                        if (ef.exists()) {
                            ef.delete();
                        }
                        OutputStream fos = new FileOutputStream(f.getPath());
                        try {
                            IOUtils.write(content, fos, encoding);
                        } finally {
                            fos.close();
                        }
                        f.setLastModified(new Date().getTime());
                        ret = FileServices.getClient(getActivity(), serverInfo, null).upload(f, folderMetadata, null);
                    }
                    final Result<FileMetadata> resultCopy = ret;
                    // UI work is posted to the main looper because this code runs on a pool
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Only a non-null, unsuccessful result shows the dialog; a successful
                            // upload or an in-place save just hides the progress bar.
                            if (resultCopy != null && !resultCopy.success) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.texteditor_save_failure_title)
                                        .setMessage(resultCopy.error.getMessage())
                                        .setPositiveButton(R.string.ok, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });
                }  catch (IOException ex) {
                    CommonUtils.logException(ex);
                    final String message = ex.getMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.texteditor_save_failure_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok, null);
                            builder.create().show();
                        }
                    });
              }
            }
        };
        executor.submit(runnable);
    }

    /**
     * Reads the whole file into lines off the main thread, then joins them on the UI thread into
     * the EditText, which is left read-only until the edit button is pressed.
     */
    private void loadText(final String filePath) {
        final ProgressBar progressBar = getView().findViewById(R.id.reader_progress);
        progressBar.setVisibility(View.VISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileInputStream fis = null;
                List<String> fileLines = null;
                String errorMessage = null;
                try {
                    fis = new FileInputStream(filePath);
                    fileLines = IOUtils.readLines(fis, encoding);
                } catch (FileNotFoundException ex) {
                    errorMessage = String.format(getString(R.string.file_not_found), filePath);
                } catch (IOException ex) {
                    errorMessage = ex.getMessage();
                    CommonUtils.logException(ex);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
                // Skips posting to the UI when already dismissed; the second check inside the task
                // covers a dismissal that happens while the post is still queued.
                if (dismissed)
                    return;

                final List<String> lines = fileLines;
                final String messageCopy = errorMessage;
                UiThreadUtils.runOnUiThread(new UiThreadUtils.UiTask() {
                    public void run() {
                        if (dismissed)
                            return;

                        progressBar.setVisibility(View.GONE);
                        // A null list means the read failed; the alert is posted 500 ms later
                        // through a Handler on the UI thread's looper, and a failure with no
                        // message shows nothing.
                        if (lines == null) {
                            if (messageCopy != null) {
                                final String title = getString(R.string.open_file_failure);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        CommonUtils.showAlert(getContext(), title, messageCopy);
                                    }
                                }, 500);
                            }
                        } else {
                            // readLines drops line terminators, so each line gets a single "\n"
                            // back. For example "a\r\nb" becomes "a\nb\n": CRLF turns into LF and
                            // a file without a final newline gains one, which a later save writes
                            // out.
                            StringBuilder sb = new StringBuilder();
                            for (String line : lines) {
                                sb.append(line).append("\n");
                            }
                            // Font size is read from settings on every load, defaulting to 16, and
                            // applied before the text is set.
                            String fontSize = AppSettings.get("FONT_SIZE");
                            if (fontSize == null)
                                fontSize = "16";
                            EditText mEditText = getView().findViewById(R.id.reader_edittext);
                            mEditText.setTextSize(Integer.parseInt(fontSize));
                            mEditText.setText(sb.toString());
                            // The loaded text starts non-focusable so it cannot be edited until
                            // the edit button makes it focusable.
                            mEditText.setFocusable(false);
                            mEditText.setFocusableInTouchMode(false);
                        }
                    }
                });
            }
        };
        executor.submit(runnable);
    }

    private void showFontSizePicker() {
        // Offers even sizes from 12 through 40, 15 entries in all, and preselects the one equal to
        // the saved FONT_SIZE string (default "16"); a saved value outside that set selects
        // nothing.
        ArrayList<PickerItem> items = new ArrayList<>();

        String fontSize = AppSettings.get("FONT_SIZE");
        if (fontSize == null)
            fontSize = "16";

        for (int i=12;i<=40;i+=2) {
            PickerItem item = new PickerItem();
            String size = String.valueOf(i);
            item.setName(size);
            item.setValue(size);
            if (fontSize.equals(size)) {
                item.setSelected(true);
            }
            items.add(item);
        }

        ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.setItems(items);
        // Type 102 is the code onPickerResult uses to recognise a font-size choice.
        fragment.setPickerType(102);
        fragment.setCallback(new ItemPickerFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int type, PickerItem item) {
                onPickerResult(type, item);
            }
        });
        fragment.show(getParentFragmentManager(), "ItemPickerFragment");
    }

    /**
     * Never returns null. It falls back to UTF-8 when nothing is detected, the file cannot be
     * read, or the JVM does not support the detected name.
     */
    private Charset detectCharset(String filePath) {
        BufferedInputStream input = null;
        String charsetName = null;
        try {
            input = new BufferedInputStream(new FileInputStream(filePath));
            a_2 detector = new a_2();
            detector.a(input);
            b_2 charset = detector.a();
            if (charset != null) {
                charsetName = charset.b();
            }
        } catch (IOException ex) {
            CommonUtils.logException(ex);
        }finally {
            IOUtils.closeQuietly(input);
        }
        Charset encoding = null;
        // A name from the stream step is kept only if this JVM has a Charset for it; an
        // unsupported one is logged and then replaced by UTF-8 below.
        if (charsetName != null) {
            try {
                encoding = Charset.forName(charsetName);
            } catch (UnsupportedCharsetException ex) {
                CommonUtils.log("Unsupported Charset: " + charsetName);
            }
        }
        if (encoding == null)
            encoding = Charset.forName("UTF-8");
        return encoding;
    }

    /**
     * Type 101 comes from showEncodingPicker and 102 from showFontSizePicker. A charset choice is
     * stored and the file reloaded with it, which replaces any unsaved text in the EditText; a
     * font choice is stored and applied directly without a reload.
     */
    private void onPickerResult(int type, PickerItem item) {
        if (type == 101) {
            String charsetName = (String) item.getValue();
            if ("Automatic".equals(charsetName)) {
                // Detection runs again on the current file instead of reusing the earlier result.
                encoding = detectCharset(filePath);
                AppSettings.set("TEXT_ENCODING", "Automatic");
                loadText(filePath);
            } else {
                try {
                    // If forName rejects the name, the encoding field and setting stay unchanged
                    // and no reload happens.
                    encoding = Charset.forName(charsetName);
                    AppSettings.set("TEXT_ENCODING", charsetName);
                    loadText(filePath);
                } catch (Exception ex) {
                }
            }
        } else if (type == 102) {
            String fontSize = (String) item.getValue();
            // The setting is stored before parsing, so a non-numeric value is still saved even
            // though the catch below keeps the current on-screen size.
            AppSettings.set("FONT_SIZE", fontSize);
            EditText textView = getView().findViewById(R.id.reader_edittext);

            try {
                textView.setTextSize(Integer.parseInt(fontSize));
            } catch(NumberFormatException ex) {
                CommonUtils.logException(ex);
            }
         }
    }

    private void showEncodingPicker() {
        // "Automatic" comes first and is selected when no encoding is stored. Each available
        // charset follows in the sorted order of Charset.availableCharsets, showing its display
        // name and carrying its canonical name, which is the form TEXT_ENCODING holds.
        ArrayList<PickerItem> items = new ArrayList<>();

        PickerItem item = null;
        String encoding = AppSettings.get("TEXT_ENCODING");

        item = new PickerItem();
        item.setName("Automatic");
        item.setValue("Automatic");
        if (encoding == null || "Automatic".equals(encoding)) {
            item.setSelected(true);
        }
        items.add(item);

        SortedMap<String, Charset> allCharsets = Charset.availableCharsets();
        for (Charset charset : allCharsets.values()) {
            item = new PickerItem();
            item.setName(charset.displayName());
            item.setValue(charset.name());
            // Matches on the canonical name, so a stored name is highlighted only if it equals the
            // name Charset reports.
            if (charset.name().equals(encoding)) {
                item.setSelected(true);
            }
            items.add(item);
        }

        ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.setItems(items);
        // Type 101 is the code onPickerResult uses to recognise an encoding choice.
        fragment.setPickerType(101);
        fragment.setCallback(new ItemPickerFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int type, PickerItem item) {
                onPickerResult(type, item);
            }
        });
        fragment.show(getParentFragmentManager(), "ItemPickerFragment");
    }

    private String getMimeType(String path) {
        String mime = CommonUtils.getMimeType(path);
        if (mime == null)
            mime = "text/*";
        return mime;
    }

}
